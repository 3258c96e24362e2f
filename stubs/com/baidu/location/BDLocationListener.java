package com.baidu.location;

/** Stand-in for the Baidu LBS location SDK's listener (not served by any registry): only what the app calls. */
public interface BDLocationListener {
    void onReceiveLocation(BDLocation location);
}
