/*
 * Writes a JPEG into a temporary folder and marks it in EXIF as turned 90 degrees. It then checks
 * that PhotoUtils reads that angle, decodes the picture upright and saves it back so that its EXIF
 * no longer asks for a turn. Native graphics mode is used so that Bitmap pixels, JPEG compression
 * and decoding do real work.
 */
package com.mm.tinylove.utils;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void photoTurnedByExifIsReadAndTurnedUpright() throws Exception {
        // A 40x20 photo, red on its left half, stored with "turn 90 degrees clockwise".
        Bitmap bm = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        bm.eraseColor(Color.BLUE);
        // Columns 0 to 19 of every row turn red, and columns 20 to 39 stay blue.
        for (int x = 0; x < 20; x++) {
            for (int y = 0; y < 20; y++) {
                bm.setPixel(x, y, Color.RED);
            }
        }
        String path = new File(tmp.getRoot(), "a.jpg").getPath();
        FileOutputStream out = new FileOutputStream(path);
        bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
        out.close();
        ExifInterface exif = new ExifInterface(path);
        // Only the EXIF tag changes; the stored pixels stay 40 wide and 20 high.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();

        // As PublishMoodActivity.cropImage does before cropping.
        assertEquals(90, PhotoUtils.getBitmapDegree(path));
        // Although 20x20 is requested, the bitmap is expected back at the full turned size of 20
        // wide and 40 high.
        Bitmap upright = PhotoUtils.decodeImage(path, 20, 20);
        PhotoUtils.saveBitmapToFileFromPath(path, upright);

        // Saving the turned bitmap must leave the orientation at 0. Otherwise a later read would
        // turn the picture a second time.
        assertEquals(0, PhotoUtils.getBitmapDegree(path));
        assertEquals(20, upright.getWidth());
        assertEquals(40, upright.getHeight());
        // Turned clockwise, the left half comes to the top.
        assertEquals(Color.RED, nearest(upright.getPixel(10, 5)));
        // Row 35 lies in the lower half, where the blue right half lands after the turn.
        assertEquals(Color.BLUE, nearest(upright.getPixel(10, 35)));
    }

    /**
     * Maps a decoded pixel to pure red or pure blue by whichever channel is larger, so JPEG colour
     * drift does not fail the exact comparisons.
     */
    static int nearest(int c) {
        return Color.red(c) > Color.blue(c) ? Color.RED : Color.BLUE;
    }
}
