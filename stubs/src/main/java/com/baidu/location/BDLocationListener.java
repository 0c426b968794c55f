package com.baidu.location;

/** Stand-in for the Baidu location SDK (a device location service, served by no registry). */
public interface BDLocationListener {
    void onReceiveLocation(BDLocation location);
}
