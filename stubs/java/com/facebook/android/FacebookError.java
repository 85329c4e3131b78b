/*
 * Stand-in for the Facebook Android SDK's FacebookError: an error the Graph API answered with.
 */
package com.facebook.android;

public class FacebookError extends RuntimeException {
	public FacebookError(String message) {
		super(message);
	}
}
