/*
 * Stand-in for com.google.android.gms.maps.model.Marker of the Google Maps Android API: a marker that the stand-in
 * GoogleMap made from its MarkerOptions, with its id ("m0", "m1", ... in the order added), title and
 * snippet; showInfoWindow() opens its popup on that map (all in mapstub.MapPanel.Pin).
 */
package com.google.android.gms.maps.model;

import mapstub.MapPanel;

public final class Marker extends MapPanel.Pin {

    public Marker(String id, MarkerOptions options, Runnable infoWindowShower) {
        super(id, options, infoWindowShower);
    }
}
