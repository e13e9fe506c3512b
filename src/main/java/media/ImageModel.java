/*
 * Carries a picked file's path and type between components as a Parcelable. The Parcel constructor
 * reads the fields back in the same order that writeToParcel writes them.
 */
package media;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A picked media file handed to the editor; type 1 is a video.
 */
public class ImageModel implements Parcelable {
    public String path;
    public int type;

    public ImageModel(String path, int type) {
        this.path = path;
        this.type = type;
    }

    /**
     * The read order must match writeToParcel, path then type, or the fields come back swapped or
     * corrupt.
     */
    protected ImageModel(Parcel in) {
        path = in.readString();
        type = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeInt(type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ImageModel> CREATOR = new Creator<ImageModel>() {
        @Override
        public ImageModel createFromParcel(Parcel in) {
            return new ImageModel(in);
        }

        @Override
        public ImageModel[] newArray(int size) {
            return new ImageModel[size];
        }
    };
}
