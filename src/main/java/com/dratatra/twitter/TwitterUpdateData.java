/*
 * Passes a note row id to the superclass and keeps the screen name alongside it.
 */
package com.dratatra.twitter;

import com.dratatra.external.ExternalUpdateData;

public class TwitterUpdateData extends ExternalUpdateData {



	private String screenName;
	
	public TwitterUpdateData(long rowId, String screenName) {
		super(rowId);
		this.screenName = screenName;
	}

	public String getScreenName() {
		return screenName;
	}

}
