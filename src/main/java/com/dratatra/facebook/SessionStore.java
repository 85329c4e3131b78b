/*
 * Keeps a Facebook access token and its expiry in a private SharedPreferences file, so a session
 * survives restarts. save writes both values, restore loads them into a Facebook object and
 * returns whether it is now valid, and clear erases the whole file.
 */
package com.dratatra.facebook;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.android.Facebook;

public class SessionStore {
	
	private static final String TOKEN = "facebook_access_token";
    private static final String EXPIRES = "facebook_expires_in";
    private static final String KEY = "facebook_session";

    public static boolean save(Facebook session, Context context) {
    	
    	
        SharedPreferences.Editor editor = context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit();
    	
        editor.putString(TOKEN, session.getAccessToken());
        
        editor.putLong(EXPIRES, session.getAccessExpires());
        
        // commit writes synchronously and returns whether the write succeeded.
        return editor.commit();
        
    }

    public static boolean restore(Facebook session, Context context) {
        
        SharedPreferences savedSession = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
        
        // With nothing saved, the token is null and the expiry 0.
        session.setAccessToken(savedSession.getString(TOKEN, null));
        
        session.setAccessExpires(savedSession.getLong(EXPIRES, 0));
        
        return session.isSessionValid();
    }

    public static void clear(Context context) {
        
        SharedPreferences.Editor editor = context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit();
        
        editor.clear();
        
        editor.commit();
    }
}
