// Stand-in for the Google Maps Android API (needs Google Play services, which the JVM host lacks):
// the callback MapFragment.getMapAsync hands its map to.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
