package com.baidu.location;

/** Stand-in for the Baidu LBS location SDK's fix (not served by any registry): only what the app calls. */
public class BDLocation {
    private final String city;

    BDLocation(String city) {
        this.city = city;
    }

    public String getCity() {
        return city;
    }

    /** The SDK's codes: 161 a network fix, 62 no fix could be made. */
    public int getLocType() {
        return city == null ? 62 : 161;
    }
}
