/*
 * Decodes photo files at a reduced size and turns them upright using the EXIF orientation tag.
 * Every read failure is logged and ends in a neutral value (0 degrees or a null bitmap).
 * saveBitmapToFileFromPath overwrites a file with a JPEG, which is how an upright copy replaces
 * the original.
 */
package com.mm.tinylove.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads a photo's EXIF rotation, decodes it upright and writes it back.
 */
public class PhotoUtils {

	static Logger LOG = LoggerFactory.getLogger(PhotoUtils.class);

	/**
	 * Clockwise rotation the EXIF orientation asks for: 0, 90, 180 or 270.
	 */
	public static int getBitmapDegree(String path) {
		try {
			switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL)) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			// Normal, flipped, transposed or unknown orientations all give 0, so only pure
			// rotations are undone.
			default:
				return 0;
			}
		} catch (IOException e) {
			LOG.error("read exif of {}", path, e);
			return 0;
		}
	}

	/**
	 * Decodes with the largest power-of-two sample size that keeps both sides at least w by h, then
	 * turns the bitmap by its EXIF degree.
	 */
	public static Bitmap decodeImage(String path, int w, int h) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// Bounds only: this pass fills outWidth and outHeight and returns no bitmap.
		decode(path, options);
		int sample = 1;
		// Example: a 4000x3000 photo with w = h = 1000 halves once to 2000x1500. 750 would fall
		// below 1000, so the sample is 2. The sides are checked before rotation, so for 90 or 270
		// degrees w and h apply to the unrotated image.
		while (options.outWidth / (sample * 2) >= w && options.outHeight / (sample * 2) >= h) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		Bitmap bm = decode(path, options);
		int degree = getBitmapDegree(path);
		if (degree == 0) {
			return bm;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degree);
		// Filtering smooths the result. A 90 degree turn makes a 2000x1500 bitmap 1500x2000.
		return Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
	}

	private static Bitmap decode(String path, BitmapFactory.Options options) {
		try (FileInputStream in = new FileInputStream(path)) {
			return BitmapFactory.decodeStream(in, null, options);
		} catch (IOException e) {
			LOG.error("decode {}", path, e);
			return null;
		}
	}

	/**
	 * Writes the bitmap as a JPEG over path; the new file carries no EXIF rotation.
	 */
	public static void saveBitmapToFileFromPath(String path, Bitmap bm) {
		try {
			FileOutputStream out = new FileOutputStream(path);
			// Quality 100 is the least lossy JPEG setting; the file is replaced entirely.
			bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.close();
		} catch (IOException e) {
			LOG.error("save bitmap to {}", path, e);
		}
	}
}
