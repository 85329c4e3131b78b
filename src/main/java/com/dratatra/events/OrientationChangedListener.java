/*
 * Callback that receives a new orientation as an int value.
 */
package com.dratatra.events;

public interface OrientationChangedListener {

	public void orientation(int orien);
}
