/*
 * Holds process-wide state for the app: the singleton instance, screen size and image query
 * settings taken from an activity's display, and lazily built static fetchers for audio files,
 * full images and thumbnails. onCreate records the instance, wraps the crash handler, initialises
 * DefaultSync and the user, builds the file fetcher, reads the list height and finally reloads
 * logback from an asset. setDefaultImageParams must run before initImageFetcher, because the
 * fetcher's height is derived from screenWidth and screenHeight, which stay zero until then. Each
 * close method nulls its fetcher so that the matching init or get call builds a new one.
 */
package com.mm.tinylove;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;

import com.mm.tinylove.filecache.FileCache;
import com.mm.tinylove.filecache.FileFetcher0;
import com.mm.tinylove.image.ui.RoundedDrawable;
import com.mm.tinylove.image.util.ImageCache;
import com.mm.tinylove.image.util.ImageFetcher;
import com.mm.tinylove.image.util.ImageFetcher0;
import com.mm.tinylove.ins.IUser;
import com.mm.tinylove.ins.imp.DefaultSync;
import com.mm.tinylove.ins.imp.DefaultUser;
import com.mm.tinylove.utils.PhoneInfo;

import java.io.File;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TinyLoveApplication extends Application {

    static Logger LOG = LoggerFactory.getLogger(TinyLoveApplication.class);

    final static String IMAGE_CACHE_DIR = "ty_images";
    final static String THUMB_CACHE_DIR = "ty_thumbs";
    final static String FILE_CACHE_DIR = "ty_audio";
    /**
     * Set in onCreate, so getInstance returns null if it is called before the application has been
     * created.
     */
    private static TinyLoveApplication application;
    /**
     * Defaults for screens with dpi of 2 or more; setDefaultImageParams can only lower the width
     * to 480, never raise it back.
     */
    private static String default_image_params = "?width=720&format=jpeg";
    private static float default_dpi = 2f;
    static int screenHeight;
    static int screenWidth;
    private static int listHeight;
    IUser user;
    Thread.UncaughtExceptionHandler mDefaultUncaughtExceHandle;

    static final String DEBUG_LOGBACK = "logback-debug.xml";
    static final String RELEASE_LOGBACK = "logback-release.xml";


    public static TinyLoveApplication getInstance() {
        return application;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Assigned first because the next steps call getInstance(); DefaultSync.init would
        // otherwise receive null.
        application = this;

        // Installed before the rest of startup so that exceptions thrown by the later steps pass
        // through the logging handler.
        initCrashLogHandle();
        DefaultSync.init(getInstance());

        user = new DefaultUser();

        // Called only for its side effect of creating the static file fetcher with its 10 MiB disk
        // cache.
        getFileFetcher();

        //当前list的高度
        setListHeight((int) getResources().getDimension(R.dimen.list_height));

        initLogback();

    }

    private void initLogback() {
        // reset() drops whatever configuration logback loaded on its own, and the asset below then
        // replaces it; a missing or bad asset is rethrown as a RuntimeException, which ends
        // onCreate.
        LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
        lc.reset();
        JoranConfigurator config = new JoranConfigurator();
        config.setContext(lc);
        try (InputStream in = getApplicationContext().getAssets().open(RELEASE_LOGBACK)) {
            config.doConfigure(in);
        }catch (Exception e){
            throw new RuntimeException(e);
        }
    }

    public boolean isOnline() {
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // getActiveNetworkInfo gives null when no network is active, so that case reports offline.
        return (networkInfo != null && networkInfo.isConnected());
    }


    public static float getDefaultDpi() {
        return TinyLoveApplication.default_dpi;
    }

    public static String getDefaultImageParams() {
        return default_image_params;
    }

    /**
     * Needs an activity with a window, because screen size and dpi are read from it. Example: dpi
     * 1.5 sets the params to width 480, while dpi 2.0 or higher keeps the current value.
     */
    public static void setDefaultImageParams(Activity act) {
        initScreenDisplayParams(act);
        TinyLoveApplication.default_dpi = PhoneInfo.getDpi(act);
        LOG.debug("dpi:" + default_dpi);
        if (TinyLoveApplication.default_dpi < 2.0) {
            TinyLoveApplication.default_image_params = "?width=480&format=jpeg";
        }
    }

    public static int getScreenHeight() {
        return screenHeight;
    }

    public static int getScreenWidth() {
        return screenWidth;
    }

    private static void initScreenDisplayParams(Activity activity) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        TinyLoveApplication.screenHeight = displayMetrics.heightPixels;
        TinyLoveApplication.screenWidth = displayMetrics.widthPixels;
    }

    public static int getListHeight() {
        return listHeight;
    }

    public void setListHeight(int listHeight) {
        TinyLoveApplication.listHeight = listHeight;
    }

    public IUser getUser_2() {
        return user;
    }

    private void initCrashLogHandle() {
        // The previous default handler is kept so that the new handler can log the error first and
        // then pass it on, leaving the platform's normal crash behaviour in place.
        mDefaultUncaughtExceHandle = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler
                (new Thread.UncaughtExceptionHandler() {
                    @Override
                    public void uncaughtException(Thread thread, Throwable ex) {
                        LOG.error("UncaughtException at Thread:{}", thread, ex);
                        mDefaultUncaughtExceHandle.uncaughtException(thread, ex);
                    }
                });
    }

    /**
     * mkdir creates only the last folder, not missing parents, and its result is ignored. The path
     * returned has no trailing slash, which is why the callers below append "/".
     */
    public static String getFolderPath(String folderName) {
        String fodlerPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + folderName;
        File folder = new File(fodlerPath);
        if (!folder.exists()) {
            folder.mkdir();
        }
        return fodlerPath;
    }

    public static String getVoiceFolder() {
        StringBuffer sb = new StringBuffer();
        sb.append(getFolderPath("voice"))
                .append("/");
        return sb.toString();
    }

    /**
     * Builds a new name from the current time in milliseconds on each call, e.g.
     * ".../JG_IMAGE/1700000000000.jpg"; the file itself is not created.
     */
    public static String getPictureFilePath() {
        StringBuffer sb = new StringBuffer();
        sb.append(getFolderPath("JG_IMAGE"))
                .append("/");
        sb.append(System.currentTimeMillis()).append(".jpg");
        return sb.toString();
    }

    /**
     * Lazily creates the fetcher and gives it a disk cache of 10 * 1024 * 1024 = 10,485,760 bytes
     * in the FILE_CACHE_DIR directory.
     */
    public FileFetcher0 getFileFetcher() {
        if (mFileFetcher == null) {
            mFileFetcher = new FileFetcher0(getApplicationContext());
            FileCache.FileCacheParam fileCacheParam = new FileCache.FileCacheParam(getApplicationContext(), FILE_CACHE_DIR);
            final int diskCache = 10 * 1024 * 1024;
            fileCacheParam.diskCacheSize = diskCache;
            mFileFetcher.addFileCache(fileCacheParam);
        }
        return mFileFetcher;
    }

    public ImageFetcher getImageFetcher() {
        return mImageFetcher;
    }

    public ImageFetcher getThumbFetcher() {
        return mThumbFetcher;
    }

    /**
     * The field is nulled after closing so that the next initImageFetcher builds a new fetcher
     * instead of reusing a closed one.
     */
    public void closeImageFetcher() {
        if (mImageFetcher != null) {
            LOG.debug("close ImageFetcher");
            mImageFetcher.closeCache();
            mImageFetcher = null;
        }
    }

    public void closeThumbFetcher() {
        if (mThumbFetcher != null) {
            mThumbFetcher.closeCache();
            mThumbFetcher = null;
        }
    }

    public void closeFileFetcher() {
        if (mFileFetcher != null) {
            mFileFetcher.closeCache();
            mFileFetcher = null;
        }
    }

    /**
     * When a fetcher already exists it is returned unchanged and the activity is ignored.
     * Otherwise the target width is 720, or 480 on screens with dpi below 2.
     */
    public ImageFetcher initImageFetcher(FragmentActivity activity) {
        if (mImageFetcher != null) {
            LOG.debug("reinit ImageFetcher?");
        } else {
            LOG.debug("init ImageFetcher");
            int screenHeight = TinyLoveApplication.getScreenHeight() ;
            int screenWidth = TinyLoveApplication.getScreenWidth();

            ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(
                    this, IMAGE_CACHE_DIR);
            cacheParams.setMemCacheSizePercent(0.3f);
            cacheParams.cacheTag = "ImageCache";
            cacheParams.diskCacheSize = 40 * 1024 * 1024;
            int w = 720;
            if (PhoneInfo.getDpi(activity) < 2.0) {
                w = 480;
            }
            // The height is the screen area divided by the width, worked out in double so that the
            // product cannot overflow int. Example: 1080 x 1920 with w = 720 gives 2,073,600 / 720
            // = 2880.
            int h = (int) (1d * screenWidth * screenHeight / w);
            mImageFetcher = new ImageFetcher0(this, w, h);
            mImageFetcher.setLoadingImage(R.drawable.bg_loading);
            mImageFetcher.setImageFadeIn(true);
            mImageFetcher.addImageCache(activity.getSupportFragmentManager(), cacheParams);
        }
        return mImageFetcher;

    }

    public ImageFetcher initThumbFetcher(FragmentActivity activity) {

        // Thumbnails are 50 x 50, use a smaller memory share and a 20 MiB disk cache, and skip the
        // fade-in.
        if (mThumbFetcher == null) {
            ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(
                    this, THUMB_CACHE_DIR);
            cacheParams.setMemCacheSizePercent(0.1f);
            cacheParams.cacheTag = "ThumbCache";
            cacheParams.diskCacheSize = 20 * 1024 * 1024;
            int thumb_height = 50;
            int thumb_width = 50;

            mThumbFetcher = new ImageFetcher0(this, thumb_height, thumb_width);
            mThumbFetcher.setLoadingImage(R.drawable.bg_loading);
            mThumbFetcher.setImageFadeIn(false);
            mThumbFetcher.addImageCache(activity.getSupportFragmentManager(), cacheParams);


        }
        return mThumbFetcher;

    }

    /**
     * Static, so every TinyLoveApplication instance shares these fetchers even though the instance
     * methods above are what create and close them.
     */
    private static FileFetcher0 mFileFetcher = null;
    private static ImageFetcher mImageFetcher = null;
    private static ImageFetcher mThumbFetcher = null;

    @Deprecated
    static public Drawable redrawThumbBorder(Bitmap bm) {
        RoundedDrawable drawable = new RoundedDrawable(bm);
        drawable.setBorderWidth(1.0f);
        drawable.setCornerRadius(12.0f);//弧度
        drawable.setScaleType(ImageView.ScaleType.CENTER_CROP);
        drawable.setOval(false);
        return drawable;
    }
}
