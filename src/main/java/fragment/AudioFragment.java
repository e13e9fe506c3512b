/*
 * Builds a scrolling music panel whose controls report through a Listener. Volumes move as 0..100
 * seek-bar values and reach the listener as 0..1. The music start reaches the listener in ms. The
 * fragment's fields keep the music length, start and volumes across view re-creation; showMusic
 * puts them back into the views whenever those exist. setMusicDuration, called from outside, sets
 * the start bar's range.
 */
package fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.video.ui.BaseAudioActivity;
import base.PanelViews;

/**
 * The music panel: the music's title, add and remove, where the music starts, and the music's
 * and the video's volume.
 */
public class AudioFragment extends Fragment {
    /** Argument: the video's length in ms, put by the activity before each show. */
    public static final String BUNDLE_VIDEO_LENGTH = "BUNDLE_VIDEO_LENGTH";

    /** Volumes are 0..1; the music start is in ms. */
    public interface Listener {
        void onVolumeChanged(float volume);

        void onMusicStartChanged(int ms);

        void onMusicRemoved();

        void onMusicVolumeChanged(float volume);
    }

    private Listener listener;
    private TextView titleView;
    private SeekBar startBar;
    /**
     * A length of 0 means no music; it is also the start bar's maximum.
     */
    private int musicDuration;
    private int musicStart;
    /**
     * Both volumes start at 100, full volume.
     */
    private int musicVolume = 100;
    private int videoVolume = 100;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** A music of this length (ms) was added: the start bar's range, and its title shown. */
    public void setMusicDuration(int ms) {
        musicDuration = ms;
        // A start beyond a new, shorter music is pulled back to its end; a 30000 ms start with
        // 20000 ms music becomes 20000.
        musicStart = Math.min(musicStart, ms);
        showMusic();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        LinearLayout panel = PanelViews.column(requireContext());
        titleView = PanelViews.label(panel, "");
        PanelViews.button(panel, "Add music",
                v -> ((BaseAudioActivity) requireActivity()).goMusicSelector());
        PanelViews.button(panel, "Remove", v -> onRemove());
        // The bar starts with a maximum of 0; showMusic sets the real range.
        startBar = PanelViews.seekBar(panel, "Music start", 0, this::onStartMoved);
        PanelViews.seekBar(panel, "Music volume", 100, this::onMusicVolumeMoved)
                .setProgress(musicVolume);
        PanelViews.seekBar(panel, "Video volume", 100, this::onVideoVolumeMoved)
                .setProgress(videoVolume);
        showMusic();
        return PanelViews.scroll(panel);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        titleView = null;
        startBar = null;
    }

    private void showMusic() {
        // With no view, only the fields change; onCreateView calls showMusic again to show them.
        if (titleView != null) {
            // The title is null when the host is not a BaseAudioActivity.
            String title = getActivity() instanceof BaseAudioActivity
                    ? ((BaseAudioActivity) getActivity()).getMusicTitle() : null;
            titleView.setText(musicDuration > 0 ? title : "No music");
            startBar.setMax(musicDuration);
            startBar.setProgress(musicStart);
        }
    }

    private void onRemove() {
        // The fields and views are cleared before the listener is told.
        musicDuration = 0;
        musicStart = 0;
        showMusic();
        if (listener != null) {
            listener.onMusicRemoved();
        }
    }

    private void onStartMoved(int ms) {
        // Stored so that a re-created view shows the same start.
        musicStart = ms;
        if (listener != null) {
            listener.onMusicStartChanged(ms);
        }
    }

    private void onMusicVolumeMoved(int value) {
        musicVolume = value;
        if (listener != null) {
            // A seek-bar value of 75 reaches the listener as 0.75.
            listener.onMusicVolumeChanged(value / 100f);
        }
    }

    private void onVideoVolumeMoved(int value) {
        videoVolume = value;
        if (listener != null) {
            listener.onVolumeChanged(value / 100f);
        }
    }
}
