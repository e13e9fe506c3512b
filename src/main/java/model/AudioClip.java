/*
 * Holds one audio source's facts and mix settings and makes them parcelable. writeToParcel and the
 * Parcel constructor must stay in step field by field: the four flags travel as one boolean array,
 * followed by the rate, channels, times and volume.
 */
package model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One sound source: a music file or a clip's audio track. Times are in microseconds.
 */
public class AudioClip implements Parcelable {
    public Uri uri;
    public String title;
    public boolean valid;
    public boolean hasAudio;
    public boolean hasError;
    public boolean isRepeat;
    public int sampleRate;
    public int channels;
    public long startTime;
    public long endTime;
    public long durationUs;
    /**
     * Full volume by default; a parcelled clip takes whatever value was written.
     */
    public float volume = 1.0f;

    public AudioClip() {
    }

    protected AudioClip(Parcel in) {
        // The Uri class loader is needed so the framework can rebuild the Uri object.
        uri = in.readParcelable(Uri.class.getClassLoader());
        title = in.readString();
        // The length must equal the four-element array written in writeToParcel. Adding a flag
        // means changing both sides and keeping the order valid, hasAudio, hasError, isRepeat.
        boolean[] flags = new boolean[4];
        in.readBooleanArray(flags);
        valid = flags[0];
        hasAudio = flags[1];
        hasError = flags[2];
        isRepeat = flags[3];
        sampleRate = in.readInt();
        channels = in.readInt();
        startTime = in.readLong();
        endTime = in.readLong();
        durationUs = in.readLong();
        volume = in.readFloat();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(uri, flags);
        dest.writeString(title);
        dest.writeBooleanArray(new boolean[]{valid, hasAudio, hasError, isRepeat});
        dest.writeInt(sampleRate);
        dest.writeInt(channels);
        dest.writeLong(startTime);
        dest.writeLong(endTime);
        dest.writeLong(durationUs);
        dest.writeFloat(volume);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AudioClip> CREATOR = new Creator<AudioClip>() {
        @Override
        public AudioClip createFromParcel(Parcel in) {
            return new AudioClip(in);
        }

        @Override
        public AudioClip[] newArray(int size) {
            return new AudioClip[size];
        }
    };

    @Override
    public String toString() {
        // Leaves out title, valid, hasError and durationUs; it is meant for logging only.
        return " [uri:" + uri + " hasAudio:" + hasAudio + " sampleRate:" + sampleRate
                + " channels:" + channels + " start:" + startTime + " end:" + endTime
                + " volume:" + volume + " repeat:" + isRepeat + "]";
    }
}
