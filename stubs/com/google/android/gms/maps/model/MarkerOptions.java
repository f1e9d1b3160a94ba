/*
 * Stand-in for com.google.android.gms.maps.model.MarkerOptions of the Google Maps Android API: the
 * title and snippet of a marker to add to the stand-in GoogleMap (which has no geography, so no
 * position).
 */
package com.google.android.gms.maps.model;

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
