/**
 * Stand-in for the Baidu location SDK's client, built on Android's own location service (small working replacement,
 * not the vendor's code). start() takes the newest last known location of the GPS (when openGps) and network
 * providers, or else waits for one update, and reports it once to the registered listeners on the main thread. The
 * address comes from android.location.Geocoder (looked up on a background thread) when it is present and finds one;
 * otherwise the coordinates are the address text.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationClient {

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<BDAbstractLocationListener> listeners = new CopyOnWriteArrayList<>();
    private LocationClientOption option = new LocationClientOption();
    private LocationListener pendingUpdate;
    private volatile boolean started;

    public LocationClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unRegisterLocationListener(BDAbstractLocationListener listener) {
        listeners.remove(listener);
    }

    public void start() {
        stop();
        started = true;
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return;
        }
        String[] providers = option.openGps
                ? new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}
                : new String[]{LocationManager.NETWORK_PROVIDER};
        Location best = null;
        for (String provider : providers) {
            try {
                Location last = manager.getLastKnownLocation(provider);
                if (last != null && (best == null || last.getTime() > best.getTime())) {
                    best = last;
                }
            } catch (RuntimeException ignored) {
                // No such provider or no permission.
            }
        }
        if (best != null) {
            report(best);
            return;
        }
        // When no provider is enabled, or the location service is missing, listeners hear nothing
        // at all; the Baidu SDK instead delivers a BDLocation whose type code marks the failure.
        for (String provider : providers) {
            try {
                if (manager.isProviderEnabled(provider)) {
                    requestOneUpdate(manager, provider);
                    return;
                }
            } catch (RuntimeException ignored) {
                // Try the next provider.
            }
        }
    }

    public void stop() {
        started = false;
        if (pendingUpdate != null) {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            try {
                manager.removeUpdates(pendingUpdate);
            } catch (RuntimeException ignored) {
                // Already gone.
            }
            pendingUpdate = null;
        }
    }

    private void requestOneUpdate(LocationManager manager, String provider) {
        pendingUpdate = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                manager.removeUpdates(this);
                pendingUpdate = null;
                report(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        manager.requestLocationUpdates(provider, 0, 0, pendingUpdate, Looper.getMainLooper());
    }

    private void report(Location location) {
        new Thread(() -> {
            BDLocation result = toBDLocation(location);
            mainHandler.post(() -> {
                if (!started) {
                    return;
                }
                for (BDAbstractLocationListener listener : listeners) {
                    listener.onReceiveLocation(result);
                }
            });
        }, "LocationClient").start();
    }

    private BDLocation toBDLocation(Location location) {
        // Android's own coordinates are passed on as they are, with no conversion to the GCJ-02 or
        // BD-09 coordinate systems that the Baidu SDK can report.
        double lat = location.getLatitude();
        double lng = location.getLongitude();
        if (!option.needAddress) {
            return new BDLocation(lat, lng, null, null, null);
        }
        if (Geocoder.isPresent()) {
            try {
                List<Address> found = new Geocoder(context, Locale.getDefault()).getFromLocation(lat, lng, 1);
                if (found != null && !found.isEmpty()) {
                    Address address = found.get(0);
                    String text = address.getAddressLine(0);
                    if (text == null) {
                        text = coordinates(lat, lng);
                    }
                    String street = address.getThoroughfare() != null ? address.getThoroughfare() : text;
                    return new BDLocation(lat, lng, text, street, address.getSubThoroughfare());
                }
            } catch (Exception ignored) {
                // No address service: fall back to the coordinates.
            }
        }
        String text = coordinates(lat, lng);
        return new BDLocation(lat, lng, text, text, null);
    }

    private static String coordinates(double lat, double lng) {
        return String.format(Locale.US, "%.6f, %.6f", lat, lng);
    }
}
