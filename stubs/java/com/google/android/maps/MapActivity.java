/*
 * Stand-in for Google Maps v1's MapActivity: the Activity a MapView lives in.
 */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

	/** Whether the map shows a route; asked for by the map service's terms. */
	protected abstract boolean isRouteDisplayed();
}
