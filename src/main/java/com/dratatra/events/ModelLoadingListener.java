/*
 * Callback that receives a name as each model loads.
 */
package com.dratatra.events;

public interface ModelLoadingListener {

	public void modelLoading(String name);
}
