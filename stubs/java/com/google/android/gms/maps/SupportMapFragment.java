/*
 * Stand-in for Google Maps' SupportMapFragment (play-services-maps is not served for the support library):
 * a support Fragment showing a plain view - a coloured panel listing the camera and the markers of its
 * GoogleMap.
 */
package com.google.android.gms.maps;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.MarkerOptions;

public class SupportMapFragment extends Fragment {

    private LinearLayout panel;
    private final GoogleMap map = new GoogleMap(new Runnable() {
        @Override
        public void run() {
            show();
        }
    });

    /** Answers on the main thread once the call has returned, as the map library does. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    /**
     * Unlike the Maps SDK's SupportMapFragment, which draws an interactive map with tiles and
     * gestures, this stub shows only text lines for the camera and each marker, rebuilt on every
     * change to its GoogleMap.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        panel = new LinearLayout(inflater.getContext());
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(Color.rgb(0xC8, 0xE6, 0xC9));
        panel.setPadding(16, 16, 16, 16);
        show();
        return panel;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        panel = null;
    }

    private void show() {
        if (panel == null) {
            return;
        }
        panel.removeAllViews();
        line("Map at " + map.camera.target + ", zoom " + map.camera.zoom
                + (map.myLocationEnabled ? ", my location on" : ""), 0);
        for (MarkerOptions m : map.markers) {
            line(m.getTitle() + " " + m.getPosition(), m.getIcon() != null ? m.getIcon().getResourceId() : 0);
        }
    }

    private void line(String text, int icon) {
        TextView view = new TextView(panel.getContext());
        view.setTextColor(Color.BLACK);
        view.setText(text);
        if (icon != 0) {
            Drawable d = ContextCompat.getDrawable(panel.getContext(), icon);
            d.setBounds(0, 0, 48, 48);
            view.setCompoundDrawables(d, null, null, null);
        }
        panel.addView(view);
    }
}
