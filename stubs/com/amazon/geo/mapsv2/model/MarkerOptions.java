/*
 * Stand-in for com.amazon.geo.mapsv2.model.MarkerOptions of the Amazon Maps API v2: the title and snippet of
 * a marker to add to the stand-in AmazonMap (which has no geography, so no position); the builder is
 * mapstub.MapPanel.PinOptions.
 */
package com.amazon.geo.mapsv2.model;

import mapstub.MapPanel;

public final class MarkerOptions extends MapPanel.PinOptions<MarkerOptions> {
}
