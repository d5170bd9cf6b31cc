package com.jaltato.thinkwarecloud.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.jaltato.thinkwarecloud.DashcamApplication;

/**
 * The phone's own position, from the platform location providers (GPS and network). One request
 * runs at a time; a new request replaces the last, and requestRemoveUpdate ends it.
 */
public class LocationUtility {
    private static final String TAG = "LocationUtility";

    /** checkPlayServices: a location service is there. */
    private static final int LOCATION_SERVICE_AVAILABLE = 0;
    /** checkPlayServices: no location service on this phone. */
    private static final int LOCATION_SERVICE_UNAVAILABLE = 2;

    public interface IRequestLocationListener {
        void onLocationChanged(Location location);
    }

    private static LocationListener activeListener;

    private static LocationManager manager() {
        return (LocationManager) DashcamApplication.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /** Whether the phone's location setting is on (GPS or network positioning). */
    public static boolean isPlacementInfoOn() {
        LocationManager manager = manager();
        return manager != null && (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    /** Whether the phone can give positions at all: 0 when it can, 2 when it cannot. */
    public static int checkPlayServices() {
        LocationManager manager = manager();
        return manager != null && !manager.getAllProviders().isEmpty()
                ? LOCATION_SERVICE_AVAILABLE : LOCATION_SERVICE_UNAVAILABLE;
    }

    /**
     * Starts listening on the enabled providers; the listener gets the last known position at once
     * when there is one, then each new fix, on the main thread.
     */
    public static synchronized void requestUpdateLocation(final IRequestLocationListener listener) {
        requestRemoveUpdate();
        LocationManager manager = manager();
        if (manager == null) {
            return;
        }
        activeListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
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
        try {
            Location last = null;
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (!manager.isProviderEnabled(provider)) {
                    continue;
                }
                manager.requestLocationUpdates(provider, 1000L, 0f, activeListener, Looper.getMainLooper());
                Location known = manager.getLastKnownLocation(provider);
                if (known != null && (last == null || known.getTime() > last.getTime())) {
                    last = known;
                }
            }
            if (last != null) {
                listener.onLocationChanged(last);
            }
        } catch (SecurityException e) {
            Logger.w(TAG, "no location permission: " + e.getMessage());
        }
    }

    public static synchronized void requestRemoveUpdate() {
        if (activeListener != null) {
            LocationManager manager = manager();
            if (manager != null) {
                manager.removeUpdates(activeListener);
            }
            activeListener = null;
        }
    }
}
