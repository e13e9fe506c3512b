/*
 * Saves a VideoDraftParams by writing it into a pooled Parcel and dumping the marshalled bytes to
 * a file. It loads one by reading the whole file into a Parcel and reading the parcelable back.
 * Both methods recycle the Parcel in finally, so it returns to the pool even when the file write
 * or read throws.
 */
package storage;

import android.os.Parcel;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import videodraft.VideoDraftParams;

/**
 * Writes a draft whole, in its parcel form, and reads it back.
 */
public final class DraftStorage {
    private DraftStorage() {
    }

    public static void save(VideoDraftParams params, File file) throws IOException {
        Parcel parcel = Parcel.obtain();
        try (FileOutputStream out = new FileOutputStream(file)) {
            parcel.writeParcelable(params, 0);
            out.write(parcel.marshall());
        } finally {
            parcel.recycle();
        }
    }

    /** The draft that save wrote to the file. */
    public static VideoDraftParams load(File file) throws IOException {
        Parcel parcel = Parcel.obtain();
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            // The buffer is sized from the file's length, so readFully takes the whole file in one
            // read.
            byte[] bytes = new byte[(int) file.length()];
            in.readFully(bytes);
            parcel.unmarshall(bytes, 0, bytes.length);
            // unmarshall leaves the position at the end, so rewinding is needed for readParcelable
            // to start at the first byte.
            parcel.setDataPosition(0);
            return parcel.readParcelable(VideoDraftParams.class.getClassLoader());
        } finally {
            parcel.recycle();
        }
    }
}
