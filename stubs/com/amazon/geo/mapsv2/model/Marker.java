/*
 * Stand-in for com.amazon.geo.mapsv2.model.Marker of the Amazon Maps API v2: a marker
 * that the stand-in AmazonMap made from its MarkerOptions, with its id ("m0", "m1", ... in the
 * order added), title and snippet; showInfoWindow() opens its popup on that map.
 */
package com.amazon.geo.mapsv2.model;

public final class Marker {

    private final String id;
    private final String title;
    private final String snippet;
    private final Runnable infoWindowShower;

    public Marker(String id, MarkerOptions options, Runnable infoWindowShower) {
        this.id = id;
        this.title = options.getTitle();
        this.snippet = options.getSnippet();
        this.infoWindowShower = infoWindowShower;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void showInfoWindow() {
        infoWindowShower.run();
    }
}
