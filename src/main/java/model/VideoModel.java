/*
 * Stores one clip's file, trim window, size, rotation and adjustments, and moves them as a
 * Parcelable. The Parcel constructor reads fields in exactly the order writeToParcel writes them,
 * so adding a field means placing it at the same spot on both sides.
 */
package model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One video clip: its file and facts, and the trim window [startMs, endMs) the editor sets.
 */
public class VideoModel implements Parcelable {
    public String path;
    public int startMs;
    public int endMs;
    public int lengthMs;
    public long duration;
    public int width;
    public int height;
    public int rotation;
    public float ratio;
    public float brightness;
    /**
     * Contrast defaults to 1, brightness to 0; only objects made with the no-argument constructor
     * get these defaults.
     */
    public float contrast = 1.0f;
    public boolean verified;
    public boolean needsPrompt;

    public VideoModel() {
    }

    /**
     * The reads mirror writeToParcel one for one, with an int, long or float read for each
     * matching write.
     */
    protected VideoModel(Parcel in) {
        path = in.readString();
        startMs = in.readInt();
        endMs = in.readInt();
        lengthMs = in.readInt();
        duration = in.readLong();
        width = in.readInt();
        height = in.readInt();
        rotation = in.readInt();
        ratio = in.readFloat();
        brightness = in.readFloat();
        contrast = in.readFloat();
        // Booleans travel as ints, 1 or 0, and any non-zero value reads back as true.
        verified = in.readInt() != 0;
        needsPrompt = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeInt(startMs);
        dest.writeInt(endMs);
        dest.writeInt(lengthMs);
        dest.writeLong(duration);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeInt(rotation);
        dest.writeFloat(ratio);
        dest.writeFloat(brightness);
        dest.writeFloat(contrast);
        dest.writeInt(verified ? 1 : 0);
        dest.writeInt(needsPrompt ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<VideoModel> CREATOR = new Creator<VideoModel>() {
        @Override
        public VideoModel createFromParcel(Parcel in) {
            return new VideoModel(in);
        }

        @Override
        public VideoModel[] newArray(int size) {
            return new VideoModel[size];
        }
    };
}
