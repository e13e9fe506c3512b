/*
 * Adds background music to the video editing activity and keeps one AudioClip and at most one
 * MediaPlayer. The player is built on playback start, on draft restore and on music add. It is
 * released on stop or removal, and it follows the video's play, pause and reset. Music is picked
 * through an ACTION_GET_CONTENT request with code 101, and the result flows through
 * onMyActivityResult into addMusic. Clip times are kept in microseconds while the player works in
 * milliseconds, and drafts save the clip and volume.
 */
package app.video.ui;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;

import androidx.fragment.app.Fragment;

import fragment.AudioFragment;

import logging.AppLog;

import media.ExtractorHelper;
import pcm.PcmProcessor;

import model.AudioClip;

import res.ViewIds;

import app.common.DeviceUtil;
import util.PermissionUtils;

/**
 * 音频编辑基类
 */
public class BaseAudioActivity extends BaseVideoUIActivity implements AudioFragment.Listener {

    private static final String TAG = "BaseAudioActivity";

    /**
     * Always an AudioFragment, since several methods cast it back to that type.
     */
    protected Fragment contentFragment;
    /**
     * Replaced by addMusic or a restored draft; many methods dereference it without a null check,
     * so setupFragments must run first.
     */
    private AudioClip currentAudio;
    private MediaPlayer mediaPlayer;
    /**
     * Separate from the clip volume: saved in drafts but not applied to the player here.
     */
    protected float volume;

    @Override
    protected void setupFragments() {
        super.setupFragments();

        currentAudio = new AudioClip();
        currentAudio.volume = 1.0f;
        contentFragment = new AudioFragment();
        AudioFragment audioFragment = (AudioFragment) contentFragment;
        audioFragment.setListener(this);

        volume = 1;
    }

    @Override
    public void onVolumeChanged(float value) {
        volume = value;
    }

    /**
     * Milliseconds become microseconds for the clip, e.g. 2500 ms gives 2,500,000; the player
     * seeks with the millisecond value, then the subclass hook is notified.
     */
    @Override
    public void onMusicStartChanged(int startMs) {
        onPausePlayback();
        currentAudio.startTime = startMs * 1000L;
        if (mediaPlayer != null) {
            mediaPlayer.seekTo(startMs);
        }
        onMediaPlayerReleased();
    }

    /**
     * Empty hook for subclasses, called after a release and after the music start changes.
     */
    protected void onMediaPlayerReleased() {

    }


    @Override
    protected void onPlayerStart() {
        super.onPlayerStart();
        AppLog.debug(TAG, "start()");
        createAudioMediaPlayer();
    }

    @Override
    protected void onPlayerStop() {
        AppLog.debug(TAG, "stop()");
        super.onPlayerStop();
        releaseAudioMediaPlayer();
    }

    /**
     * Any existing player is released first, so at most one exists; a new one is built only for a
     * valid clip with a uri. Example: startTime 3,000,000 µs seeks to 3000 ms.
     */
    private void createAudioMediaPlayer() {
        AppLog.debug(TAG, "createAudioMediaPlayer()");
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }

        if (currentAudio != null) {
            if (currentAudio.valid && currentAudio.uri != null) {
                try {

                    mediaPlayer = new MediaPlayer();
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

                    ExtractorHelper.setDataSource(BaseAudioActivity.this, mediaPlayer, currentAudio.uri);

                    mediaPlayer.setVolume(currentAudio.volume, currentAudio.volume);

                    // start time is kept in microseconds, the player seeks in milliseconds
                    mediaPlayer.seekTo((int) ((currentAudio.startTime) / 1000));
                    AppLog.debug(TAG, "audioEndTimeMs:" + currentAudio.startTime / 1000);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // a player that could not be set up is not kept
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
            }
        }
    }

    /**
     * Stops only a playing player; the hook runs only when a player actually existed.
     */
    private void releaseAudioMediaPlayer() {
        AppLog.debug(TAG, "releaseAudioMediaPlayer()");
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;

            onMediaPlayerReleased();
        }
    }

    /**
     * Applies only while a restored draft is pending; the draft clip replaces the current one, the
     * player is rebuilt, and its duration in milliseconds goes to the fragment.
     */
    @Override
    protected void applyDraftIfNeeded() {
        if (restoredDraftParams != null && !draftApplied) {
            super.applyDraftIfNeeded();

            AudioClip audio = restoredDraftParams.audio;
            if (audio != null) {
                currentAudio = audio;
                createAudioMediaPlayer();
                if (mediaPlayer != null) {
                    AudioFragment audioFragment = (AudioFragment) contentFragment;
                    audioFragment.setMusicDuration(mediaPlayer.getDuration());
                }
            }
        }
    }

    /**
     * The superclass handler runs after every click, whatever the branch.
     */
    @Override
    public void onBtnClick(View view) {
        int id = view.getId();
        if (id == ViewIds.playerView) {
            onPlayStart();
        } else if (id == ViewIds.buttonPlay || id == ViewIds.buttonCancel || id == ViewIds.buttonSelect) {
            onPausePlayback();
        } else if (id == ViewIds.textViewBack) {
            onReplay();
        } else if (id == ViewIds.buttonCutVideo) {
            // Opens the audio fragment only if it is not already showing, passing the video length
            // in its arguments.
            if (currentFragment != contentFragment) {
                Bundle audioFragmentArgs = contentFragment.getArguments();
                if (audioFragmentArgs == null) {
                    audioFragmentArgs = new Bundle();
                    try {
                        // setArguments is guarded because Fragment throws once its state has been
                        // saved.
                        contentFragment.setArguments(audioFragmentArgs);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                audioFragmentArgs.putInt("BUNDLE_VIDEO_LENGTH", getVideoLength());
                showFragment(contentFragment, 2);
            }
        }

        super.onBtnClick(view);
    }

    @Override
    protected void fillDraftParams() {
        super.fillDraftParams();
        if (currentAudio.valid && currentAudio.uri != null) {
            draftParams.audio = currentAudio;
        }
        draftParams.volume = volume;
    }

    @Override
    public void onMusicRemoved() {
        clearAudio();
    }

    /**
     * Without permissions it only requests them and does not retry the picker.
     */
    public void goMusicSelector() {
        AppLog.debug(TAG, "goMusicSelector()");
        if (PermissionUtils.hasPermissions(this)) {
            Intent intent = new Intent();
            intent.setType("audio/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            // 101 is the request code of the music picker
            dispatchActivityResult(101, intent);
        } else {
            PermissionUtils.requestPermissions(this, false);
        }
    }


    /**
     * Accepted only when the title lookup succeeds, the clip is valid and the duration is
     * positive; endTime = startTime + durationUs, e.g. 0 + 180,000,000 gives 180,000,000, and the
     * volume is reset to 1.
     */
    public void addMusic(Uri audioPath) {
        AppLog.debug(TAG, "onMusicAdd()");
        debugLog.append(" audioPath:").append(audioPath);

        Pair<Boolean, String> titlePair = PcmProcessor.getAudioTitle(this, audioPath, debugLog);
        AudioClip audio = PcmProcessor.parseAudioClip(audioPath, debugLog);

        if (titlePair.first && audio.valid && audio.durationUs > 0) {
            AppLog.debug(TAG, "Title:" + titlePair.second);
            currentAudio = audio;
            currentAudio.title = titlePair.second;

            currentAudio.uri = audioPath;
            currentAudio.endTime = currentAudio.startTime + currentAudio.durationUs;
            currentAudio.volume = 1.0f;
            createAudioMediaPlayer();

            if (mediaPlayer != null) {
                ((AudioFragment) contentFragment).setMusicDuration(mediaPlayer.getDuration());
            }
        } else {
            DeviceUtil.showToast(this, "The music you added is not valid.");
        }
    }

    /**
     * Keeps the same AudioClip object but marks it invalid, so drafts omit it and no player is
     * rebuilt; the title is left, so getMusicTitle still returns it.
     */
    private void clearAudio() {
        releaseAudioMediaPlayer();
        currentAudio.uri = null;
        currentAudio.valid = false;
    }

    public String getMusicTitle() {
        if (currentAudio != null) {
            return currentAudio.title;
        }
        return null;
    }

    @Override
    public void onMusicVolumeChanged(float musicVolume) {
        // Stored on the clip so a rebuilt player gets the same volume.
        currentAudio.volume = musicVolume;
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(musicVolume, musicVolume);
        }
    }

    @Override
    protected void onMyActivityResult(int requestCode, int resultCode, Intent data) {
        AppLog.debug(TAG, "onMyActivityResult() requestCode:" + requestCode + " resultCode:" + resultCode);
        // Non-OK results are ignored entirely, including by the superclass.
        if (resultCode == Activity.RESULT_OK) {
            // 101 matches the code sent by goMusicSelector; other codes go to the superclass.
            if (requestCode != 101) {
                super.onMyActivityResult(requestCode, resultCode, data);
            } else {
                if (data != null) {
                    try {
                        Uri audioPath = data.getData();
                        AppLog.debug(TAG, "audio path:" + audioPath);
                        if (audioPath != null) {
                            addMusic(audioPath);
                        } else {
                            DeviceUtil.showToast(this, "The music you add is not valid.");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        DeviceUtil.showToast(this, "The music you add is not valid.");
                        reportError(e);
                    }
                } else {
                    DeviceUtil.showToast(this, "The music you add is not valid.");
                }
            }
        }
    }

    @Override
    protected void onPausePlayback() {
        super.onPausePlayback();
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
        }
    }

    @Override
    protected void onPlayStart() {
        super.onPlayStart();

        AppLog.debug(TAG, "play() audioMediaPlayer != null ?" + (mediaPlayer != null));
        if (mediaPlayer != null) {
            if (!mediaPlayer.isPlaying()) {
                mediaPlayer.start();
            }
        }
    }

    /**
     * Seeks back to the clip start in milliseconds and leaves the player paused.
     */
    @Override
    protected void onResetPlayback() {
        super.onResetPlayback();

        AppLog.debug(TAG, "reset() audioStartTimeMs:" + currentAudio.startTime / 1000);
        if (mediaPlayer != null) {
            mediaPlayer.seekTo((int) ((currentAudio.startTime) / 1000));
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
        }
    }
}
