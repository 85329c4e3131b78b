/*
 * Offers three ways to start a note: a plain note through NoteEdit, a Facebook route to
 * FacebookFriends and a Twitter route to TwitterFollowers. Twitter state is a stored screen name.
 * It is restored in onCreate, saved by the dialog's search button and cleared by the Twitter
 * control button, and whether it is null decides if tapping Twitter opens the dialog or goes
 * straight to followers. Facebook state is held by FacebookPeer, and auth and logout results
 * arrive through SessionListener, which is registered with SessionEvents in onResume and removed
 * in onPause. The back key opens AugRealityActivity and finishes this screen.
 */
package com.dratatra.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.dratatra.Constants;
import com.dratatra.R;
import com.dratatra.admin.FlurryPeer;
import com.dratatra.db.NotesDbAdapter;
import com.dratatra.facebook.FacebookPeer;
import com.dratatra.facebook.SessionEvents;
import com.dratatra.twitter.TwitterSessionStore;

/**
 * This Activity displays a user interface for forming a new Note.
 * 
 * @see android.app.Activity
 */
public class CreateActivity extends Activity 
{
	
	/**
	 * Id passed to showDialog and dismissDialog and matched in onCreateDialog; any other id makes
	 * onCreateDialog return null.
	 */
	public static final int TWITTER_DIALOG = 1;
	
	/**
	 * Both control buttons act as logout buttons and are GONE whenever no matching session or
	 * screen name exists.
	 */
	private Button mTwitterControlButton;
	private Button mFBControlButton;
	
	private ImageButton mFBCreateButton;
	private ImageButton mTwitterCreateButton;
	
	/**
	 * Null means no Twitter name is known; every Twitter click handler branches on this field.
	 */
	private String twitterScreenName;
	/**
	 * Assigned when the dialog is built and read later by the dialog's search button.
	 */
	private EditText twitterScreenNameEntry;
	
	private FacebookPeer mFB;
	private Handler mHandler;
	
	/**
	 * Kept in one field so onPause removes the same object that onResume and onActivityResult
	 * added.
	 */
	private SessionListener mSessionListener = new SessionListener();
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create);
        
        mHandler = new Handler();
        mFB = new FacebookPeer(this);
        
        mFBControlButton = (Button)findViewById(R.id.facebook_control);
        mTwitterControlButton = (Button)findViewById(R.id.twitter_control);
        
        mFBCreateButton = (ImageButton)findViewById(R.id.facebook_create);
        mTwitterCreateButton = (ImageButton)findViewById(R.id.twitter_create);
        
        Button cameraCreateButton = (Button)findViewById(R.id.camera_create);
        
        // A restored name makes the Twitter logout button visible at once.
        twitterScreenName = TwitterSessionStore.restore(this);
        if (twitterScreenName != null)
        {
        	mTwitterControlButton.setVisibility(View.VISIBLE);
        }
        else
        {
        	mTwitterControlButton.setVisibility(View.GONE);
        }
        
        // Native note
        cameraCreateButton.setOnClickListener(new View.OnClickListener() 
        {
        	          
            public void onClick(View v) 
            {
            	Intent i = new Intent(CreateActivity.this, NoteEdit.class);
            	i.putExtra(Constants.IntentKey.State.name(), 0);
            	startActivity(i);
            }
        });
        
        mTwitterControlButton.setOnClickListener(new View.OnClickListener() 
        {
			public void onClick(View v) 
			{
				// Clears the stored name and the field together, so the next Twitter create tap
				// shows the name dialog again.
				TwitterSessionStore.clear(CreateActivity.this);
				twitterScreenName = null;
				mTwitterControlButton.setVisibility(View.GONE);
			}
		});
        
        mFBControlButton.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
                // One button toggles: it logs out when a session exists and logs in otherwise.
                if (mFB.isSession())
                {
                	mFB.logout(mHandler);
                }
                else
                {
                	mFB.login();
                }
            }
        });
        
        mFBCreateButton.setOnClickListener(new View.OnClickListener()
        {
        	public void onClick(View v)
        	{
        		if (mFB.isSession())
        		{
        			Intent i = new Intent(CreateActivity.this, FacebookFriends.class);
        			startActivity(i);
        		}
        		else
        		{
        			// Without a session this only starts login; onAuthSucceed then opens
        			// FacebookFriends, so the user reaches the same screen either way.
        			mFB.login();
        		}
        	}
        });
        
        mTwitterCreateButton.setOnClickListener(new View.OnClickListener()
        {
        	public void onClick(View v)
        	{
        		if (twitterScreenName == null)
        		{
        			// show the dialog to enter the user's name
        			showDialog(TWITTER_DIALOG);
        		}
        		else
        		{
        			Intent i = new Intent(CreateActivity.this, TwitterFollowers.class);
        			i.putExtra("twitter_screenname", twitterScreenName);
        			startActivity(i);
        		}
        	}
        });
        
        // Sets the initial label and visibility; SessionListener updates both later as auth and
        // logout events arrive.
        if (mFB.isSession())
        {
        	mFBControlButton.setText(R.string.facebook_logout);
        	mFBControlButton.setVisibility(View.VISIBLE);
        }
        else
        {
        	mFBControlButton.setText(R.string.facebook_login);
        	mFBControlButton.setVisibility(View.GONE);
        }   
    }
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
    	super.onActivityResult(requestCode, resultCode, data);
    	
    	// Android delivers the result before onResume, while onPause has removed the listener, so
    	// it is added here first so that authorizeCallback's outcome reaches onAuthSucceed or
    	// onAuthFail.
    	SessionEvents.addAuthListener(mSessionListener);
        mFB.getFacebook().authorizeCallback(requestCode, resultCode, data);
    }
	
	@Override
    protected void onPause()
    {
    	super.onPause();
    	// Both listener kinds are removed here and added back in onResume, keeping the
    	// registrations paired.
    	SessionEvents.removeAuthListener(mSessionListener);
    	SessionEvents.removeLogoutListener(mSessionListener);
    }
    
    @Override
    protected void onResume() 
    {
        super.onResume();
        SessionEvents.addAuthListener(mSessionListener);
        SessionEvents.addLogoutListener(mSessionListener);
    }
    
    @Override
    public void onStart() 
    {
        super.onStart();
        // The analytics session opened here is closed in onStop.
        FlurryAgent.onStartSession(this, FlurryPeer.KEY);
    }

    @Override
    protected void onStop() 
    {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
    
	@Override
	protected Dialog onCreateDialog(int id) 
	{
	    AlertDialog twitterDialog;
	    switch(id) 
	    {
	    case TWITTER_DIALOG:
	    	LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
		    // The activity builds a managed dialog only once per id and reuses it, so the entry
		    // field and its listener are set up on the first showDialog call.
		    View layout = inflater.inflate(R.layout.twitter_auth, (ViewGroup)findViewById(R.id.layout_root));
		    
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	       	
	       	// set the instance fields
	       	twitterScreenNameEntry = (EditText)layout.findViewById(R.id.twitter_screen_name);
	       	Button search = (Button)layout.findViewById(R.id.twitter_search);
	       	
	       	search.setOnClickListener(new View.OnClickListener() 
	       	{			
	       		public void onClick(View v) 
	       		{
	       			String screenName = twitterScreenNameEntry.getText().toString();
	       			// An empty name does nothing and leaves the dialog open for another try.
	       			if (screenName != null && !"".equals(screenName))
	       			{
	       				twitterScreenName = screenName;
	       				
	       				// save the screen name to the data store
	       				TwitterSessionStore.save(twitterScreenName, CreateActivity.this);
	       				
	       				// create a new intent to the twitter followers activity
	       				Intent i = new Intent(CreateActivity.this, TwitterFollowers.class);
	       				
	       				//cull the twitter follows entries from the twitter follow table
	       				NotesDbAdapter db = GlobalStore.getInstance().getNotesDb();
	       				// Every Twitter follow row is deleted whenever a new name is saved, so no
	       				// rows from an earlier name remain when TwitterFollowers starts.
	       				db.deleteAllTwitterFollows();
	       				
	       				// push the screen name into the data to pass to the activity
	       				i.putExtra("twitter_screenname", twitterScreenName);
	       				// show the logout button for the user
	       				mTwitterControlButton.setVisibility(View.VISIBLE);
	       				// dismiss the dialog
	       				dismissDialog(TWITTER_DIALOG);
	       				
	       				// The dialog is dismissed before the new activity starts, so it is closed
	       				// when the user returns.
	       				startActivity(i);
	       			}
	       		}		
	       	});
	            
	       	builder.setView(layout);
	       	builder.setTitle(R.string.twitter_auth_title);
	       	// Cancel only closes the dialog; the name stays null, so the next Twitter tap shows
	       	// the dialog again.
	       	builder.setNegativeButton(R.string.cancel, 
	    		   	new DialogInterface.OnClickListener() 
	       	{
	   			public void onClick(DialogInterface dialog, int whichButton) 
	   			{
	   				/* User clicked cancel */
	   			}
	   		});
	       	twitterDialog = builder.create();
	        break;
	    default:
	    	twitterDialog = null;
	        break;
	    }
	    
	    return twitterDialog;
	}
	
	private void createNote() 
	{
		// Builds the same intent as the camera button, with 0 under the State key.
		Intent i = new Intent(this, NoteEdit.class);
		i.putExtra(Constants.IntentKey.State.name(), 0);
        startActivity(i);
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
		boolean handled;
		
		// Back sets RESULT_OK, opens AugRealityActivity and finishes this activity, returning true
		// so the default back handling does not also run; every other key goes to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			setResult(RESULT_OK);
			Intent i = new Intent(this, AugRealityActivity.class);
			startActivity(i);
			finish();
			
			handled = true;
		}
		else
		{
			handled = super.onKeyDown(keyCode, event);
		}
		
		return handled;
    }
	
	/**
	 * Receives Facebook auth and logout events from SessionEvents and keeps the Facebook control
	 * button in step with them.
	 */
	private class SessionListener implements SessionEvents.AuthListener, SessionEvents.LogoutListener 
	{
		public void onAuthSucceed() 
		{
			// After a successful login the button turns into a visible logout button and the
			// friends screen opens.
			mFBControlButton.setText(R.string.facebook_logout);
			mFBControlButton.setVisibility(View.VISIBLE);
			Intent i = new Intent(CreateActivity.this, FacebookFriends.class);
			startActivity(i);
		}

		public void onAuthFail(String error) 
		{
			Log.i("Facebook", "auth failed");
		}

		public void onLogoutBegin() 
		{
			
		}
		
		public void onLogoutFinish() 
		{
			// After logout the button reverts to a login label and hides, matching the state
			// onCreate sets when no session exists.
			mFBControlButton.setText(R.string.facebook_login);
			mFBControlButton.setVisibility(View.GONE);
		}

		public void onLogoutFail() 
		{
			Toast tmsg = Toast.makeText(CreateActivity.this, R.string.facebook_logout_fail, Toast.LENGTH_SHORT);
	        // Centres the toast, shifting it by half of its current x and y offsets.
	        tmsg.setGravity(Gravity.CENTER, tmsg.getXOffset() / 2, tmsg.getYOffset() / 2);
	        tmsg.show();
		}
	}
}
