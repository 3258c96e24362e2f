package com.mm.tinylove.filecache;

import android.content.Context;

import com.google.common.base.Verify;
import com.google.common.util.concurrent.AbstractFuture;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.mm.tinylove.image.util.AsyncTask;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract class that implements general disk caching through a {@link FileCache}.
 * Subclasses implement loading files from various particular sources.
 * 
 */
public abstract class FileWorker {

    static Logger LOG = LoggerFactory.getLogger(FileWorker.class);
    /**
     * Exactly two worker threads. Up to 10 tasks wait in the queue, and an eleventh submission
     * evicts the oldest waiting task, whose run() then never executes: it is cancelled, so its
     * future still completes.
     */
    static ExecutorService THREAD_POOL = new ThreadPoolExecutor(2, 2, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(10),
            new ThreadFactoryBuilder().setNameFormat("fileworker-pool-%d").build(), new ThreadPoolExecutor.DiscardOldestPolicy() {
                @Override
                public void rejectedExecution(Runnable r, ThreadPoolExecutor e) {
                    if (!e.isShutdown()) {
                        Runnable oldest = e.getQueue().poll();
                        if (oldest instanceof Future) {
                            ((Future<?>) oldest).cancel(false);
                        }
                        e.execute(r);
                    }
                }
            });

    /**
     * Request codes sent to CacheAsyncTask.execute and dispatched by its switch.
     */
    private static final int MESSAGE_CLEAR = 0;
    private static final int MESSAGE_INIT_DISK_CACHE = 1;
    private static final int MESSAGE_FLUSH = 2;
    private static final int MESSAGE_CLOSE = 3;

    private FileCache mFileCache;
    /**
     * If set to true, the task will be interrupted and the worker thread will
     * be stopped.
     */
    private boolean mExitTasksEarly = false;
    /**
     * Read and written under mPauseWorkLock. Waiting tasks wake only through notifyAll on that
     * lock.
     */
    protected boolean mPauseWork = false;
    private final Object mPauseWorkLock = new Object();

    protected FileWorker(Context context) {
    }

    /**
     * Load a file specified by the data parameter (override
     * {@link FileWorker#processData(String)} to define the processing
     * logic). A disk cache will be used if a {@link FileCache} has been added
     * using {@link FileWorker#addFileCache(FileCache.FileCacheParam)}. The work
     * is done asynchronously on the worker thread pool.
     * 
     * @param data
     *            The identifier of the file to load.
     * @return A future holding the stream of the loaded file.
     */
    public ListenableFuture<FileInputStream> loadFile(Object data) {
        ListenableFuture<FileInputStream> future;

        // A null identifier fails at once without taking a pool slot; get() then throws
        // ExecutionException wrapping the NullPointerException.
        if (data == null) {
            future = Futures.immediateFailedFuture(new NullPointerException());
        } else {
            FileDescriptorTask task = new FileDescriptorTask(data);
            // The result reaches callers through set() or cancel() inside FileDescriptorTask.run,
            // or through cancel() when the pool evicts the waiting task. The task itself is
            // queued, so the evicted entry is this future.
            future = task;
            THREAD_POOL.execute(task);
        }

        return future;
    }

    /**
     * Adds a {@link FileCache} to this worker and initializes its disk cache
     * in the background.
     * 
     * @param cacheParams
     *            The cache parameters to use for the file cache.
     */
    public void addFileCache(FileCache.FileCacheParam cacheParams) {
        // Throws VerifyException if a cache is already attached. A worker holds at most one cache
        // at a time.
        Verify.verify(mFileCache == null);
        mFileCache = new FileCache(cacheParams);
        // The cache object exists from here on; its disk cache is initialized through a
        // CacheAsyncTask.
        new CacheAsyncTask().execute(MESSAGE_INIT_DISK_CACHE);
    }

    /**
     * If set to true, the task will be interrupted and the worker thread will
     * be stopped.
     * 
     * @param exitTasksEarly
     */
    public void setExitTasksEarly(boolean exitTasksEarly) {
        LOG.debug("setExitTaskEarly:{}", exitTasksEarly);
        mExitTasksEarly = exitTasksEarly;
        // Unpausing wakes tasks blocked in run(), so they can see the exit flag and finish instead
        // of staying blocked.
        setPauseWork(false);
    }

    protected FileCache getFileCache() {
        return mFileCache;
    }

    /**
     * Subclasses should override this to define any processing work that must
     * happen to produce an {@link FileInputStream}.
     * 
     * @param data The data to identify which file to process, as provided by
     *            {@link FileWorker#loadFile(Object)}
     * @return The processed stream
     */
    abstract FileInputStream processData(String data);

    /**
     * The actual process for acquiring the input stream of a file.
     */
    private class FileDescriptorTask extends AbstractFuture<FileInputStream> implements Runnable {
        private Object data;

        public FileDescriptorTask(Object data) {
            this.data = data;
        }

        /**
         * Called by AbstractFuture when cancel(true) is used.
         */
        @Override
        protected void interruptTask() {
            super.interruptTask();
            // Wakes a task waiting on the pause lock so it rechecks isCancelled() and leaves its
            // wait loop.
            synchronized (mPauseWorkLock) {
                mPauseWorkLock.notifyAll();
            }
        }

        @Override
        public void run() {
            LOG.debug("doInBackground - starting work");

            // Non-String identifiers become their toString(). That string is both the cache key
            // and the argument to processData.
            final String dataString = String.valueOf(data);
            FileInputStream result = null;

            // Wait here if work is paused and the task is not cancelled
            synchronized (mPauseWorkLock) {
                // Interrupts are swallowed, so only unpausing or cancellation ends this wait.
                while (mPauseWork && !isCancelled()) {
                    try {
                        mPauseWorkLock.wait();
                    } catch (InterruptedException e) {
                    }
                }
            }

            // Read once: closeCache may null the field on another thread meanwhile.
            final FileCache cache = mFileCache;
            // If the file cache is available and this task has not been
            // cancelled and our "exit early" flag is not set then try and
            // fetch the file from the cache
            if (cache != null && !isCancelled() && !mExitTasksEarly) {
                result = cache.getDataFromDiskCache(dataString);
            }

            // If the file was not found in the cache and this task has not
            // been cancelled and our "exit early" flag is not set, then call
            // the main process method (as implemented by a subclass)
            FileInputStream data = null;
            // processData is reached only when a cache is attached. With no cache, nothing loads
            // and the future completes with null.
            if (cache != null && result == null && !isCancelled() && !mExitTasksEarly) {
                data = processData(dataString);
            }

            // An IOException from here fails the future with it.
            try {
                // Add the processed data to the cache for future use
                if (result == null && cache != null && !isCancelled() && !mExitTasksEarly) {
                    // The cache's returned stream becomes the result. The processed stream is
                    // closed in finally either way.
                    result = cache.addDataToCache(dataString, data);
                }

                // If the task was cancelled or work should stop early, then
                // close the stream and cancel this future.
                if (isCancelled() || mExitTasksEarly) {
                    // Close the stream before cancelling, because the stream is never handed out
                    // on this path.
                    if (result != null) {
                        result.close();
                        result = null;
                    }
                    // If the caller already cancelled, this returns false and changes nothing.
                    cancel(false);
                    LOG.debug("doInBackground - cancel work:{}", dataString);
                    return;
                }
            } catch (IOException e) {
                setException(e);
                return;
            } finally {
                // Runs on every path, including cancellation, so the stream from processData is
                // always closed.
                if (data != null) {
                    try {
                        data.close();
                    } catch (IOException e) {
                    }
                }
            }

            // The result may be null on a cache miss when processData returned null.
            LOG.debug("doInBackground {} - finished work:{}", dataString, result);
            set(result);
        }
    }

    /**
     * Pause any ongoing background work. This can be used as a temporary
     * measure to improve performance. For example background work could be
     * paused when a ListView or GridView is being scrolled using a
     * {@link android.widget.AbsListView.OnScrollListener} to keep scrolling smooth.
     * <p>
     * If work is paused, be sure setPauseWork(false) is called again before
     * your fragment or activity is destroyed (for example during
     * {@link android.app.Activity#onPause()}), or there is a risk the background thread will
     * never finish.
     */
    public void setPauseWork(boolean pauseWork) {
        synchronized (mPauseWorkLock) {
            mPauseWork = pauseWork;
            // Only unpausing notifies. Pausing affects tasks that have not yet passed their wait
            // loop.
            if (!mPauseWork) {
                mPauseWorkLock.notifyAll();
            }
        }
    }

    protected void initDiskCacheInternal() {
        if (mFileCache != null) {
            mFileCache.initDiskCache();
        }
    }

    protected void clearCacheInternal() {
        if (mFileCache != null) {
            mFileCache.clearCache();
        }
    }

    protected void flushCacheInternal() {
        if (mFileCache != null) {
            mFileCache.flush();
        }
    }

    protected void closeCacheInternal() {
        if (mFileCache != null) {
            mFileCache.close();
            // After closing, later tasks skip the cache, and addFileCache may be called again
            // because the Verify check passes.
            mFileCache = null;
        }
    }

    /**
     * Clears the file cache in the background.
     */
    public void clearCache() {
        new CacheAsyncTask().execute(MESSAGE_CLEAR);
    }

    /**
     * Flushes the disk cache associated with this FileWorker in the background.
     */
    public void flushCache() {
        new CacheAsyncTask().execute(MESSAGE_FLUSH);
    }

    /**
     * Runs cache maintenance work in the background.
     * 
     */
    protected class CacheAsyncTask extends AsyncTask<Object, Void, Void> {

        @Override
        protected Void doInBackground(Object... params) {
            // params[0] must be an Integer, or this throws ClassCastException. Unknown codes do
            // nothing.
            switch ((Integer) params[0]) {
            case MESSAGE_CLEAR:
                clearCacheInternal();
                break;
            case MESSAGE_INIT_DISK_CACHE:
                initDiskCacheInternal();
                break;
            case MESSAGE_FLUSH:
                flushCacheInternal();
                break;
            case MESSAGE_CLOSE:
                closeCacheInternal();
                break;
            }
            return null;
        }
    }

    /**
     * Close the disk cache associated with this FileWorker in the background.
     */
    public void closeCache() {
        new CacheAsyncTask().execute(MESSAGE_CLOSE);
    }

}
