/*
 * Holds a project's settings as plain public fields: its id and name, its ratio and output size,
 * three lists of saved overlays, a thumbnail, music and volume. The Parcel constructor reads every
 * field in the order writeToParcel writes it. The overlay lists go through OverlayData's CREATOR,
 * and the music goes through its own class loader.
 */
package draft;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

import data.OverlayData;
import model.AudioClip;

/**
 * A project as drafts keep it and the export reads it: output size and ratio, overlays, music
 * and volume.
 */
public class DraftParams implements Parcelable {
    public int draftId;
    public String draftName;
    public int ratioIndex;
    public int outputWidth;
    public int outputHeight;
    /**
     * Text overlays that can still be moved; locked ones are kept apart in lockedTextOverlays.
     */
    public List<OverlayData> textOverlays;
    public List<OverlayData> lockedTextOverlays;
    public List<OverlayData> stickerOverlays;
    public String thumbnailUri;
    public AudioClip audio;
    /**
     * A draft made with the no-argument constructor starts at full volume.
     */
    public float volume = 1.0f;

    public DraftParams() {
    }

    protected DraftParams(Parcel in) {
        draftId = in.readInt();
        draftName = in.readString();
        ratioIndex = in.readInt();
        outputWidth = in.readInt();
        outputHeight = in.readInt();
        // createTypedArrayList reads back what writeTypedList wrote; a list written as null comes
        // back as null.
        textOverlays = in.createTypedArrayList(OverlayData.CREATOR);
        lockedTextOverlays = in.createTypedArrayList(OverlayData.CREATOR);
        stickerOverlays = in.createTypedArrayList(OverlayData.CREATOR);
        thumbnailUri = in.readString();
        // AudioClip's own class loader is needed to recreate it from the parcel.
        audio = in.readParcelable(AudioClip.class.getClassLoader());
        volume = in.readFloat();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(draftId);
        dest.writeString(draftName);
        dest.writeInt(ratioIndex);
        dest.writeInt(outputWidth);
        dest.writeInt(outputHeight);
        dest.writeTypedList(textOverlays);
        dest.writeTypedList(lockedTextOverlays);
        dest.writeTypedList(stickerOverlays);
        dest.writeString(thumbnailUri);
        // The parcel's flags are passed on to the music's own writing.
        dest.writeParcelable(audio, flags);
        dest.writeFloat(volume);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<DraftParams> CREATOR = new Creator<DraftParams>() {
        @Override
        public DraftParams createFromParcel(Parcel in) {
            return new DraftParams(in);
        }

        @Override
        public DraftParams[] newArray(int size) {
            return new DraftParams[size];
        }
    };
}
