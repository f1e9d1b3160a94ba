/*
 * Stand-in for com.amazon.geo.mapsv2.model.Marker of the Amazon Maps API v2: a marker that the stand-in
 * AmazonMap made from its MarkerOptions, with its id ("m0", "m1", ... in the order added), title and
 * snippet; showInfoWindow() opens its popup on that map (all in mapstub.MapPanel.Pin).
 */
package com.amazon.geo.mapsv2.model;

import mapstub.MapPanel;

public final class Marker extends MapPanel.Pin {

    public Marker(String id, MarkerOptions options, Runnable infoWindowShower) {
        super(id, options, infoWindowShower);
    }
}
