package com.baidu.location;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the Baidu LBS location SDK's client (not served by any registry): only what the app
 * calls, no position service. A started client delivers, on a background thread as the SDK does
 * from its own service, the city this machine is set to (system property "tinylove.city"), or a
 * fix without a city when none is set.
 */
public class LocationClient {
    static Logger LOG = LoggerFactory.getLogger(LocationClient.class);

    private final List<BDLocationListener> listeners = new CopyOnWriteArrayList<BDLocationListener>();
    private volatile boolean started;
    private LocationClientOption option;

    public LocationClient(Context context) {
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    /** Returns 0 when a fix was requested, 1 when the client is not started (the SDK's codes). */
    public int requestLocation() {
        if (!started) {
            return 1;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                String city = option != null && option.isNeedAddress ? System.getProperty("tinylove.city") : null;
                LOG.debug("location stand-in delivers city:{}", city);
                BDLocation location = new BDLocation(city == null || city.isEmpty() ? null : city);
                for (BDLocationListener l : listeners) {
                    if (started) {
                        l.onReceiveLocation(location);
                    }
                }
            }
        }, "LocationClient").start();
        return 0;
    }
}
