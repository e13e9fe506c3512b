/*
 * Plays a list of video clips as one continuous sequence in ExoPlayer, drawing onto a surface
 * provided by the edit view, and keeps a seek bar and a per-clip trim panel in step with it.
 * parseIntent builds videoModels, either from a restored draft or from the intent's image models,
 * and sizes clipOffsets to match. onSurfaceReady then builds the player from one clipped source
 * per model. onFrameAvailable keeps playback inside each clip's start and end, moving to the next
 * clip or resetting, and then updates the seek bar. Every seek goes through seekVideo, which lets
 * only one seek run at a time: later targets are held in seekTargetMs and seekVideoIndex, the next
 * frame issues them through onSeekDone, and a SeekHandler message clears the seeking flag after
 * 2000 ms.
 */
package app.video.editor;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Surface;
import android.view.View;
import android.widget.SeekBar;

import app.generator.LayoutResources;
import app.generator.ResourceIds;
import app.video.ui.BaseAudioActivity;

import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.ClippingMediaSource;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import editview.EditView;

import helpers.UriUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import logging.AppLog;

import media.ImageModel;

import model.VideoModel;

import overlay.StickerOverlay;
import overlay.TextOverlay;

import render.SurfaceListener;

import trim.TrimFragment;

import util.VideoInfoHelper;

import videodraft.VideoDraftParams;

/**
 * Surface callbacks that touch the player or views are passed to runOnUiThread, so the player is
 * created, used and released on the UI thread.
 */
public class BaseMediaActivity extends BaseAudioActivity implements SurfaceListener {
    private static final String TAG = "BaseMediaActivity";

    protected EditView editView;

    private SeekBar seekBar;
    private TrimFragment adjustFragment;

    /**
     * One entry per item from the intent or draft; an item whose type is not 1 leaves its slot
     * null.
     */
    private VideoModel[] videoModels;
    /**
     * Read as each clip's start on the combined timeline by updateSeekBar and seekToProgress; this
     * class only allocates it, with the same length as videoModels.
     */
    private int[] clipOffsets;

    private ExoPlayer videoPlayer;
    private Surface videoSurface;
    /**
     * Lets the first STATE_READY of each player do the initial seek to clip 0's start exactly
     * once; releaseVideoPlayer clears it so a new player repeats that seek.
     */
    private boolean videoReady;
    /**
     * Follows the player's current item on timeline and item changes, and picks the clip that the
     * trim callbacks edit.
     */
    private int currentVideoIndex;
    /**
     * Set by setVideoEnd so the next frames skip the start/end checks in onFrameAvailable. Cleared
     * in onSeekDone once no seek target is stored.
     */
    private boolean pendingSeek;

    private SeekHandler seekHandler;
    /**
     * Set only by updateTimeText; it is the denominator in the progress math of updateSeekBar and
     * the scale in seekToProgress.
     */
    private int totalTimeMs;
    private long currentTimeMs;
    /**
     * True from a seek until the next frame issues a held target or the 2000 ms handler message
     * clears it; while true, seekVideo holds new targets instead of seeking.
     */
    private boolean isSeeking = false;
    /**
     * A value of -1 means no target is held; otherwise it is the position to seek to within clip
     * seekVideoIndex.
     */
    private long seekTargetMs = -1;
    private int seekVideoIndex = -1;

    @Override
    protected void bindViews() {
        setContentView(LayoutResources.activityMedia);
        super.bindViews();
        seekBar = rootContainer.findViewById(ResourceIds.seekBar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Only user drags start a seek, so the setProgress calls from updateSeekBar
                    // and onResetPlayback (fromUser false) do not feed back into it. Progress is
                    // read as a percentage: 25 becomes 0.25.
                    seekToProgress(progress * 1f / 100);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    @Override
    protected boolean isVideoValid() {
        // Models marked verified skip the VideoInfoHelper check. An empty array counts as valid,
        // an entry that is not a video (a null slot) as not valid.
        for (VideoModel videoModel:videoModels) {
            if (videoModel == null || (!videoModel.verified && !VideoInfoHelper.isValid(videoModel))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onVolumeChanged(float value) {
        super.onVolumeChanged(value);
        if (videoPlayer != null) {
            videoPlayer.setVolume(value);
        }
    }

    @Override
    public void onSurfaceDestroyed() {
        AppLog.debug(TAG, "onSurfaceDestroyed()");
        // The player holds a Surface made from this texture, so it is released once the texture
        // goes away; onFrameAvailable then returns early on the null player.
        runOnUiThread(this::releaseVideoPlayer);
    }

    @Override
    public void requestRender() {
        runOnUiThread(this::refreshRender);
    }

    @Override
    public long getCurrentPosition() {
        // On the UI thread runOnUiThread runs the refresh at once, so the fresh value is returned.
        // From another thread the refresh is only queued, and the previously cached position comes
        // back.
        runOnUiThread(this::updateCurrentPosition);
        return currentTimeMs;
    }

    @Override
    public void onImagesSelected(String[] imageFiles) {
        editView.addImages(imageFiles);
    }

    @Override
    public void onTextEntered(String text) {
        editView.addText(text);
    }

    @Override
    public void onPausePlayback() {
        super.onPausePlayback();
        if (videoPlayer != null && videoPlayer.getPlayWhenReady()) {
            videoPlayer.setPlayWhenReady(false);
        }
    }

    @Override
    public void onPlayStart() {
        super.onPlayStart();
        // Clears the seeking flag and any held target before playing, so a held seek cannot jump
        // the playhead after playback starts.
        updateSeeking(true);
        if (videoPlayer != null) {
            AppLog.debug(TAG, "play() videoMediaPlayer " + " position:" + videoPlayer.getCurrentPosition()+" videoIndex:"+videoPlayer.getCurrentMediaItemIndex());
            // On the last clip within 100 ms of its trimmed end, playback restarts from the
            // beginning instead. Example: endMs 5000 and position 4950 give 50 <= 100, so
            // onResetPlayback runs first.
            if (videoPlayer.getCurrentMediaItemIndex() == videoModels.length-1) {
                if (videoModels[videoPlayer.getCurrentMediaItemIndex()].endMs-videoPlayer.getCurrentPosition() <= 100) {
                    onResetPlayback();
                }
            }
            videoPlayer.setPlayWhenReady(true);
        }
    }

    @Override
    protected void fillDraftParams() {
        super.fillDraftParams();
        ((VideoDraftParams) draftParams).videoModels = new ArrayList<>(Arrays.asList(videoModels));
    }

    @Override
    public double getVideoRatio() {
        // The first clip's ratio stands for the whole sequence; with no models the ratio is 0.
        return videoModels!=null&&videoModels.length>0 ? videoModels[0].ratio : 0;
    }

    @Override
    public void onSurfaceReady(SurfaceTexture surface) {
        AppLog.debug(TAG, "onSurfaceReady()");
        runOnUiThread(()-> initPlayerWithSurface(surface));
    }

    @Override
    public List<StickerOverlay> getStickerOverlays() {
        return editView.getStickerOverlays();
    }

    @Override
    public void onResetPlayback() {
        super.onResetPlayback();
        // Clip 0 is read before the player check, so this needs a non-empty videoModels even when
        // no player exists.
        int videoStartMs = videoModels[0].startMs;
        AppLog.debug(TAG, "reset() videoStartMs:"+videoStartMs);
        if (videoPlayer != null) {
            if (videoPlayer.getPlayWhenReady()) {
                videoPlayer.setPlayWhenReady(false);
            }
            // Goes back to clip 0 at its trimmed start, not at position 0 of the file.
            videoPlayer.seekTo(0, videoStartMs);
            seekBar.setProgress(0);
        }
    }

    @Override
    public List<TextOverlay> getTextOverlays() {
        return editView.getTextOverlays();
    }


    @Override
    public void onBtnClick(View v) {
        // The trim panel opens only when it is not already showing and the current index names a
        // real clip. An existing bundle is reused and overwritten, so every opening shows the
        // current clip's length, start and end.
        if (v.getId() == ResourceIds.trimButton && currentFragment!=adjustFragment) {
            if (currentVideoIndex < videoModels.length) {
                Bundle arguments = adjustFragment.getArguments();
                if (arguments == null) {
                    arguments = new Bundle();
                    try {
                        adjustFragment.setArguments(arguments);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                VideoModel videoModel = videoModels[currentVideoIndex];
                arguments.putInt("BUNDLE_VIDEO_LENGTH", videoModel.lengthMs);
                arguments.putInt("BUNDLE_VIDEO_START_TIME", videoModel.startMs);
                arguments.putInt("BUNDLE_VIDEO_END_TIME", videoModel.endMs);
                showFragment(adjustFragment, 2);
            }
        }
        // Runs for every button, including the trim button, so the base class still handles its
        // own ids.
        super.onBtnClick(v);
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        if (videoPlayer==null) return;
        int videoIndex = videoPlayer.getCurrentMediaItemIndex();
        long curTimeMs = videoPlayer.getCurrentPosition();
        AppLog.debug(TAG, "onFrame() videoIndex:"+videoIndex+" curTimeMs:"+curTimeMs);
        // Each frame enforces the current clip's trim window. The check is skipped while
        // pendingSeek is set, because setVideoEnd seeks exactly to the new endMs, and the
        // curTimeMs >= endMs test would otherwise jump to the next clip or reset.
        if (videoIndex < videoModels.length && !pendingSeek) {
            VideoModel videoModel = videoModels[videoIndex];
            if (curTimeMs >= videoModel.endMs) {
                if (videoIndex == videoModels.length-1) {
                    AppLog.debug(TAG, "reset() curTimeMs:"+curTimeMs);
                    onResetPlayback();
                } else {
                    // Example: clip 0 has endMs 3000 and a frame reports 3010, so playback moves
                    // to clip 1 at its startMs.
                    videoPlayer.seekTo(videoIndex+1, videoModels[videoIndex+1].startMs);
                }
            } else if (curTimeMs < videoModel.startMs) {
                // A frame before the trimmed start is moved to the start. The early return skips
                // the bar update and onSeekDone until a frame inside the window arrives.
                videoPlayer.seekTo(videoIndex, videoModel.startMs);
                return;
            }
        }
        // A decoded frame signals that the previous seek has landed, so onSeekDone can now issue
        // any held target.
        updateSeekBar(videoIndex, curTimeMs);
        onSeekDone();
    }

    @Override
    public int getVideoLength() {
        return VideoInfoHelper.computeTotalLength(videoModels, clipOffsets);
    }

    @Override
    public boolean shouldShowVideoSize() {
        return false;
    }

    @Override
    protected void setupFragments() {
        super.setupFragments();
        adjustFragment = new TrimFragment();
        adjustFragment.setListener(new TrimFragment.Listener() {
            @Override
            public void onStartChanged(int startTime) {
                // Trim edits always apply to the clip the player is currently on.
                setVideoStart(currentVideoIndex, startTime);
            }

            @Override
            public void onEndChanged(int endTime) {
                setVideoEnd(currentVideoIndex, endTime);
            }
        });
        // seekHandler is created here, and updateSeeking(false) posts to it, so it must exist
        // before any seek runs.
        seekHandler = new SeekHandler(this);
    }

    @Override
    protected void parseIntent(Intent intent) {
        super.parseIntent(intent);
        draftParams = new VideoDraftParams();
        if (restoredDraftParams instanceof VideoDraftParams) {
            // Restored drafts supply the models. clipOffsets only gets sized here to match.
            videoModels = ((VideoDraftParams)restoredDraftParams).videoModels.toArray(new VideoModel[0]);
            clipOffsets = new int[videoModels.length];
        } else {
            // Only items of type 1 become VideoModels; other slots stay null, which makes
            // isVideoValid return false.
            ArrayList<ImageModel> imageModels = intent.getParcelableArrayListExtra("INTENT_IMAGE_MODELS");
            videoModels = new VideoModel[imageModels.size()];
            clipOffsets = new int[videoModels.length];
            for (int i = 0;i < videoModels.length;i++) {
                if(imageModels.get(i).type==1){
                    videoModels[i] = VideoInfoHelper.createVideoModel(this, imageModels.get(i).path, debugLog);
                }
            }
        }
    }

    @Override
    protected void setupEditView() {
        // editView must already be set by the subclass, because it is handed over as videoGlView
        // before the base setup runs.
        videoGlView = editView;
        editView.setOnClickListener(this::onOverlayClick);
        super.setupEditView();
    }

    private void setupPlayer(SurfaceTexture surfaceTexture) {
        videoPlayer = new ExoPlayer.Builder(this)
                .setTrackSelector(new DefaultTrackSelector(this))
                .build();
        videoSurface = new Surface(surfaceTexture);
        videoPlayer.setVideoSurface(videoSurface);
        // Prepare the player with the media source
        final DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, ""));
        final ConcatenatingMediaSource concatenatingMediaSource = new ConcatenatingMediaSource();
        for (VideoModel videoModel:videoModels) {
            final Uri videoUri = UriUtils.fromPath(videoModel.path);
            final MediaItem mediaItem = new MediaItem.Builder().setUri(videoUri).build();
            ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem);
            // Each file is clipped from 0 to its full lengthMs in microseconds; the trim to
            // startMs and endMs is enforced per frame, not by the source. The 1000L keeps the
            // multiply in long: with int, 4500 ms gives 4,500,000, but lengths above 2,147,483 ms
            // would overflow.
            concatenatingMediaSource.addMediaSource(new ClippingMediaSource(mediaSource, 0, videoModel.lengthMs*1000L));
        }
        videoPlayer.addListener(new Player.Listener() {
            @Override
            public void onTimelineChanged(Timeline timeline, int reason) {
                // Runs for timeline changes and, through onMediaItemTransition, for clip changes,
                // so each clip applies its own brightness and contrast.
                currentVideoIndex = videoPlayer.getCurrentMediaItemIndex();
                AppLog.debug(TAG, "onTimelineChanged() curVideoIndex:"+currentVideoIndex);
                applyVideoAdjust(videoModels[currentVideoIndex].brightness, videoModels[currentVideoIndex].contrast);
            }

            // Playback moving on to another clip changes the current clip as well.
            @Override
            public void onMediaItemTransition(MediaItem mediaItem, int reason) {
                onTimelineChanged(videoPlayer.getCurrentTimeline(), reason);
            }

            @Override
            public void onPlaybackStateChanged(int state) {
                AppLog.debug(TAG, "onPlayerStateChanged() state:"+state+" isVideoInit:"+videoReady);
                switch (state) {
                    case Player.STATE_READY:
                        // Only the first READY seeks to clip 0's start and computes totalTimeMs;
                        // later READY states after seeks are ignored.
                        if (!videoReady) {
                            videoReady = true;
                            videoPlayer.seekTo(0, videoModels[0].startMs);
                            updateTimeText();
                        }
                        break;
                    case Player.STATE_ENDED:
                        // Reaching the end of the whole sequence rewinds to clip 0's start.
                        onResetPlayback();
                        break;
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                AppLog.debug(TAG, "onPlayerError()");
            }
        });
        videoPlayer.setMediaSource(concatenatingMediaSource);
        videoPlayer.prepare();
    }

    private void updateCurrentPosition() {
        currentTimeMs = videoPlayer!=null ? videoPlayer.getCurrentPosition() : 0;
    }

    private void onOverlayClick(View view) {
        // Overlay clicks are given the editViewClick id so that onBtnClick routes them like a
        // button; this changes the view's id for good.
        view.setId(ResourceIds.editViewClick);
        onBtnClick(view);
    }

    private void initPlayerWithSurface(SurfaceTexture surfaceTexture) {
        setupPlayer(surfaceTexture);
    }

    private void refreshRender() {
        // While playing, new frames already redraw the view, so an explicit render is asked for
        // only when paused.
        if (videoPlayer!=null && !videoPlayer.getPlayWhenReady()) {
            editView.requestRender();
        }
    }

    private void onSeekDone() {
        AppLog.debug(TAG, "onSeekDone() seekTargetMs:"+seekTargetMs+" isSeeking:"+isSeeking);
        // A parked target is issued once, then cleared, and the seeking window re-armed.
        if (seekTargetMs != -1) {
            // The held target is issued once and then cleared; updateSeeking(false) restarts the
            // seeking window, because a new seek is now running.
            videoPlayer.seekTo(seekVideoIndex, seekTargetMs);
            seekTargetMs = -1;
            updateSeeking(false);
        } else if (pendingSeek){
            pendingSeek = false;
        }
    }

    private void applyVideoAdjust(float brightness, float contrast) {
        editView.setVideoAdjust(brightness, contrast);
        // While the trim panel is shown, it is updated to the clip now playing.
        if (currentFragment == adjustFragment && adjustFragment.isAdded()) {
            VideoModel videoModel = videoModels[currentVideoIndex];
            adjustFragment.setVideoRange(videoModel.startMs, videoModel.endMs, videoModel.lengthMs);
        }
    }

    private void releaseVideoPlayer() {
        AppLog.debug(TAG, "releaseVideoMediaPlayer()");
        if (videoPlayer != null) {
            // The player is detached from the surface before the Surface is released, then the
            // player itself. Nulling it makes callbacks return early, and clearing videoReady
            // makes a new player repeat the initial seek.
            videoPlayer.setVideoSurface(null);
            videoSurface.release();
            videoPlayer.release();
            videoPlayer = null;
            videoReady = false;
        }
    }

    private void updateSeekBar(int videoIndex, long curTimeMs) {
        AppLog.debug(TAG,"seekBar() videoIndex:"+videoIndex+" curTimeMs:"+curTimeMs+" totalTimeMs:"+totalTimeMs+" duration:"+clipOffsets[videoIndex]+" startMs:"+ videoModels[videoIndex].startMs);
        // Runs only while playing. Example: clipOffsets [0, 3000], clip 1 startMs 500, position
        // 1500, totalTimeMs 6000 gives (3000 + 1500 - 500) / 6000 * 100 = 66.
        if (videoPlayer.getPlayWhenReady()) {
            int progress = (int) ((clipOffsets[videoIndex]+curTimeMs-videoModels[videoIndex].startMs) * 1f / totalTimeMs * 100);
            seekBar.setProgress(progress);
        }
    }

    private void seekToProgress(float percent) {
        int targetMs = (int) (totalTimeMs*percent);
        // last clip whose offset lies before the target, else the first one
        int videoIndex = 0;
        // Picks the last clip whose offset is strictly below the target. Example: total 6000,
        // percent 0.6 gives 3600; with offsets [0, 3000] that is clip 1 at 3600 - 3000 + startMs.
        // A target of exactly 3000 stays in clip 0.
        for (int i=clipOffsets.length-1;i >= 0;i--) {
            if (targetMs > clipOffsets[i]) {
                videoIndex = i;
                break;
            }
        }
        int curTimeMs = (targetMs- clipOffsets[videoIndex] + videoModels[videoIndex].startMs);
        AppLog.debug(TAG, "seekVideo() progress:"+percent+" progressMs:"+ targetMs +" videoIndex:"+videoIndex+" curTimeMs:"+curTimeMs);
        seekVideo(videoIndex, curTimeMs);
    }

    private void updateSeeking(boolean done) {
        AppLog.debug(TAG, "updateSeeking() reset:"+done);
        // done clears both the flag and any held target. Otherwise the flag is set and a single
        // clear is scheduled 2000 ms later, replacing any pending one.
        if (done) {
            isSeeking = false;
            seekTargetMs = -1;
        } else {
            isSeeking = true;
            // clear the seeking state after a timeout
            seekHandler.removeMessages(123);
            seekHandler.sendEmptyMessageDelayed(123, 2000);
        }
    }

    private void updateTimeText() {
        totalTimeMs = getVideoLength();
        AppLog.debug(TAG, "updateTimeTV() totalTimeMs:" + totalTimeMs);
        // Shows seconds with one truncated decimal: 6540 ms becomes "6.5 s".
        toolbarTitle.setText(totalTimeMs/ 1000 + "." + (totalTimeMs%1000)/100 + " s");
    }

    /**
     * Synchronized with setVideoStart and seekVideo on the activity. totalTimeMs is recomputed
     * before the seek, so the bar math uses the new trim.
     */
    private synchronized void setVideoEnd(int videoIndex, int endTime) {
        videoModels[videoIndex].endMs = endTime;
        pendingSeek = true;
        updateTimeText();
        seekVideo(videoIndex, endTime);
    }

    private synchronized void setVideoStart(int videoIndex, int startTime) {
        videoModels[videoIndex].startMs = startTime;
        updateTimeText();
        seekVideo(videoIndex, startTime);
    }

    private synchronized void seekVideo(int videoIndex, int videoTime) {
        AppLog.debug(TAG, "updateVideoTime() videoIndex:" + videoIndex + " videoTime:" + videoTime+" isSeeking:"+isSeeking);
        // Seeking always pauses first. Without a player the target is dropped. While a seek is
        // running, a new target replaces any held one, so only the latest survives.
        onPausePlayback();
        if (videoPlayer != null) {
            if (!isSeeking) {
                videoPlayer.seekTo(videoIndex, videoTime);
                updateSeeking(false);
            } else {
                seekVideoIndex = videoIndex;
                seekTargetMs = videoTime;
            }
        }
    }

    /**
     * The handler holds a weak reference, so a queued message does not keep the activity alive;
     * once the activity is collected, the message does nothing.
     */
    static class SeekHandler extends Handler {
        private final WeakReference<BaseMediaActivity> activityRef;

        SeekHandler(BaseMediaActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // 123 must match the what value used in updateSeeking.
            if (msg.what == 123) {
                if (activityRef.get() != null) {
                    activityRef.get().updateSeeking(true);
                }
            }
        }
    }
}
