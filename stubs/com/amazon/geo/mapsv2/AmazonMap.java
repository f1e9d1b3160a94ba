/*
 * Stand-in for AmazonMap of the Amazon Maps API v2 (com.amazon.geo.mapsv2). Maps are not rebuilt: it is the plain
 * map panel of mapstub.MapPanel (markers as pins, a popup from the InfoWindowAdapter) over this
 * package's own Marker and MarkerOptions.
 */
package com.amazon.geo.mapsv2;

import android.view.ViewGroup;

import com.amazon.geo.mapsv2.model.Marker;
import com.amazon.geo.mapsv2.model.MarkerOptions;

import mapstub.MapPanel;

public class AmazonMap extends MapPanel<Marker, MarkerOptions, AmazonMap.InfoWindowAdapter> {

    public interface InfoWindowAdapter extends MapPanel.Adapter<Marker> {
    }

    public AmazonMap(ViewGroup container) {
        super(container);
    }

    @Override
    protected Marker newMarker(String id, MarkerOptions options, Runnable infoWindowShower) {
        return new Marker(id, options, infoWindowShower);
    }
}
