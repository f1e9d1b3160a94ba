/*
 * Stand-in for com.amazon.geo.mapsv2.model.MarkerOptions of the Amazon Maps API v2: the
 * title and snippet of a marker to add to the stand-in AmazonMap (which has no geography, so no
 * position).
 */
package com.amazon.geo.mapsv2.model;

public final class MarkerOptions {

    private String title;
    private String snippet;

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }
}
