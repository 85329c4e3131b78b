/*
 * Stand-in for Google Maps v1's Overlay: something drawn over the map that may take its touches.
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.view.MotionEvent;

public abstract class Overlay {

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/** Returns true when the touch was taken, so overlays below do not see it. */
	public boolean onTouchEvent(MotionEvent e, MapView mapView) {
		return false;
	}
}
