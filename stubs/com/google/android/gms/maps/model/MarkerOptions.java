/*
 * Stand-in for com.google.android.gms.maps.model.MarkerOptions of the Google Maps Android API: the title and snippet of
 * a marker to add to the stand-in GoogleMap (which has no geography, so no position); the builder is
 * mapstub.MapPanel.PinOptions.
 */
package com.google.android.gms.maps.model;

import mapstub.MapPanel;

public final class MarkerOptions extends MapPanel.PinOptions<MarkerOptions> {
}
