package listener;

import android.graphics.Bitmap;

import overlay.OverlayItem;

/**
 * What the editing view tells its screen: overlay selection and changes, playback, size and the
 * thumbnail made when rendering stops.
 */
public interface OverlayListener {
    /** An overlay was touched, or null when a touch hit none. */
    void onOverlayChanged(OverlayItem overlay);

    void onOverlayAdded(OverlayItem overlay);

    void onOverlayRemoved(OverlayItem overlay);

    void onNothingSelected();

    /** True once video frames are being drawn. */
    void onPlayingChanged(boolean isPlaying);

    void onPreviewChanged();

    void showLoadingSpinner();

    void hideLoadingSpinner();

    void onThumbnailGenerated(Bitmap bitmap);
}
