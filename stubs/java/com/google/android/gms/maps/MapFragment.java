// Stand-in for the Google Maps Android API's MapFragment (a platform fragment; the real one needs
// Google Play services). Its view draws the markers as dots around the camera target, in a scale
// set by the zoom, and getMapAsync hands the map over on the main thread.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

public class MapFragment extends android.app.Fragment {
    private MapCanvas mapView;
    private final GoogleMap map = new GoogleMap(new Runnable() {
        @Override
        public void run() {
            if (mapView != null) {
                mapView.invalidate();
            }
        }
    });

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mapView = new MapCanvas(inflater.getContext());
        return mapView;
    }

    @Override
    public void onDestroyView() {
        mapView = null;
        super.onDestroyView();
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    private class MapCanvas extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        MapCanvas(Context context) {
            super(context);
            setBackgroundColor(Color.rgb(0xE8, 0xF0, 0xD8));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            LatLng center = map.getCameraTarget();
            // degrees across the view's width at this zoom (360 at zoom 0, halved per level)
            double span = 360.0 / Math.pow(2, map.getZoom());
            float scale = (float) (getWidth() / span);
            paint.setColor(Color.rgb(0xD0, 0x30, 0x30));
            for (Marker marker : map.getMarkers()) {
                LatLng p = marker.getPosition();
                if (p == null) {
                    continue;
                }
                float x = getWidth() / 2f + (float) (p.longitude - center.longitude) * scale;
                float y = getHeight() / 2f - (float) (p.latitude - center.latitude) * scale;
                canvas.drawCircle(x, y, 12f, paint);
            }
        }
    }
}
