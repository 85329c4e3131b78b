/*
 * Reports analytics events through FlurryAgent. onCreate records an avatar-creation event tagged
 * with the way the avatar was created.
 */
package com.dratatra.admin;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class FlurryPeer {

	public static enum FLURRY_EVENTS {
		APP_FIRST_START,
		APP_START,
		CREATE_AVATAR,
		UPDATE_AVATAR,
		DELETE_AVATAR,
		LIST_AVATARS,
		SPEAK,
		GATHER,
		DISPLAY_AVATAR,
		TWITTER_LIST,
		FACEBOOK_LIST,
		CREATE_FACE,
		DELETE_FACE,
		VOICE_RECORD,
		HELP,
		CHAIN,
		FACE_CAPTURE_SUCCESS,
		FACE_CAPTURE_FAIL,
		LOCATION_QUERY,
		LOCATION_QUERY_SUCCESS,
		LOCATION_QUERY_FAIL
	}
	
	public static enum CREATE_TYPE {
		DEFAULT,
		FACEBOOK,
		TWITTER
	}
	
	public static enum PARAMS {
		TYPE
	}
	
	public static final String KEY = "YOUR_FLURRY_API_KEY"; 
	public FlurryPeer() {
		
	}
	
	/**
	 * Sends CREATE_AVATAR with one parameter keyed by the TYPE constant's name, so a Twitter
	 * creation sends {"TYPE": "TWITTER"}. A null ct throws NullPointerException at ct.name().
	 */
	public static void onCreate(CREATE_TYPE ct) {
		Map<String,String> params = new HashMap<String,String>();
		params.put(PARAMS.TYPE.name(), ct.name());
		FlurryAgent.onEvent(FLURRY_EVENTS.CREATE_AVATAR.name(), params);
	}
}
