/*
 * Receives each location the location peer sets, via listener notification.
 */
package com.dratatra.geo;

import android.location.Location;

public interface MyLocationListener {
	public void locationUpdate(Location location);
}
