/*
 * Callbacks through which startup checking reports progress and its results.
 */
package com.dratatra.async;

public interface StartupCheckHandler {

	public void postUpdate(String update);
	public void startupComplete();
	public void checkTTSAvailable();
	public void askForLocation();
}
