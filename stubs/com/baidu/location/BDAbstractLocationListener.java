/** Stand-in for the Baidu location SDK's listener type (small working replacement, not the vendor's code). */
package com.baidu.location;

public abstract class BDAbstractLocationListener {

    public abstract void onReceiveLocation(BDLocation location);
}
