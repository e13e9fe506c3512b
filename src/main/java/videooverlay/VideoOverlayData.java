/*
 * Wraps an OverlayItem's saved state as a Parcelable, leaving all reading and writing to
 * OverlayData. This subclass adds only its own CREATOR, which VideoDraftParams uses to rebuild its
 * list of image layers.
 */
package videooverlay;

import android.os.Parcel;

import data.OverlayData;
import overlay.OverlayItem;

/**
 * A saved image layer of the video editor, kept like any other overlay.
 */
public class VideoOverlayData extends OverlayData {
    public VideoOverlayData(OverlayItem overlay) {
        super(overlay);
    }

    protected VideoOverlayData(Parcel in) {
        super(in);
    }

    public static final Creator<VideoOverlayData> CREATOR = new Creator<VideoOverlayData>() {
        @Override
        public VideoOverlayData createFromParcel(Parcel in) {
            return new VideoOverlayData(in);
        }

        @Override
        public VideoOverlayData[] newArray(int size) {
            return new VideoOverlayData[size];
        }
    };
}
