package com.baidu.location;

/** Stand-in for the Baidu LBS location SDK's options (not served by any registry): only what the app calls. */
public class LocationClientOption {
    public enum LocationMode {
        Battery_Saving
    }

    boolean isNeedAddress;

    public void setIsNeedAddress(boolean isNeedAddress) {
        this.isNeedAddress = isNeedAddress;
    }

    /**
     * The mode is ignored in this stub; the SDK's option keeps it to choose how a fix is made.
     */
    public void setLocationMode(LocationMode mode) {
    }
}
