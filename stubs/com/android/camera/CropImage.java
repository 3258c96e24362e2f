package com.android.camera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the crop library's CropImage activity (not served by any registry), without its
 * crop screen: crops the centre square of the source image to outputX x outputY, writes it as
 * JPEG to the output (file:) Uri and returns RESULT_OK, or RESULT_CANCELED when that fails.
 */
public class CropImage extends Activity {
    static Logger LOG = LoggerFactory.getLogger(CropImage.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int result = RESULT_CANCELED;
        try {
            Bitmap src;
            InputStream in = getContentResolver().openInputStream(getIntent().getData());
            try {
                src = BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
            int side = Math.min(src.getWidth(), src.getHeight());
            Bitmap square = Bitmap.createBitmap(src, (src.getWidth() - side) / 2, (src.getHeight() - side) / 2, side, side);
            Bitmap out = Bitmap.createScaledBitmap(square, getIntent().getIntExtra("outputX", side),
                    getIntent().getIntExtra("outputY", side), true);
            Uri output = getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            OutputStream os = new FileOutputStream(output.getPath());
            try {
                out.compress(Bitmap.CompressFormat.JPEG, 90, os);
            } finally {
                os.close();
            }
            result = RESULT_OK;
        } catch (Exception e) {
            LOG.error("crop failed", e);
        }
        setResult(result);
        finish();
    }
}
