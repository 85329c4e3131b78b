/*
 * Holds one item's label, bearing, distance, pitch, screen position and flags; DrawView reads
 * these package-private fields directly.
 */
package com.dratatra.view;

public class GeoItemViewBean {
	String text;
	double bearing;
	double distence;
	double pitch;
	float screenX;
	float screenY;
	float screenZ;
	boolean selected;
	boolean following;

	/**
	 * Leaves text null, pitch at 0 and the screen coordinates at 0.
	 */
	public GeoItemViewBean(double bearing, double dist) {
		this.bearing = bearing;
		distence = dist;
		pitch = 0;
	}

	public GeoItemViewBean(String text, double bearing, double dist,
			double pitch, float screenX, float screenY, float screenZ,
			boolean selected, boolean following) {
		super();
		this.text = text;
		this.bearing = bearing;
		distence = dist;
		this.pitch = pitch;
		this.screenX = screenX;
		this.screenY = screenY;
		this.screenZ = screenZ;
		this.selected = selected;
		this.following = following;
	}

}
