/*
 * Stand-in for GoogleMap of the Google Maps Android API (com.google.android.gms.maps). Maps are not rebuilt: it is the plain
 * map panel of mapstub.MapPanel (markers as pins, a popup from the InfoWindowAdapter) over this
 * package's own Marker and MarkerOptions.
 */
package com.google.android.gms.maps;

import android.view.ViewGroup;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import mapstub.MapPanel;

public class GoogleMap extends MapPanel<Marker, MarkerOptions, GoogleMap.InfoWindowAdapter> {

    public interface InfoWindowAdapter extends MapPanel.Adapter<Marker> {
    }

    public GoogleMap(ViewGroup container) {
        super(container);
    }

    @Override
    protected Marker newMarker(String id, MarkerOptions options, Runnable infoWindowShower) {
        return new Marker(id, options, infoWindowShower);
    }
}
