/*
 * Reads the device's last known position from an enabled provider and reports whether GPS or
 * network location is switched on.
 */
package com.m5173.android.zxl.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;

import java.util.List;

public class LocationUtil {

    /**
     * 获取位置
     */
    public static Location getLocation(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = locationManager.getProviders(true);
        String locationProvider;
        // getProviders(true) lists only enabled providers; network is chosen over GPS when both
        // are enabled.
        if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
            //如果是Network
            locationProvider = LocationManager.NETWORK_PROVIDER;
        } else if (providers.contains(LocationManager.GPS_PROVIDER)) {
            //如果是GPS
            locationProvider = LocationManager.GPS_PROVIDER;
        } else {
            locationProvider = null;
        }
        // With neither provider enabled, locationProvider is null, so a toast is shown and null
        // returned.
        if (TextUtils.isEmpty(locationProvider)) {
            ToastUtil.showDefaultToast(context, "没有可用的位置提供器");
            return null;
        }
        // Returns null without a toast when neither fine nor coarse permission is granted; either
        // one is enough to continue.
        if (PackageManager.PERMISSION_GRANTED != ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) &&
                PackageManager.PERMISSION_GRANTED != ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            return null;
        }
        // No new fix is requested; the cached last position is returned, which can be null if the
        // provider has none yet.
        return locationManager.getLastKnownLocation(locationProvider); //获取最后已知位置
    }


    /**
     * 判断位置服务是否打开
     */
    public static boolean isLocationEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
        // True when either GPS or network location is enabled, whatever permissions the app holds.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

}
