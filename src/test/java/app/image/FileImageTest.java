/*
 * Writes a 64 × 32 PNG and checks that FileImage decodes it at a quarter of each side (16 × 8).
 * Deleting the file and then getting the same Bitmap instance again shows that the first decode is
 * kept and the file is not read again.
 */
package app.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileImageTest {
    @Test
    public void decodesItsFileOnceAtAQuarterOfItsSize() throws Exception {
        File file = File.createTempFile("image", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ImageSource image = new FileImage(file.getPath());

        Bitmap first = image.getBitmap();
        assertEquals(16, first.getWidth());
        assertEquals(8, first.getHeight());
        file.delete();
        assertSame(first, image.getBitmap());
    }
}
