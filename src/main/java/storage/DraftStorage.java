package storage;

import android.os.Parcel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import videodraft.VideoDraftParams;

/**
 * Writes a draft whole, in its parcel form; it is read back with Parcel.unmarshall and
 * readParcelable.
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
}
