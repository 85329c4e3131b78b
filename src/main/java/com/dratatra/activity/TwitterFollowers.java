/*
 * Shows the Twitter friends of the screen name passed in the intent as a list read from a local
 * table, and lets the user pick a friend to turn into an avatar note. FriendsTask fills that table
 * from Twitter when it is empty and survives rotation as the retained non-configuration instance;
 * its result reaches onTaskCompleted, which binds the table's cursor to the list through
 * FriendsBinder. A tap starts a FindFaceHandler thread on the friend's large profile image, which
 * reports back through mHandler. A message for the current selection (faceCreateURL) either shows
 * a failure toast or starts CreateAvatarTask, which stores the note 5.0 units along the last
 * recorded yaw. The paused flag stops the tasks from showing or dismissing their dialogs, and
 * delays FriendsTask's result, while the activity is not resumed.
 */
package com.dratatra.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.dratatra.Constants;
import com.dratatra.R;
import com.dratatra.admin.FlurryPeer;
import com.dratatra.db.NotesDbAdapter;
import com.dratatra.facebook.ImageLoader;
import com.dratatra.facecapture.FindFaceHandler;
import com.dratatra.utils.GeoUtils;
import com.dratatra.view.gl.GeoDrawable;

import java.util.HashMap;
import java.util.Locale;
import java.util.List;
import java.util.Map;

import org.gavaghan.geodesy.GlobalCoordinates;

import twitter4j.PagableResponseList;
import twitter4j.ResponseList;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.User;

/**
 * Lists the user's Twitter friends and tries to find a face in each profile image.
 */
public class TwitterFollowers extends ListActivity implements DialogInterface.OnCancelListener {

  /**
   * Intent extra key read in onCreate; with no extras at all the screen name stays "sample_user".
   */
  public static final String TWITTER_SCREEN_NAME_KEY = "twitter_screenname";

  private static final String LOG_TAG = TwitterFollowers.class.getSimpleName();

  /**
   * Dialog ids shared by showDialog, dismissDialog, onCreateDialog and onPrepareDialog.
   */
  private static final int DIALOG_GET_FRIENDS = 1;

  private static final int DIALOG_CREATE_AVATAR = 2;

  private static final int DIALOG_GET_FRIENDS_FAILURE = 3;

  private static final int DIALOG_HELP = 4;

  private Handler mHandler;

  private FriendsTask mTask;

  /**
   * Set in onPrepareDialog, so dismissDialog is only called for a dialog that was actually put up;
   * cleared after dismissal.
   */
  private boolean mShownFriendsDialog = false;

  private boolean mShownCreateDialog = false;

  Cursor friendsCursor;

  /**
   * True until onCreate and again between onPause and onResume; the tasks skip dialog work while
   * it is true, and FriendsTask holds back its result.
   */
  boolean paused = true;

  /**
   * URL of the image being analysed for the latest tap; handler messages carrying any other URL
   * are ignored, and onCancel sets it to null so late results for a cancelled tap never match.
   */
  String faceCreateURL = null;

  /**
   * The one face progress dialog on screen, replaced as processing moves from waiting to finding.
   */
  ProgressDialog progress;

  /**
   * Cursor _id of the tapped row, later given to CreateAvatarTask as the friend row to read.
   */
  long twitterFollowerId;

  private ImageLoader imageLoader;

  Map<Long, String> idToProfileUrl;

  String user;


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    paused = false;
    setContentView(R.layout.twitter_list);
    idToProfileUrl = new HashMap<Long, String>();
    imageLoader = new ImageLoader(getApplicationContext());

    Bundle extras = getIntent().getExtras();
    user = "sample_user";
    if (extras != null) {
      user = extras.getString(TwitterFollowers.TWITTER_SCREEN_NAME_KEY);
    }
    // After a configuration change the running or finished task is reattached instead of starting
    // a second fetch; setActivity delivers at once if it already completed.
    Object retained = getLastNonConfigurationInstance();
    if (retained instanceof FriendsTask) {
      mTask = (FriendsTask) retained;
      mTask.setActivity(this);
    } else {
      mTask = new FriendsTask(TwitterFollowers.this, user);
      mTask.execute();
    }

    // Created on the UI thread, so messages sent by FindFaceHandler's worker thread are handled
    // here, where dialogs and views may be touched.
    mHandler = new Handler() {
      public void handleMessage(Message msg) {
        if (msg.what == FindFaceHandler.FACE_PROCESSING_WAITING) {
          progress = ProgressDialog.show(TwitterFollowers.this, "", getString(R.string.face_waiting), true, true, TwitterFollowers.this);
        }
        if (msg.what == FindFaceHandler.FACE_PROCESSING_STARTED) {
          // msg.obj is the URL the FindFaceHandler was built with; comparing it with faceCreateURL
          // keeps results for an older tap from driving the UI.
          String urlKey = (String) msg.obj;
          if (urlKey.equals(faceCreateURL)) {
            if (progress != null) {
              // The previous dialog is dismissed first, so only one face progress dialog is up;
              // any exception from dismissal is swallowed.
              try {
                progress.dismiss();
              } catch (Exception e) {
                // ignore
              }
              progress = null;
            }
            progress = ProgressDialog.show(TwitterFollowers.this, "", getString(R.string.face_finding), true, true, TwitterFollowers.this);
          }
        } else if (msg.what == FindFaceHandler.FACE_PROCESSING_FAILED) {
          String urlKey = (String) msg.obj;
          if (urlKey.equals(faceCreateURL)) {
            // Re-enables clicks that onListItemClick turned off.
            getListView().setClickable(true);
            if (progress != null) {
              try {
                progress.dismiss();
              } catch (Exception e) {
                // ignore
              }
              progress = null;
            }
            Toast tmsg = Toast.makeText(TwitterFollowers.this, R.string.twitter_face_failure, Toast.LENGTH_SHORT);
            tmsg.setGravity(Gravity.CENTER, tmsg.getXOffset() / 2, tmsg.getYOffset() / 2);
            tmsg.show();
          }
        } else if (msg.what == FindFaceHandler.FACE_FOUND) {
          String urlKey = (String) msg.obj;
          if (urlKey.equals(faceCreateURL)) {
            getListView().setClickable(true);
            if (progress != null) {
              try {
                progress.dismiss();
              } catch (Exception e) {
                // ignore
              }
              progress = null;
            }
            final Bundle data = msg.getData();
            // Face id put under "fid" by the face finder; Bundle.getLong gives 0 if the key is
            // absent.
            Long key = data.getLong("fid");
            new CreateAvatarTask(TwitterFollowers.this, key, twitterFollowerId).execute();
          }
        } else {
          super.handleMessage(msg);
        }
      }

    };
  }

  @Override
  protected void onPause() {
    super.onPause();
    paused = true;
    // The loader's worker is stopped while paused and resumed in onResume.
    imageLoader.stopThread();
  }

  @Override
  protected void onResume() {
    super.onResume();
    paused = false;
    imageLoader.onResume();
    // A fetch that ended while paused is delivered now.
    if (!mTask.delivered) {
      // If the task is still running this only reattaches; delivered stays true after the first
      // delivery, so later resumes don't rebuild the list.
      mTask.setActivity(this);
    }
    FlurryAgent.onEvent(FlurryPeer.FLURRY_EVENTS.TWITTER_LIST.name());
  }

  @Override
  public void onStart() {
    super.onStart();
    // Analytics session opened here and closed in onStop.
    FlurryAgent.onStartSession(this, FlurryPeer.KEY);
  }

  @Override
  protected void onStop() {
     super.onStop();
     FlurryAgent.onEndSession(this);
  }

  /**
   * Starts a background thread to recognize the face in the selected friend's profile image.
   *
   * {@inheritDoc}
   */
  @Override
  protected void onListItemClick(ListView l, View v, int position, long id) {
    super.onListItemClick(l, v, position, id);
    // The list stays unclickable until the handler reports failure or a found face, or the
    // progress dialog is cancelled.
    l.setClickable(false);
    twitterFollowerId = id;
    // Positions match the cursor because the adapter is built on this same cursor; the screen name
    // gives the large image variant, not the small one shown in the row.
    friendsCursor.moveToPosition(position);
    String screenName = friendsCursor.getString(friendsCursor.getColumnIndexOrThrow("screenname"));
    faceCreateURL = "http://tweetimag.es/i/" + screenName + "_o";
    // Analysis runs off the UI thread; its progress and result come back to mHandler keyed by
    // faceCreateURL.
    FindFaceHandler ffh = new FindFaceHandler(mHandler, faceCreateURL, imageLoader);
    Thread t = new Thread(ffh);
    t.start();
  }

  /**
   * The loading dialog is swapped for the failure or help dialog only if it was shown and the
   * activity is resumed; the list is rebuilt from the table even on failure, so rows stored
   * earlier still appear.
   */
  private void onTaskCompleted(boolean success) {
    if (mShownFriendsDialog && !paused) {
      dismissDialog(DIALOG_GET_FRIENDS);
      mShownFriendsDialog = false;
      if (!success) {
        showDialog(DIALOG_GET_FRIENDS_FAILURE);
      } else {
        showDialog(DIALOG_HELP);
      }
    }

    NotesDbAdapter db = GlobalStore.getInstance().getNotesDb();
    friendsCursor = db.fetchAllTwitter();
    // Lets the activity deactivate, requery and close the cursor with its own lifecycle.
    startManagingCursor(friendsCursor);
    // Each of the three columns maps to one view; FriendsBinder decides what each view shows.
    String[] from = new String[] {"screenname", "name", "foundface"};
    SimpleCursorAdapter notes =
      new SimpleCursorAdapter(this, R.layout.twitter_row, friendsCursor, from, new int[] {R.id.twitter_image,
          R.id.twitter_name, R.id.facefound});
    notes.setViewBinder(new FriendsBinder());
    setListAdapter(notes);
  }

  @Override
  public Object onRetainNonConfigurationInstance() {
    // Detaches before the configuration change so the task keeps no reference to the old activity;
    // the new one reattaches in onCreate.
    mTask.setActivity(null);
    return mTask;
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    ProgressDialog friendsDialog;
    ProgressDialog avatarDialog;
    AlertDialog ad;
    // The activity creates each dialog once per id and reuses it; onPrepareDialog runs each time
    // it is shown.
    switch (id) {
      case DIALOG_GET_FRIENDS:
        friendsDialog = new ProgressDialog(this);
        friendsDialog.setMessage(getString(R.string.twitter_friends_loading));
        friendsDialog.setCancelable(true);
        return friendsDialog;
      case DIALOG_CREATE_AVATAR:
        avatarDialog = new ProgressDialog(this);
        avatarDialog.setMessage(getString(R.string.create_avatar));
        avatarDialog.setCancelable(true);
        return avatarDialog;
      case DIALOG_GET_FRIENDS_FAILURE:
        ad = new AlertDialog.Builder(this)
                .setMessage(R.string.twitter_friends_problem)
                .setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Retry replaces mTask with a fresh task, whose onPreExecute puts the
                        // loading dialog up again.
                        mTask = new FriendsTask(TwitterFollowers.this, user);
                        mTask.execute();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        finish(); // quit
                    }
                })
                .create();
        return ad;
      case DIALOG_HELP: {
        LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.external_help, (ViewGroup) findViewById(R.id.layout_root));

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(layout);
        builder.setTitle(R.string.twitter_followers);
        builder.setCancelable(true);
        // The OK button only closes the dialog.
        builder.setNegativeButton(R.string.ok,  new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        AlertDialog alertDialog = builder.create();
        return alertDialog;
      }
    }
    return super.onCreateDialog(id);
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    // Records which progress dialogs are up so their dismiss calls are only made after a show.
    if (id == DIALOG_GET_FRIENDS) {
      mShownFriendsDialog = true;
    } else if (id == DIALOG_CREATE_AVATAR) {
      mShownCreateDialog = true;
    }
  }

  /**
   * Background fetch with its completion held in completed and its hand-off to the activity in
   * delivered, so a result that arrives while detached or paused is given later through
   * setActivity.
   */
  private static class FriendsTask extends AsyncTask<Void, Void, Void> {

    private TwitterFollowers activity;
    private boolean success = false;
    private boolean completed;
    private boolean delivered;
    private Twitter twitter;

    private String username;

    private FriendsTask(TwitterFollowers activity, String username) {
      this.activity = activity;
      this.twitter = GlobalStore.getInstance().getTwitterFactory().getInstance();
      this.username = username;
    }

    @Override
    protected void onPreExecute() {
        // This is run in UI thread. So we show the progress dialog.
        if (!activity.paused) {
            activity.showDialog(DIALOG_GET_FRIENDS);
        }
    }

    @Override
    protected Void doInBackground(Void... args) {
      try {
        NotesDbAdapter mDbHelper = GlobalStore.getInstance().getNotesDb();
        Cursor friendsCursor = mDbHelper.fetchAllTwitter();
        // Twitter is only queried when the local table is empty, page by page (each page gives the
        // cursor of the next); otherwise the stored rows are used as they are.
        if (friendsCursor.getCount() == 0) {
          PagableResponseList users = null;
          do {
            // The first call passes -1 for the first page; each later call passes the previous
            // page's next cursor. With two pages: call with -1, then with page one's cursor, and
            // the loop ends when page two reports no next.
            users = twitter.getFriendsStatuses(username, users == null ? -1 : users.getNextCursor());
            for(final User user : (List<User>) users) {
              // Stores id, screen name, display name and profile image URL for each friend.
              mDbHelper.createTwitterFollower(user.getId(), user.getScreenName(), user.getName(), user.getProfileImageURL().toString());
            }
          } while (users.hasNext());
        }
        friendsCursor.close();
        // Reached only when every page was stored; any exception leaves success false and the
        // failure dialog follows. Rows stored before an exception stay in the table, so a later
        // run finds it non-empty and skips Twitter.
        success = true;
      } catch (TwitterException te) {
        Log.e("twitter4j", "error on get timeline", te);
      } catch (Exception e) {
        Log.e("twitter4j", "error on get timeline", e);
      }
      return null;
    }

    @Override
    protected void onPostExecute(Void result) {
      completed = true;
      notifyActivityTaskCompleted();
    }

    private void notifyActivityTaskCompleted() {
      // With no attached activity, or while paused, the result is not delivered here; onResume
      // delivers it later.
      if (activity != null && !activity.paused) {
        delivered = true;
        activity.onTaskCompleted(success);
      }
    }

    /**
     * Called with null from onRetainNonConfigurationInstance and with the live activity from
     * onCreate or onResume.
     */
    private void setActivity(TwitterFollowers activity) {
      this.activity = activity;
      if (completed) {
        notifyActivityTaskCompleted();
      }
    }
  }

  /**
   * Asynchronous task that creates an avatar note for the chosen friend from their latest tweet.
   *
   */
  private static class CreateAvatarTask extends AsyncTask<Void, Void, Void> {

    private Twitter twitter;

    private TwitterFollowers activity;

    /**
     * faceId comes from the FACE_FOUND message and is stored with the note; id is the friend's row
     * id.
     */
    private long faceId;

    private long id;

    private CreateAvatarTask(TwitterFollowers activity, long faceId, long id) {
      this.activity = activity;
      twitter = GlobalStore.getInstance().getTwitterFactory().getInstance();
      this.faceId = faceId;
      this.id = id;
    }

    @Override
    protected void onPreExecute() {
       // This is run in UI thread. So we show the progress dialog.
      if (!activity.paused) {
        activity.showDialog(DIALOG_CREATE_AVATAR);
      }
    }

    @Override
    protected Void doInBackground(Void... args) {
      NotesDbAdapter db = GlobalStore.getInstance().getNotesDb();
      Cursor cursor = db.fetchTwitterFollow(id);
      String name = null;
      String tweet = null;
      String screenName = null;
      // Nothing is created unless exactly one friend row matches.
      if (cursor.getCount() == 1) {
        cursor.moveToFirst();
        name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
        screenName = cursor.getString(cursor.getColumnIndexOrThrow("screenname"));
        cursor.close();
        try {
          ResponseList statuses = twitter.getUserTimeline(screenName);
          if (statuses.size() > 0) {
            // The user timeline lists newest statuses first, so the latest tweet becomes the note
            // text.
            twitter4j.Status status = (twitter4j.Status) statuses.get(0);
            tweet = status.getText();
          }
        } catch (TwitterException e) {
          e.printStackTrace();
        }
        Locale locale;
        // With no tweet, for example after a TwitterException or an empty timeline, the default
        // comment is used and tagged with the device language. A fetched tweet is tagged English.
        if (tweet == null) {
          tweet = activity.getString(R.string.default_avatar_comment);
          locale = Locale.getDefault();
        } else {
          locale = Locale.ENGLISH;
        }
        Location loc = GlobalStore.getInstance().getLocPeer().getLocation();
        // The note is placed 5.0 units from the current location along the last yaw; the follow
        // row stores the same distance and yaw.
        GlobalCoordinates dest =
          GeoUtils.moveBearingDist(loc.getLatitude(), loc.getLongitude(), GeoDrawable.getLastYaw(), 5.0);
        // tweet is never null here after the fallback, so a null name is the only case that skips
        // creation.
        if (name != null && tweet != null) {
          long aid =
            db.createNote(name, tweet, dest.getLatitude(), dest.getLongitude(), Constants.GLObjects.FACE, faceId,
                "beetle", locale.getLanguage(), null);
          db.createFollow(aid, 5.0, GeoDrawable.getLastYaw());
          db.createTwitterAvatar(aid, screenName);
          FlurryPeer.onCreate(FlurryPeer.CREATE_TYPE.TWITTER);
          // Recalculates geo items so the new note is picked up.
          GlobalStore.getInstance().getLocPeer().clearGeoitemsAndRecalulate();
        }
      }
      return null;
    }

    @Override
    protected void onPostExecute(Void result) {
      if (activity.mShownCreateDialog && !activity.paused) {
        activity.dismissDialog(DIALOG_CREATE_AVATAR);
        activity.mShownCreateDialog = false;
      }
    }
  }

  private class FriendsBinder implements SimpleCursorAdapter.ViewBinder {

    @Override
    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {

      boolean ret = true;

      // The view id picks the binding; the image URL is stored as the view's tag before the loader
      // fills it.
      switch (view.getId()) {
        case R.id.twitter_image:
          ImageView i = (ImageView) view;
          String screenname = cursor.getString(columnIndex);
          String url = "http://tweetimag.es/i/" + screenname + "_n";
          i.setTag(url);
          imageLoader.displayImage(url, TwitterFollowers.this, i);
          break;
        case R.id.twitter_name:
          TextView un = (TextView) view;
          String name = cursor.getString(columnIndex);
          un.setText(name);
          break;
        case R.id.facefound:
          ImageView ff = (ImageView) view;
          int found = cursor.getInt(columnIndex);
          String profile = cursor.getString(cursor.getColumnIndexOrThrow("profileurl"));
          String nm = cursor.getString(cursor.getColumnIndexOrThrow("name"));
          long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
          // UNANALYZED shows a question mark and queues analysis of the large image with the row
          // id and name; OK shows a tick, FAILED a cross, and any other value leaves the image
          // unchanged.
          switch (found) {
            case Constants.FaceAnalysisState.UNANALYZED:
              String screen = cursor.getString(cursor.getColumnIndexOrThrow("screenname"));
              profile = "http://tweetimag.es/i/" + screen + "_o";
              ff.setImageResource(R.drawable.qmark);
              ff.setTag(profile);
              imageLoader.analyzeImage(profile, TwitterFollowers.this, ff, id, nm, Constants.FaceSource.TWITTER);
              break;
            case Constants.FaceAnalysisState.OK:
              ff.setImageResource(R.drawable.tick);
              break;
            case Constants.FaceAnalysisState.FAILED:
              ff.setImageResource(R.drawable.cross);
              break;
          }
          break;
          // Returning false lets SimpleCursorAdapter bind any other view its default way.
          default: {
            ret = false;
          }
      }

      return ret;
    }
  }

  @Override
  public void onCancel(DialogInterface arg0) {
    faceCreateURL = null;
    progress = null;
    getListView().setClickable(true);
  }
}
