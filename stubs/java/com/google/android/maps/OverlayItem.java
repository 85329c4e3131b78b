/*
 * Stand-in for Google Maps v1's OverlayItem: a point with a title and snippet, and optionally a
 * marker of its own.
 */
package com.google.android.maps;

import android.graphics.drawable.Drawable;

public class OverlayItem {
	private final GeoPoint point;
	private final String title;
	private final String snippet;
	/** Null means the overlay's default marker. */
	Drawable marker = null;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		this.point = point;
		this.title = title;
		this.snippet = snippet;
	}

	public GeoPoint getPoint() {
		return point;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	/** The marker is drawn as its bounds lie around the point, e.g. after boundCenterBottom. */
	public void setMarker(Drawable marker) {
		this.marker = marker;
	}
}
