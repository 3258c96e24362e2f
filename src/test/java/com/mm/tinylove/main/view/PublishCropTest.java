package com.mm.tinylove.main.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.widget.ImageView;

import com.android.camera.CropImage;
import com.mm.exchange.proto.ExPhoto.ExPhotoRet;
import com.mm.tinylove.LoginHelper;
import com.mm.tinylove.R;
import com.mm.network.TinyLoveUrl;
import com.mm.tinylove.ServerTestSupport;
import com.mm.tinylove.TinyLoveApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PublishCropTest {

    @BeforeClass
    public static void server() throws Exception {
        ServerTestSupport.start();
    }

    static File album() throws Exception {
        // A 400 by 300 green JPEG in the cache dir; being non-square, it shows whether the crop
        // really changes the shape.
        File src = new File(TinyLoveApplication.getInstance().getCacheDir(), "album.jpg");
        Bitmap bm = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bm.eraseColor(Color.GREEN);
        FileOutputStream os = new FileOutputStream(src);
        bm.compress(Bitmap.CompressFormat.JPEG, 90, os);
        os.close();
        return src;
    }

    @Test
    public void albumPhotoIsCroppedToSquareAndUploaded() throws Exception {
        TinyLoveApplication app = TinyLoveApplication.getInstance();
        // Logging in first gives the upload a token to send.
        ServerTestSupport.login(app.getUser_2(), "crop-uid");
        PublishMoodActivity a = Robolectric.buildActivity(PublishMoodActivity.class).setup().get();
        File src = album();

        a.albumClick(null);
        // Activity results are fed back by hand in order: the picker's result first, then the
        // result of the crop it leads to.
        IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(src)));
        IntentForResult crop = shadowOf(a).getNextStartedActivityForResult();
        // CropImage is built from the crop intent, and its result code and intent are passed back
        // to the publish screen.
        Activity c = Robolectric.buildActivity(CropImage.class, crop.intent).create().get();
        shadowOf(a).receiveResult(crop.intent, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());

        // The upload future is wrapped, so it is unwrapped first and then awaited for up to ten
        // seconds.
        ExPhotoRet ret = a.getUriUploadFuture().get().get(10, TimeUnit.SECONDS);
        byte[] cropped = Files.readAllBytes(a.cropImageFile.toPath());
        Bitmap out = BitmapFactory.decodeByteArray(cropped, 0, cropped.length);
        assertEquals(a.outXY, out.getWidth());
        assertEquals(a.outXY, out.getHeight());
        URL get = new URL(TinyLoveUrl.getPhotoHost() + ret.getPhotoUri());
        // The bytes served from the photo host must equal the cropped file's bytes exactly.
        assertArrayEquals(cropped, get.openStream().readAllBytes());
        // the publish screen shows the cropped square
        ImageView shown = (ImageView) a.findViewById(R.id.bg_image);
        // The image is set asynchronously, so the test polls up to 100 times, 50 ms each, running
        // main-looper tasks until a TransitionDrawable appears.
        for (int i = 0; i < 100 && !(shown.getDrawable() instanceof TransitionDrawable); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(a.outXY, shown.getDrawable().getIntrinsicWidth());
    }

    /** A document provider's photo: a display name, no DATA path. */
    public static class Documents extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * The cursor has only a DISPLAY_NAME column and no DATA column, so no file path can be
         * read from this provider.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME });
            c.addRow(new Object[] { "album.jpg" });
            return c;
        }
        @Override public String getType(Uri u) { return "image/jpeg"; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void documentPickerPhotoIsCropped() throws Exception {
        PublishMoodActivity a = Robolectric.buildActivity(PublishMoodActivity.class).setup().get();
        File src = album();
        Uri doc = Uri.parse("content://documents/image/1");
        // The provider is registered under the authority "documents", the same authority as the
        // uri above.
        Robolectric.setupContentProvider(Documents.class, "documents");
        // The content resolver serves the album file's bytes when the document uri is opened.
        shadowOf(a.getContentResolver()).registerInputStream(doc, new FileInputStream(src));
        a.albumClick(null);
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(doc));
        // The data of the crop intent has to be a file path whose contents are a byte-for-byte
        // copy of the document.
        Uri source = shadowOf(a).getNextStartedActivityForResult().intent.getData();
        assertArrayEquals(Files.readAllBytes(src.toPath()), Files.readAllBytes(new File(source.getPath()).toPath()));
    }
}
