package com.android.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropImageTest {

    @Test
    public void cropWritesCentreSquareJpegOfRequestedSize() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // 300x200 with a blue 50-pixel strip on the left, outside the centre square.
        Bitmap bm = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        bm.eraseColor(Color.RED);
        for (int x = 0; x < 50; x++) {
            for (int y = 0; y < 200; y++) {
                bm.setPixel(x, y, Color.BLUE);
            }
        }
        File src = new File(app.getCacheDir(), "a.png");
        FileOutputStream os = new FileOutputStream(src);
        bm.compress(Bitmap.CompressFormat.PNG, 100, os);
        os.close();
        File out = new File(app.getCacheDir(), "a_resize.jpg");

        Intent intent = new CropImageIntentBuilder(120, 120, Uri.fromFile(out))
                .setSourceImage(Uri.fromFile(src)).getIntent(app);
        Activity crop = Robolectric.buildActivity(CropImage.class, intent).create().get();

        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        assertTrue(crop.isFinishing());
        BitmapFactory.Options o = new BitmapFactory.Options();
        FileInputStream in = new FileInputStream(out);
        Bitmap res = BitmapFactory.decodeStream(in, null, o);
        in.close();
        assertEquals("image/jpeg", o.outMimeType);
        assertEquals(120, res.getWidth());
        assertEquals(120, res.getHeight());
        int left = res.getPixel(2, 60);
        assertTrue(Color.red(left) > 200 && Color.blue(left) < 60);
    }
}
