/*
 * Shows one stored note, picked by the "_id" extra of the launching intent: its title, body,
 * timestamp, distance, face thumbnail and avatar, and whether it came from Twitter, Facebook or
 * the camera. populateFields reads the note and its related rows from the shared notes database
 * and fills the views and the fields that the button listeners later read, so it runs in onCreate
 * and again in every onResume to pick up edits. The buttons open a map, edit the note, delete it
 * after confirmation, toggle a follow row, or refresh the comment from Twitter or Facebook in a
 * background task. Leaving by back or delete goes through startNextIntent, which triggers a
 * geo-item recalculation when stateChanged is set and then routes by prevState.
 */
package com.dratatra.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.Facebook;
import com.flurry.android.FlurryAgent;
import com.dratatra.Constants;
import com.dratatra.R;
import com.dratatra.admin.FlurryPeer;
import com.dratatra.db.NotesDbAdapter;
import com.dratatra.facebook.FacebookPeer;
import com.dratatra.facebook.FacebookUpdate;
import com.dratatra.facebook.SessionEvents;
import com.dratatra.facebook.SessionStore;
import com.dratatra.twitter.TwitterUpdate;
import com.dratatra.utils.GeoUtils;
import com.dratatra.view.adapter.AvatarImageAdapter;
import com.dratatra.view.gl.GeoDrawable;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DisplayAction extends Activity {

	/**
	 * Pattern "0" prints no decimals and rounds, so 2.6 km shows as "3".
	 */
	private DecimalFormat df;

	private NotesDbAdapter mDbHelper;
  private TextView title;
  private TextView comment;
  private TextView distence;
  private TextView updateTime;

  /**
   * Type column of the loaded note; compared with Constants.GLObjects.FACE to decide whether face
   * and avatar ids are read.
   */
  private int noteType;

  /**
   * Row id of the displayed note; while it is null, populateFields does nothing and the update
   * button ignores clicks.
   */
  private Long mRowId = null;
  private Long faceid = null;
  private String chosenAvatar = null;
  /**
   * After populateFields at most one of these two names is non-null, and the update button picks
   * its service by testing Twitter first.
   */
  private String twitterScreenName = null;
  private String facebookName = null;

  /**
   * Created only when the note has a Facebook row; the update listener reaches it only through the
   * facebookName branch, which is set in that same place.
   */
  private FacebookPeer mFB;
  private SessionListener mSessionListener = null;

  private TextView external;
  private Button updateButton;
  Button chainButton;

  private double lat;
	private double lng;

	/**
	 * Mirrors whether a follow row exists for this note; read from the database on each load and
	 * flipped by the chain button.
	 */
	private boolean chained;
	private long facebookId;
	private String fullImagePath;

	ImageView iv;

	private DateFormat iso8601Format;

  /**
   * Set whenever this screen changes stored data (delete, chain toggle, successful comment
   * update); startNextIntent then rebuilds the geo items.
   */
  boolean stateChanged = false;
  /**
   * Screen to return to, taken from the intent's State extra; 0 when that extra is absent, which
   * falls to the default branch in startNextIntent.
   */
  private int prevState;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      paused = false;

  		mDbHelper = GlobalStore.getInstance().getNotesDb();
      setContentView(R.layout.display);

      df = new DecimalFormat("0");
  		// Matches the text in the note's "cdate" column, year-month-day then
  		// hours:minutes:seconds, parsed in the device's default zone.
  		iso8601Format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

  		// Must run before populateFields so that mRowId and prevState are already set.
  		getIntentData(getIntent());

      title = (TextView) findViewById(R.id.title);
      comment = (TextView) findViewById(R.id.comment);
      distence = (TextView) findViewById(R.id.distence);
      updateTime = (TextView) findViewById(R.id.update_time);
      external = (TextView) findViewById(R.id.external);
      iv = (ImageView) findViewById(R.id.faceImage);

      Button editButton = (Button) findViewById(R.id.edit);
      Button deleteButton = (Button) findViewById(R.id.delete);
      chainButton = (Button) findViewById(R.id.chain);
      Button mapButton = (Button) findViewById(R.id.view_map);
      updateButton = (Button) findViewById(R.id.update_external);

      mapButton.setOnClickListener(new View.OnClickListener() {
  			@Override
  			public void onClick(View v) {
          // Uses the coordinates that populateFields stored in the fields, so the map shows the
          // last loaded note.
          String uri = "http://maps.google.com/maps?f=q&q=(" + lat + "," + lng + ")";
          Intent i = new Intent(android.content.Intent.ACTION_VIEW,
                Uri.parse(uri));
          startActivity(i);
  			}
      });

      updateButton.setOnClickListener(new View.OnClickListener() {
  			@Override
  			public void onClick(View v) {
          // Twitter wins when both could apply; for Facebook with no session the login starts, and
          // SessionListener.onAuthSucceed launches the update once authorization succeeds.
          if (mRowId != null) {
            if (twitterScreenName != null) {
              new UpdateTwitterTask(DisplayAction.this, mRowId, twitterScreenName).execute();
            } else if (facebookName != null) {
              if (mFB.isSession()) {
                new UpdateFacebookTask(DisplayAction.this, mRowId, facebookId).execute();
              } else {
                mFB.login();
              }
            }
          }
  			}
      });

      editButton.setOnClickListener(new View.OnClickListener() {
  			@Override
  			public void onClick(View v) {
          Intent i = new Intent(DisplayAction.this, NoteEdit.class);
          // Passing the row id makes the editor open this note; on return, onResume reloads it.
          i.putExtra("_id", mRowId);
          // update to edit state
          i.putExtra(Constants.IntentKey.State.name(), Constants.State.DISPLAY_NOTE);
          startActivity(i);
  			}
  		});


      iv.setOnClickListener(new View.OnClickListener() {
  			@Override
  			public void onClick(View v) {
  				Intent i = new Intent(android.content.Intent.ACTION_VIEW);
          // fullImagePath is set only when a face row is found for the note.
          i.setDataAndType(Uri.parse("file://" + fullImagePath), "image/*");
          startActivity(i);
  			}
      });

      deleteButton.setOnClickListener(new View.OnClickListener() {
  			@Override
  			public void onClick(View v) {
          showDialog(DEL_NOTE_DIALOG);
  			}
      });

      chainButton.setOnClickListener(new View.OnClickListener() {
  			@Override
  			public void onClick(View v) {
          // Any toggle counts as a change, so the geo items are recalculated on exit.
          stateChanged = true;
          if (chained) {
        	  mDbHelper.deleteFollow(mRowId);
       		  chainButton.setText(R.string.chain);
       		  chained = false;
          } else {
        	  // The new follow row gets 5.0 and the current yaw from GeoDrawable.
        	  mDbHelper.createFollow(mRowId, 5.0, GeoDrawable.getLastYaw());
       		  chainButton.setText(R.string.unchain);
       		  chained = true;
          }
  			}
      });

      populateFields();
  }

  /**
   * Ids passed to showDialog and dismissDialog; onCreateDialog builds the matching dialog.
   */
  public static final int DEL_NOTE_DIALOG = 1;
  public static final int UPDATE_TWITTER_DIALOG = 2;
  public static final int UPDATE_FACEBOOK_DIALOG = 3;

  @Override
  protected Dialog onCreateDialog(int id) {
      AlertDialog ad;
      // The progress dialogs can't be cancelled, so they stay up until the task's onPostExecute
      // dismisses them; an unknown id returns null.
      switch(id) {
      case DEL_NOTE_DIALOG:
    		ad = new AlertDialog.Builder(DisplayAction.this)
          .setTitle(R.string.delete_avatar)
          .setMessage(R.string.delete_avatar_warning)
          .setPositiveButton(R.string.delete,
              new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int whichButton) {
                    // On success the screen leaves through startNextIntent; on failure a toast
                    // shows and the note stays displayed.
                    boolean success = mDbHelper.deleteNote(mRowId);
                    if (success) {
                      stateChanged = true;
                      startNextIntent();
                    } else {
                			Toast msg = Toast.makeText(DisplayAction.this, R.string.delete_avatar_failure, Toast.LENGTH_SHORT);
                	  	// Halves the toast's default offsets before centring it.
                	  	msg.setGravity(Gravity.CENTER, msg.getXOffset() / 2, msg.getYOffset() / 2);
                	  	msg.show();
                    }
                  }
              }
          )
          .setNegativeButton(R.string.cancel,
              new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int whichButton) {
                  }
              }
          )
          .create();
    		break;

        case UPDATE_TWITTER_DIALOG:
          ProgressDialog dialogc = new ProgressDialog(this);
          dialogc.setMessage(getString(R.string.twitter_update_comment));
          dialogc.setCancelable(false);
          ad = dialogc;
          break;

        case UPDATE_FACEBOOK_DIALOG:
          ProgressDialog dialogf = new ProgressDialog(this);
          dialogf.setMessage(getString(R.string.facebook_update_comment));
          dialogf.setCancelable(false);
          ad = dialogf;
          break;

        default:
          ad = null;
      }
      return ad;
  }


  @Override
  public void onNewIntent(Intent intent) {
      // Only mRowId and prevState change here; the views catch up when onResume calls
      // populateFields.
      getIntentData(intent);
  }

  private void getIntentData(Intent i) {
      Bundle extras = i.getExtras();
      if(extras != null) {
          // A missing State key resets prevState to 0 rather than keeping the earlier value, while
          // a missing "_id" keeps the previous row id.
          if (extras.containsKey(Constants.IntentKey.State.name())) {
              prevState = extras.getInt(Constants.IntentKey.State.name());
          } else {
          	prevState = 0;
          }
          if (extras.containsKey("_id")) {
              mRowId = extras.getLong("_id");
          }
      }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      if (mRowId != null) {
          // Stored under the same "_id" key that the intent extras use.
          outState.putLong("_id", mRowId);
      }
  }

  @Override
  public void onActivityResult(final int requestCode, final int resultCode,
      final Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Hands the result of the login started by mFB.login() to the Facebook SDK so it can finish
    // authorization.
    mFB.getFacebook().authorizeCallback(requestCode, resultCode, data);
  }


  /**
   * Read by the update tasks, which skip the progress dialog and toasts while the screen is not in
   * the foreground; onPause sets it, onCreate and onResume clear it.
   */
  boolean paused = true;

  @Override
  protected void onPause() {
    super.onPause();
    paused = true;
    if (mSessionListener != null) {
      // Unregisters the auth listener so a login that completes while paused does not start an
      // update; the next populateFields registers a new one.
      SessionEvents.removeAuthListener(mSessionListener);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    paused = false;

    // Reloads the note on each resume so that changes saved in NoteEdit appear.
    populateFields();
    FlurryAgent.onEvent(FlurryPeer.FLURRY_EVENTS.DISPLAY_AVATAR.name());
  }

  @Override
	public void onStart()
	{
		super.onStart();
		FlurryAgent.onStartSession(this, FlurryPeer.KEY);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret;
		// Back is routed through startNextIntent instead of the default finish, so the geo
		// recalculation and the chosen return screen apply.
		if (keyCode == KeyEvent.KEYCODE_BACK ) {
			startNextIntent();
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	/**
	 * The return value is always true; ret only records whether to finish. With prevState
	 * LIST_NOTES, ListNotes starts and this activity is not finished here; any other value starts
	 * AugRealityActivity and finishes this one.
	 */
	private boolean startNextIntent() {
		boolean ret = false;
		if (stateChanged) {
			// Recalculation runs only when something on this screen changed the data.
			GlobalStore.getInstance().getLocPeer().clearGeoitemsAndRecalulate();
		}

		setResult(RESULT_OK);

    Intent i;
  	switch (prevState) {

      case Constants.State.LIST_NOTES:
    	i = new Intent(DisplayAction.this, ListNotes.class);
    	break;
      default:
        i = new Intent(DisplayAction.this, AugRealityActivity.class);
        ret = true;
  	}

  	startActivity(i);

  	if (ret) {
  		finish();
  	}

  	return true;
	}



  private void populateFields() {
      if (mRowId != null) {
          // When fetchNote returns null the views keep whatever they showed before.
          Cursor note = mDbHelper.fetchNote(mRowId);
          if (note != null) {
            title.setText(note.getString(
                    note.getColumnIndexOrThrow("title")));
            comment.setText(note.getString(
                    note.getColumnIndexOrThrow("body")));
            noteType = note.getInt(note.getColumnIndexOrThrow("type"));
            lat = note.getDouble(note.getColumnIndexOrThrow("lat"));
        		lng = note.getDouble(note.getColumnIndexOrThrow("lng"));
            String dateStr = note.getString(note.getColumnIndexOrThrow("cdate"));

            try {
            	// If parsing fails, the error is logged and updateTime keeps its previous text.
            	Date date = iso8601Format.parse(dateStr);
            	long when = date.getTime();
            	int flags = 0;
            	flags |= DateUtils.FORMAT_SHOW_TIME;
            	flags |= DateUtils.FORMAT_SHOW_DATE;
            	flags |= DateUtils.FORMAT_ABBREV_MONTH;
            	flags |= DateUtils.FORMAT_SHOW_YEAR;

            	// shift the stored time by the current time zone's offset before formatting
            	TimeZone tz = TimeZone.getDefault();
            	// In a zone two hours ahead, getOffset returns 7,200,000 ms, so a stored 10:00 is
            	// shown as 12:00.
            	when += tz.getOffset(when);

                String finalDateTime = DateUtils.formatDateTime(this, when, flags);
                updateTime.setText(getString(R.string.last_updated) + finalDateTime);
            }
            catch (ParseException e) {
              Log.e("date", "Parsing ISO8601 datetime failed: " + dateStr, e);
            }

            double lat = note.getDouble(note.getColumnIndexOrThrow("lat"));
            double lng = note.getDouble(note.getColumnIndexOrThrow("lng"));

            double dis;
              // A follow row's stored distance takes precedence; without one, the distance is
              // computed live from the current location, in kilometres ('K').
              Cursor fCursor = mDbHelper.fetchFollow(mRowId);
              if (fCursor != null) {
                //convert metres to KM
                dis = fCursor.getDouble(fCursor.getColumnIndexOrThrow("distence")) / 1000;
                fCursor.close();
              } else {
              Location loc = GlobalStore.getInstance().getLocPeer().getLocation();
              dis = GeoUtils.distance(lat,lng, loc.getLatitude(), loc.getLongitude(), 'K');
            }

            String prefix = getString(R.string.distance_prefix);
            // The space is added only when the prefix is not empty, so an empty prefix leaves no
            // leading space.
            if (!"".equals(prefix)) {
              prefix += " ";
            }
            String disStr;
            // Below 1 km the value is shown in metres: 0.4567 km becomes 456.7 and prints "457";
            // 3.2 km prints "3" with the kilometre abbreviation.
            if (dis < 1) {
              dis *= 1000;
              disStr = prefix + df.format(dis) + getString(R.string.meters_abbr) + " " + getString(R.string.from_you);
            } else {
              disStr = prefix + df.format(dis) + getString(R.string.kilometers_abbr) + " " + getString(R.string.from_you);
            }
            distence.setText(disStr);

            // Only type 2 notes carry a face and an avatar id; another note shows neither.
            if (noteType == Constants.GLObjects.FACE) {
              faceid = note.getLong(note.getColumnIndexOrThrow("faceid"));
              chosenAvatar = note.getString(note.getColumnIndexOrThrow("avatarid"));
            } else {
              // Clearing both images keeps a face from an earlier load from showing when the same
              // screen is reloaded in onResume.
              faceid = null;
              chosenAvatar = null;
              iv.setImageDrawable(null);
              ((ImageView) findViewById(R.id.avatarImage)).setImageDrawable(null);
            }

            String path = null;
            Bitmap bitmap = null;
            if (faceid != null) {
              Cursor fcursor = mDbHelper.fetchFace(faceid);
              if (fcursor != null) {
                path = fcursor.getString(
                    fcursor.getColumnIndexOrThrow("thumbpath"));
                fullImagePath = fcursor.getString(
                    fcursor.getColumnIndexOrThrow("path"));
                // The small image comes from thumbpath; the full path is kept for the image viewer
                // opened by tapping it.
                bitmap = BitmapFactory.decodeFile(path);
                this.iv.setImageBitmap(bitmap);
                fcursor.close();
              }
            }

            if (chosenAvatar != null) {
              int res = AvatarImageAdapter.getImageResource(chosenAvatar);
              // -1 means the avatar name has no image resource, and the avatar view is then left
              // as it is.
              if (res != -1) {
                ImageView avatarImage = (ImageView) findViewById(R.id.avatarImage);
                avatarImage.setImageResource(res);
              }
            }

            // Default source label, replaced below when a Twitter or Facebook row exists.
            external.setText(getString(R.string.camera_derived));

            // Twitter is checked first and Facebook only when there is no Twitter row, which also
            // decides the update button's label and task.
            Cursor twitterCursor = mDbHelper.fetchTwitterAvatar(mRowId);
            if (twitterCursor != null) {
              twitterScreenName = twitterCursor.getString(
                      twitterCursor.getColumnIndexOrThrow("screenname"));
              external.setText(getString(R.string.twitter_derived) + " " + twitterScreenName);
              twitterCursor.close();
              facebookName = null;
              updateButton.setText(R.string.update_twitter);
              updateButton.setVisibility(View.VISIBLE);
            } else {
              twitterScreenName = null;
              Cursor facebookCursor = mDbHelper.fetchFacebookAvatar(mRowId);
              if (facebookCursor != null) {
                facebookId = facebookCursor.getLong(
                        facebookCursor.getColumnIndexOrThrow("fid"));
                facebookName = facebookCursor.getString(
                            facebookCursor.getColumnIndexOrThrow("name"));
                external.setText(getString(R.string.facebook_derived) + " " + facebookName);
                facebookCursor.close();

                // A new peer and listener are made on every load; onPause removes the listener
                // held in the field.
                mFB = new FacebookPeer(this);
                mSessionListener = new SessionListener();
                SessionEvents.addAuthListener(mSessionListener);

                updateButton.setVisibility(View.VISIBLE);
                updateButton.setText(R.string.update_facebook);
              } else {
                updateButton.setVisibility(View.GONE);
                facebookName = null;
              }
            }

            // Chain state is read from the database on each load so the button label matches the
            // stored follow row.
            Cursor follow = mDbHelper.fetchFollow(mRowId);
            if (follow != null) {
              chained = true;
              follow.close();
              chainButton.setText(R.string.unchain);
            } else {
              chained = false;
            	chainButton.setText(R.string.chain);
            }

            // The note cursor is closed last because it is read throughout the method.
            note.close();
          }
      }
  }

  /**
   * After a successful login, runs the Facebook update for the current note; failed logins are
   * ignored.
   */
  private class SessionListener implements SessionEvents.AuthListener {
    public void onAuthSucceed() {
      new UpdateFacebookTask(DisplayAction.this, mRowId, facebookId).execute();
    }
    public void onAuthFail(String error) {
    }
  }

  /**
   * Static so it holds the activity only through its own field. onPreExecute shows the progress
   * dialog if the screen is in the foreground, doInBackground restores the saved session into a
   * fresh client and fetches the new comment, and onPostExecute treats a null comment as failure.
   */
  private static class UpdateFacebookTask extends AsyncTask<Void, Void, Void> {

    long noteId;
    long fid;
    String commentNew = null;
    /**
     * Records whether the progress dialog was shown, so it is dismissed only then.
     */
    boolean shown;
    private DisplayAction activity;

    private UpdateFacebookTask(DisplayAction activity, long noteId, long fid) {
      this.noteId = noteId;
      this.fid = fid;
      this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
      if (!activity.paused) {
        activity.showDialog(UPDATE_FACEBOOK_DIALOG);
        shown = true;
      }
    }
    @Override
    protected Void doInBackground(Void... unused) {
      Facebook fb = new Facebook(FacebookPeer.APP_ID);
      // Session data comes from SessionStore, not from mFB, since this runs on a background thread
      // with a new client.
      SessionStore.restore(fb, activity);
      FacebookUpdate fup = new FacebookUpdate(noteId,  fid);
      commentNew = fup.update(fb);
      return(null);
    }

    @Override
    protected void onPostExecute(Void unused) {
      // The dialog goes even while paused, as it can't be cancelled and would stay up after resume;
      // a destroyed activity has dismissed it already.
      if (shown && !activity.isDestroyed()) {
        activity.dismissDialog(UPDATE_FACEBOOK_DIALOG);
      }
      if (!activity.paused) {
        if (commentNew != null) {
          // A successful update marks stateChanged so the geo items are rebuilt on exit, and the
          // comment view shows the new text at once.
          activity.stateChanged = true;
          activity.comment.setText(commentNew);
          Toast msg = Toast.makeText(activity, R.string.comment_update_success, Toast.LENGTH_SHORT);
          msg.setGravity(Gravity.CENTER, msg.getXOffset() / 2, msg.getYOffset() / 2);
          msg.show();
        } else {
          Toast msg = Toast.makeText(activity, R.string.comment_update_failure, Toast.LENGTH_SHORT);
          msg.setGravity(Gravity.CENTER, msg.getXOffset() / 2, msg.getYOffset() / 2);
          msg.show();
        }
      }
    }
  }

  /**
   * Same flow as UpdateFacebookTask, but it uses the Twitter screen name and needs no session
   * restore.
   */
  private static class UpdateTwitterTask extends AsyncTask<Void, Void, Void> {

    long noteId;
    String screenName;
    String commentNew = null;
    boolean shown;
    private DisplayAction activity;

    private UpdateTwitterTask(DisplayAction activity, long noteId, String screenName) {
      this.noteId = noteId;
      this.screenName = screenName;
      this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
      if (!activity.paused) {
        activity.showDialog(UPDATE_TWITTER_DIALOG);
        shown = true;
      }
    }
    @Override
    protected Void doInBackground(Void... unused) {
      TwitterUpdate tw = new TwitterUpdate(noteId, screenName);
      // A null result leads to the failure toast in onPostExecute.
      commentNew = tw.updateStatus();
      return(null);
    }

    @Override
    protected void onPostExecute(Void unused) {
      // The dialog goes even while paused, as it can't be cancelled and would stay up after resume;
      // a destroyed activity has dismissed it already.
      if (shown && !activity.isDestroyed()) {
        activity.dismissDialog(UPDATE_TWITTER_DIALOG);
      }
      if (!activity.paused) {
        if (commentNew != null) {
          // Marks stateChanged and shows the new comment straight away, just as the Facebook task
          // does.
          activity.stateChanged = true;
          activity.comment.setText(commentNew);
          Toast msg = Toast.makeText(activity, R.string.comment_update_success, Toast.LENGTH_SHORT);
          msg.setGravity(Gravity.CENTER, msg.getXOffset() / 2, msg.getYOffset() / 2);
          msg.show();
        } else {
          Toast msg = Toast.makeText(activity, R.string.comment_update_failure, Toast.LENGTH_SHORT);
          msg.setGravity(Gravity.CENTER, msg.getXOffset() / 2, msg.getYOffset() / 2);
          msg.show();
        }
      }
    }
  }


}
