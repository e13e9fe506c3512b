package res;

import app.generator.R;

/**
 * The editor's playback views as BaseAudioActivity.onBtnClick routes them: playerView plays,
 * buttonPlay, buttonCancel (a tap beside the video) and buttonSelect (a tap on the video that hits
 * no overlay) pause, textViewBack replays, buttonCutVideo opens the music panel.
 */
public final class ViewIds {
    public static final int playerView = R.id.play_icon;
    public static final int buttonPlay = R.id.pause_icon;
    public static final int buttonCancel = R.id.preview_container;
    public static final int buttonSelect = R.id.edit_view;
    public static final int textViewBack = R.id.replay_icon;
    public static final int buttonCutVideo = R.id.btn_music;

    private ViewIds() {
    }
}
