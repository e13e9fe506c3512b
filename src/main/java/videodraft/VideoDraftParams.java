/*
 * Holds a video project's clips, effect settings, audio state and image layers as a Parcelable
 * subclass of DraftParams. A Parcel holds no field names, so the Parcel constructor must read the
 * fields after the superclass's part and in exactly the order writeToParcel writes them. CREATOR
 * is what readParcelable uses to rebuild one.
 */
package videodraft;

import android.os.Parcel;

import java.util.List;

import draft.DraftParams;
import model.VideoModel;
import videooverlay.VideoOverlayData;

/**
 * A video editor project: the clips with their trims, the effect, the image panel's state and
 * the image layers, beside what every draft keeps.
 */
public class VideoDraftParams extends DraftParams {
    public List<VideoModel> videoModels;
    public int effectType;
    public int effectValue;
    public String effectImage;
    public int audioState;
    public List<VideoOverlayData> videoOverlays;

    /**
     * Leaves every field at its default, with both lists null.
     */
    public VideoDraftParams() {
    }

    protected VideoDraftParams(Parcel in) {
        super(in);
        videoModels = in.createTypedArrayList(VideoModel.CREATOR);
        effectType = in.readInt();
        effectValue = in.readInt();
        effectImage = in.readString();
        audioState = in.readInt();
        // A new field needs a read here and a write in writeToParcel at the same position.
        videoOverlays = in.createTypedArrayList(VideoOverlayData.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeTypedList(videoModels);
        dest.writeInt(effectType);
        dest.writeInt(effectValue);
        dest.writeString(effectImage);
        dest.writeInt(audioState);
        dest.writeTypedList(videoOverlays);
    }

    public static final Creator<VideoDraftParams> CREATOR = new Creator<VideoDraftParams>() {
        @Override
        public VideoDraftParams createFromParcel(Parcel in) {
            return new VideoDraftParams(in);
        }

        @Override
        public VideoDraftParams[] newArray(int size) {
            return new VideoDraftParams[size];
        }
    };
}
