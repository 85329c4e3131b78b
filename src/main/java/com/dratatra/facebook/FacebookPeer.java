/*
 * Wraps the Facebook SDK client for one Activity and routes login and logout results to
 * SessionEvents. The constructor builds the client and reloads any token saved by SessionStore, so
 * isSession can report a valid session before login is called. login opens the authorization
 * dialog, and LoginDialogListener saves the token before it signals success. logout signals its
 * start, runs the SDK logout in the background, and LogoutRequestListener clears the stored token
 * and posts finish or failure through the caller's Handler.
 */
package com.dratatra.facebook;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class FacebookPeer {
    public static final String APP_ID = "YOUR_FACEBOOK_APP_ID";
    
    private Facebook mFacebook;
    private AsyncFacebookRunner mAsyncRunner;
    
    private Activity activity;
    
    public Facebook getFacebook() {
		return mFacebook;
	}

    // select which permissions we want to ask the user to grant
    private static final String[] PERMISSIONS = 
        new String[] {"read_stream"};
    
    /**
     * The restore call must run before isSession is used, or a token saved on an earlier run would
     * be ignored. The boolean that restore returns is not used here.
     */
    public FacebookPeer(Activity context)
    {
    	this.activity = context;
    	
    	mFacebook = new Facebook(APP_ID);
        mAsyncRunner = new AsyncFacebookRunner(mFacebook);
        
        SessionStore.restore(mFacebook, context);

    }
    
    public void login()
    {
    	// The call returns at once. The outcome arrives later through one of the
    	// LoginDialogListener callbacks.
    	mFacebook.authorize(activity, PERMISSIONS,
				            new LoginDialogListener());
    }
    
    public boolean isSession()
    {
    	return mFacebook.isSessionValid();
    }
    
    public void logout(Handler mHandler)
    {
    	// Begin process to logout of session
    	SessionEvents.onLogoutBegin();
    	// The logout runs on a new AsyncFacebookRunner built from the same client. The outcome
    	// arrives through LogoutRequestListener.
    	AsyncFacebookRunner asyncRunner = new AsyncFacebookRunner(mFacebook);
    	asyncRunner.logout(activity, new LogoutRequestListener(mHandler));
    }
    
    private final class LoginDialogListener implements Facebook.DialogListener {
        public void onComplete(Bundle values) {
            // The token is saved before listeners are told of success, so anything that reads
            // SessionStore or isSession on that event sees the new session.
            SessionStore.save(mFacebook, activity);
            SessionEvents.onLoginSuccess();
        }
        
        public void onFacebookError(FacebookError error) {
            SessionEvents.onLoginError(error.getMessage());
        }
        
        public void onError(DialogError error) {
            SessionEvents.onLoginError(error.getMessage());
        }

        public void onCancel() {
            // A cancel is reported as a login error with a fixed message. It has no separate
            // event.
            SessionEvents.onLoginError("Action Canceled");
        }
    }
    
    private class LogoutRequestListener extends BaseRequestListener {
        Handler handler;
    	
    	public LogoutRequestListener(Handler mHandler)
    	{
    		// The handler must not be null, because every callback posts through it.
    		handler = mHandler;
    	}
    	
        public void onComplete(String response) {
            // callback should be run in the original thread, 
            // not the background thread
            SessionStore.clear(activity);
            handler.post(new Runnable() {
                public void run() {
                    SessionEvents.onLogoutFinish();
                }
            });
        }

		/**
		 * Every failure callback posts onLogoutFail to the handler's thread and leaves the stored
		 * session in place.
		 */
		@Override
		public void onFacebookError(FacebookError e) {
			  handler.post(new Runnable() {
	                public void run() {
	                    SessionEvents.onLogoutFail();
	                }
	            });
		}

		@Override
		public void onFileNotFoundException(FileNotFoundException e) {
			  handler.post(new Runnable() {
	                public void run() {
	                    SessionEvents.onLogoutFail();
	                }
	            });
		}

		@Override
		public void onIOException(IOException e) {
			  handler.post(new Runnable() {
	                public void run() {
	                    SessionEvents.onLogoutFail();
	                }
	            });
		}

		@Override
		public void onMalformedURLException(MalformedURLException e) {
			  handler.post(new Runnable() {
	                public void run() {
	                    SessionEvents.onLogoutFail();
	                }
	            });
		}
    }
}
