/** Stand-in for the Baidu location SDK's request options (small working replacement, not the vendor's code). */
package com.baidu.location;

public class LocationClientOption {

    /** The spelling follows the callers. */
    public enum LocationMode {
        Hight_Accuracy
    }

    boolean needAddress;
    boolean openGps;

    public LocationClientOption() {
    }

    /** Only high accuracy (GPS and network providers) is offered. */
    public void setLocationMode(LocationMode mode) {
    }

    public void setIsNeedAddress(boolean needAddress) {
        this.needAddress = needAddress;
    }

    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }
}
