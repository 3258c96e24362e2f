/*
 * Keeps only the execute/doInBackground part of the android.os.AsyncTask shape. Every instance, of
 * every subclass, shares one static single-thread executor.
 */
package com.mm.tinylove.image.util;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Background task in the shape of android.os.AsyncTask. Tasks run one after another on a single
 * worker thread, so cache maintenance requests keep their order.
 */
public abstract class AsyncTask<Params, Progress, Result> {

    /**
     * Daemon threads do not keep the process alive. One thread means a task starts only after the
     * previous one has finished.
     */
    private static final ExecutorService SERIAL_EXECUTOR = Executors.newSingleThreadExecutor(
            new ThreadFactoryBuilder().setNameFormat("asynctask-%d").setDaemon(true).build());

    protected abstract Result doInBackground(Params... params);

    @SafeVarargs
    public final void execute(final Params... params) {
        SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                doInBackground(params);
            }
        });
    }
}
