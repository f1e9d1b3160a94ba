/*
 * Stand-in for GoogleMap of the Google Maps Android API (com.google.android.gms.maps). Maps are not
 * rebuilt: there are no tiles, camera or geography. The map is a plain panel put into the
 * ViewGroup it is given; each added marker shows there as a pin with its title, and tapping a pin,
 * or Marker.showInfoWindow(), opens that marker's popup, asked of the InfoWindowAdapter as the real
 * map asks: getInfoWindow first and, when that is null, getInfoContents inside a plain window
 * frame; with no adapter or no view from it, the marker's title and snippet.
 */
package com.google.android.gms.maps;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class GoogleMap {

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final FrameLayout panel;
    private final LinearLayout pins;
    private final FrameLayout window;
    private InfoWindowAdapter infoWindowAdapter;
    private int markerCount = 0;

    public GoogleMap(ViewGroup container) {
        panel = new FrameLayout(container.getContext());
        panel.setBackgroundColor(Color.rgb(0xDD, 0xE8, 0xD5));
        pins = new LinearLayout(container.getContext());
        pins.setOrientation(LinearLayout.VERTICAL);
        panel.addView(pins, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        window = new FrameLayout(container.getContext());
        window.setVisibility(View.GONE);
        panel.addView(window, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.TOP));
        // A tap on the bare map closes the popup.
        panel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                window.removeAllViews();
                window.setVisibility(View.GONE);
            }
        });
        container.addView(panel, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public Marker addMarker(MarkerOptions options) {
        final Marker[] added = new Marker[1];
        added[0] = new Marker("m" + markerCount++, options, new Runnable() {
            @Override
            public void run() {
                showInfoWindow(added[0]);
            }
        });
        TextView pin = new TextView(panel.getContext());
        pin.setText("\u25CF " + (options.getTitle() == null ? "" : options.getTitle()));
        pin.setTextColor(Color.rgb(0xC6, 0x28, 0x28));
        pin.setTextSize(16);
        pin.setPadding(16, 16, 16, 16);
        pin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInfoWindow(added[0]);
            }
        });
        pins.addView(pin);
        return added[0];
    }

    private void showInfoWindow(Marker marker) {
        View view = infoWindowAdapter == null ? null : infoWindowAdapter.getInfoWindow(marker);
        if (view == null) {
            View contents = infoWindowAdapter == null ? null : infoWindowAdapter.getInfoContents(marker);
            if (contents == null) {
                TextView text = new TextView(panel.getContext());
                text.setTextColor(Color.BLACK);
                text.setText(marker.getSnippet() == null ? marker.getTitle()
                        : marker.getTitle() + "\n" + marker.getSnippet());
                contents = text;
            }
            FrameLayout frame = new FrameLayout(panel.getContext());
            frame.setBackgroundColor(Color.WHITE);
            frame.setPadding(12, 12, 12, 12);
            detach(contents);
            frame.addView(contents);
            view = frame;
        }
        detach(view);
        window.removeAllViews();
        window.addView(view);
        window.setVisibility(View.VISIBLE);
    }

    /** Adapters hand back one view again and again: it leaves its last frame first. */
    private static void detach(View view) {
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
