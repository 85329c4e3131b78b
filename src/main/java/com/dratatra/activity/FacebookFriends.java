/*
 * Shows the user's Facebook friends as a list and turns a tapped friend's face into a placed note.
 * On first creation FriendsTask fills the local friends table from the "me/friends" request when
 * that table is empty, then onTaskCompleted binds a cursor over the table to the list through
 * FriendsBinder. A tap starts a FindFaceHandler thread on the friend's large picture, which posts
 * stage messages back to mHandler; the handler matches each against faceCreateURL and, on
 * FACE_FOUND, runs CreateAvatarTask to write the note, follow and avatar rows. The paused flag and
 * the task's completed and delivered flags keep results away from an activity that is not in the
 * foreground or is being recreated.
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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.flurry.android.FlurryAgent;
import com.dratatra.Constants;
import com.dratatra.R;
import com.dratatra.admin.FlurryPeer;
import com.dratatra.db.NotesDbAdapter;
import com.dratatra.facebook.FacebookPeer;
import com.dratatra.facebook.FacebookUpdate;
import com.dratatra.facebook.ImageLoader;
import com.dratatra.facebook.SessionStore;
import com.dratatra.facecapture.FindFaceHandler;
import com.dratatra.utils.GeoUtils;
import com.dratatra.view.gl.GeoDrawable;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Locale;

import org.gavaghan.geodesy.GlobalCoordinates;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnCancelListener so that cancelling a progress dialog opened by the handler resets
 * the tap state in onCancel.
 */
public class FacebookFriends extends ListActivity implements DialogInterface.OnCancelListener {
    
    private static final String LOG_TAG = FacebookFriends.class.getSimpleName();

    /**
     * Dialog ids passed to showDialog and dismissDialog and switched on in onCreateDialog; they
     * only need to be distinct.
     */
    private final static int DIALOG_GET_FRIENDS = 1;
    private final static int DIALOG_CREATE_AVATAR = 2;
    private final static int DIALOG_GET_FRIENDS_FAILURE = 3;
    private final static int DIALOG_HELP = 4;

    private ImageLoader imageLoader;
    private FriendsTask mTask;
    private Handler mHandler;

    /**
     * Set in onPrepareDialog so dismissDialog is only called for a dialog that was really shown,
     * since Activity.dismissDialog throws for an id never shown.
     */
    private boolean mShownFriendsDialog = false;
    private boolean mShownCreateDialog = false;
    
    /**
     * Row id of the last tapped friend; CreateAvatarTask copies it in its constructor, which runs
     * on FACE_FOUND.
     */
    private long facebookIdForAvatar;
    
    /**
     * The single progress dialog driven by the face search stages; null when none is open,
     * replaced at each stage.
     */
    ProgressDialog progress;
    /**
     * Starts true and is false only between onCreate or onResume and onPause; both tasks read it
     * before touching dialogs.
     */
    boolean paused = true;
    
    /**
     * Key of the face search in flight; handler messages whose obj differs are ignored, so a newer
     * tap or a cancel (which nulls it) drops results of older searches.
     */
    String faceCreateURL = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        paused = false;
        
        this.setContentView(R.layout.facebook_list);
        this.imageLoader = new ImageLoader(this.getApplicationContext());

        // After a configuration change the running FriendsTask comes back from
        // onRetainNonConfigurationInstance and is reattached instead of fetching again;
        // setActivity redelivers a result that already arrived so the new instance gets its list
        // adapter.
        Object retained = getLastNonConfigurationInstance();

        if (retained instanceof FriendsTask) {
            mTask = (FriendsTask) retained;
            mTask.setActivity(this);
        } else {
            mTask = new FriendsTask(this);
            mTask.execute();
        }

        // Created on the UI thread, so messages posted from the FindFaceHandler thread are handled
        // where dialogs, toasts and the list may be touched.
        mHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                
                // Opens an indeterminate, cancelable dialog whose cancel is routed to onCancel.
                if (msg.what == FindFaceHandler.FACE_PROCESSING_WAITING) {
                    progress = ProgressDialog.show(FacebookFriends.this, "", getString(R.string.face_waiting),
                            true, true, FacebookFriends.this);
                } else if (msg.what == FindFaceHandler.FACE_PROCESSING_STARTED) {
                    // equals is called on the message key, so a null faceCreateURL after a cancel
                    // just fails the match instead of throwing.
                    String urlKey = (String) msg.obj;
                    if (urlKey.equals(faceCreateURL)) {
                        if (progress != null) {
                            // Any exception from dismiss is swallowed so the rest of the message
                            // still runs.
                            try {
                                progress.dismiss();
                            } catch (Exception e) {
                                // Not interested
                            }
                            progress = null;                   
                        }

                        progress = ProgressDialog.show(FacebookFriends.this, "", getString(R.string.face_finding),
                                true, true, FacebookFriends.this);   
                    }

                } else if (msg.what == FindFaceHandler.FACE_PROCESSING_FAILED) {
                    String urlKey = (String) msg.obj;
                    if (urlKey.equals(faceCreateURL)) {               
                        // Re-enables the taps that onListItemClick disabled.
                        FacebookFriends.this.getListView().setClickable(true);
                        
                        if (progress != null) {
                            try {
                                progress.dismiss();
                            } catch (Exception e) {
                                // Not interested
                            }
                            progress = null;        
                        }                        
                        
                        Toast tmsg = Toast.makeText(FacebookFriends.this, R.string.facebook_face_failure,
                                Toast.LENGTH_SHORT);
                        // Halving the default offsets pulls the toast closer to the exact centre.
                        tmsg.setGravity(Gravity.CENTER, tmsg.getXOffset() / 2, tmsg.getYOffset() / 2);
                        tmsg.show();
                    }

                } else if (msg.what == FindFaceHandler.FACE_FOUND) {
                    String urlKey = (String) msg.obj;
                    if (urlKey.equals(faceCreateURL)) {          
                        FacebookFriends.this.getListView().setClickable(true);
                        if (progress != null) {
                            try {
                                progress.dismiss();
                            } catch (Exception e) {
                                // Not interested
                            }
                            progress = null;        
                        }     
                        // The face id comes from the message's data bundle, while the friend id is
                        // taken from facebookIdForAvatar inside CreateAvatarTask.
                        Long key = msg.getData().getLong("fid");
                        CreateAvatarTask cat = new CreateAvatarTask(FacebookFriends.this, key);
                        cat.execute();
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
        // The image loader's thread is stopped while paused and resumed in onResume.
        paused = true;
        imageLoader.stopThread();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        imageLoader.onResume();
        // A load that ended while paused is delivered now.
        if (!mTask.delivered) {
            mTask.setActivity(this);
        }
        FlurryAgent.onEvent(FlurryPeer.FLURRY_EVENTS.FACEBOOK_LIST.name());
    }
    
    @Override
    public void onStart() {
      super.onStart();
      FlurryAgent.onStartSession(this, FlurryPeer.KEY);
    }

    @Override
    protected void onStop() {
       super.onStop();
       FlurryAgent.onEndSession(this);
    }

    
    @Override
    protected void onListItemClick(ListView l, View v, int position,
            long id) {
        super.onListItemClick(l, v, position, id);
        // Taps stay disabled until the search fails, finds a face or its dialog is cancelled.
        l.setClickable(false);
        // The row id is the friend's Facebook id, since friends are stored with it as _id; id
        // 12345 gives the Graph picture address for 12345 with type=large, which also serves as
        // the message key.
        faceCreateURL = "http://graph.facebook.com/"+ id +"/picture?type=large";
        facebookIdForAvatar = id;
        // The search runs on its own thread and reports each stage through mHandler, tagged with
        // the picture address.
        FindFaceHandler ffh = new FindFaceHandler(mHandler, faceCreateURL, imageLoader);
        Thread t = new Thread(ffh);
        t.start();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // onPrepareDialog runs every time showDialog displays a dialog, so these flags record what
        // is actually on screen.
        if (id == DIALOG_GET_FRIENDS) {
            mShownFriendsDialog = true;
        } else if (id == DIALOG_CREATE_AVATAR) {
            mShownCreateDialog = true;
        }
    }

    /**
     * Called by FriendsTask once loading ends; on success shows the help dialog and binds the
     * stored friends, otherwise shows the retry dialog. Does nothing while paused.
     */
    private void onTaskCompleted(boolean success) {
        if (!paused) {
            if (mShownFriendsDialog) {
                dismissDialog(DIALOG_GET_FRIENDS);
                mShownFriendsDialog = false;
            }

            if (success) {
                showDialog(DIALOG_HELP);
                NotesDbAdapter db = GlobalStore.getInstance().getNotesDb(); 
                Cursor friendsCursor = db.fetchAllFriends();
                // The activity now owns the cursor's lifecycle, deactivating and requerying it
                // with the activity.
                startManagingCursor(friendsCursor);

                // Maps _id to the picture view, name to the name text and foundface to the face
                // state icon; FriendsBinder handles all three.
                String[] from = { "_id", "name", "foundface" };

                SimpleCursorAdapter notes = new SimpleCursorAdapter(this, 
                        R.layout.fbfriends_row, friendsCursor, from, 
                        new int[] { R.id.facebook_image, R.id.facebook_name, R.id.facefound });

                notes.setViewBinder(new FriendsBinder());
                setListAdapter(notes);
            } else {
                showDialog(DIALOG_GET_FRIENDS_FAILURE);
            }
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Detaches the activity before handing the task over so it holds no reference to the
        // instance being destroyed; the next onCreate reattaches it.
        mTask.setActivity(null);
        return mTask;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case DIALOG_GET_FRIENDS:

            ProgressDialog loadingDialog = new ProgressDialog(this);
            loadingDialog.setMessage(getString(R.string.facebook_friends_loading));
            loadingDialog.setCancelable(true);
            return loadingDialog;
        case DIALOG_CREATE_AVATAR:

            ProgressDialog avatarDialog = new ProgressDialog(this);
            avatarDialog.setMessage(getString(R.string.create_avatar));
            avatarDialog.setCancelable(true);
            return avatarDialog;
        case DIALOG_GET_FRIENDS_FAILURE:

            AlertDialog problemDialog = new AlertDialog.Builder(this)
                    .setMessage(R.string.facebook_friends_problem).setPositiveButton(R.string.try_again,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Try again needs a new FriendsTask because an AsyncTask can
                                    // be executed only once; it replaces mTask so onResume and
                                    // retention see the new one.
                                    mTask = new FriendsTask(FacebookFriends.this);
                                    mTask.execute();
                                }
                            }).setNegativeButton(R.string.cancel, 
                                new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    FacebookFriends.this.finish();
                                } 
                     }).create();

            return problemDialog;
            
        case DIALOG_HELP:

            LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(
                    LAYOUT_INFLATER_SERVICE);
            final View layout = inflater
                    .inflate(R.layout.external_help, (ViewGroup) findViewById(R.id.layout_root));

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(layout);
            builder.setTitle(R.string.facebook_friends);
            builder.setCancelable(true);

            builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Do nothing.
                }
            });

            AlertDialog alertDialog = builder.create();

            return alertDialog;

        }

        // Ids not handled above fall through to the base class.
        return super.onCreateDialog(id);
    }

    /**
     * Loads friends in the background and hands the result to whichever activity instance is
     * attached. completed is set when the work ends, delivered when the result reaches a
     * non-paused activity; setActivity pushes a completed result to a newly attached instance.
     */
    private static class FriendsTask extends AsyncTask<Void, Void, Void> {

        private boolean success = false;
        private FacebookFriends activity;
        private boolean completed;
        private boolean delivered;

        private Facebook fb;

        /**
         * Runs on the UI thread; the stored session is restored into the Facebook object before
         * any request.
         */
        private FriendsTask(FacebookFriends activity) {
            this.activity = activity;
            this.fb = new Facebook(FacebookPeer.APP_ID);
            // get the access token and other info
            SessionStore.restore(fb, activity);
        }

        @Override
        protected void onPreExecute() {
            // The loading dialog is skipped while paused.
            if (!activity.paused) {
                activity.showDialog(DIALOG_GET_FRIENDS);
            }
        }

        protected Void doInBackground(Void... voids) {
            try {
                NotesDbAdapter db = GlobalStore.getInstance().getNotesDb();
                Cursor friendsCursor = db.fetchAllFriends();
                // The network is only used when the friends table is empty, so later visits reuse
                // stored rows; for example 0 rows and a reply of 150 entries give 150
                // createFBfriend calls.
                if (friendsCursor.getCount() == 0) {
                    String resp = fb.request("me/friends");
                    JSONArray farr = Util.parseJson(resp).getJSONArray("data");
                    for (int i = 0; i < farr.length(); i++) {
                        JSONObject friend = farr.getJSONObject(i);
                        long id = friend.getLong("id");
                        String name = friend.getString("name");
                        db.createFBfriend(id, name);
                    }
                }
                friendsCursor.close();
                
                // Reached only if every step succeeded; any caught exception leaves success false,
                // which leads to the failure dialog.
                success = true;
                
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (FacebookError e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void voids) {
            // Runs on the UI thread after doInBackground returns.
            completed = true;
            notifyActivityTaskCompleted();
        }

        private void notifyActivityTaskCompleted() {
            // While paused nothing is delivered; onResume delivers it later.
            if (activity != null && !activity.paused) {
                delivered = true;
                activity.onTaskCompleted(success);
            }
        }

        /**
         * Called with null on retention and with the new activity after recreation or resume; a
         * non-null activity plus a finished load triggers delivery.
         */
        private void setActivity(FacebookFriends activity) {
            this.activity = activity;
            if (completed) {
                notifyActivityTaskCompleted();
            }
        }

    }

    /**
     * Builds a FACE note for the tapped friend, placed at a distance of 5 from the current
     * location along the last yaw, plus its follow and avatar rows.
     */
    private static class CreateAvatarTask extends AsyncTask<Void, Void, Void> {

        private FacebookFriends activity;
        Facebook fb;
        private long id;
        private long faceId;

        private CreateAvatarTask(FacebookFriends activity, long faceId) {
            this.activity = activity;
            // The friend id is copied on the UI thread when the task is created, so later taps do
            // not change it.
            id = activity.facebookIdForAvatar;
            this.faceId = faceId;
            fb = new Facebook(FacebookPeer.APP_ID);
            // get the access token and other info
            SessionStore.restore(fb, activity);
        }

        @Override
        protected void onPreExecute() {
            // Shown unconditionally; onPrepareDialog sets mShownCreateDialog so onPostExecute
            // knows to dismiss it.
            activity.showDialog(DIALOG_CREATE_AVATAR);
        }


        protected Void doInBackground(Void... voids) {
            FacebookUpdate fbUpdate = new FacebookUpdate(id);
            
            String name = fbUpdate.getName();
            String comment = fbUpdate.getComment(fb, name);
            Locale locale = null;
            // A fetched comment is tagged as English. The fallback text comes from resources, so
            // it is tagged with the device language.
            if (comment == null) {
                comment = activity.getString(R.string.default_avatar_comment);
                locale = Locale.getDefault();
            } else {
                locale = Locale.ENGLISH;
            }

            // The note's position is the current location moved by 5 along
            // GeoDrawable.getLastYaw(); createFollow stores the same distance and yaw.
            Location loc = GlobalStore.getInstance().getLocPeer().getLocation();
            GlobalCoordinates dest = GeoUtils.moveBearingDist(loc.getLatitude(), loc.getLongitude(),
                    GeoDrawable.getLastYaw(), 5d);
            
            // The comment was already replaced by the resource string when null, so in practice
            // only a missing name stops the insert.
            if (name != null && comment != null) {
                NotesDbAdapter db = GlobalStore.getInstance().getNotesDb();
                long aid = db.createNote(name, comment, dest.getLatitude(), dest.getLongitude(), Constants.GLObjects.FACE, faceId,
                        "beetle", locale.getLanguage(), null);
    
                // We remember the direction the avatar was picked from.
                db.createFollow(aid, 5d, GeoDrawable.getLastYaw());
    
                // Links the new note id to the friend's id and name.
                db.createFacebookAvatar(aid, id, name);

                // Flurry log
                FlurryPeer.onCreate(FlurryPeer.CREATE_TYPE.FACEBOOK);
                
                // Rebuilds the location peer's geo items so the new note is included.
                GlobalStore.getInstance().getLocPeer().clearGeoitemsAndRecalulate();

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void voids) {
            // Dismissed only if it was shown and the activity is not paused; otherwise the flag
            // stays set.
            if (activity.mShownCreateDialog) {
                if (!activity.paused) {
                    activity.dismissDialog(DIALOG_CREATE_AVATAR);
                    activity.mShownCreateDialog = false;
                }
            }
        }

    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Clearing the key makes any later message from the cancelled search fail the match in
        // mHandler; taps are enabled again.
        faceCreateURL = null;
        progress = null;
        this.getListView().setClickable(true);
    }

    /**
     * Binds the three row views itself and returns true for them so the adapter skips its default
     * binding; any other view returns false.
     */
    private class FriendsBinder implements SimpleCursorAdapter.ViewBinder {

        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
            int id = view.getId();

            switch (id) {
            case R.id.facebook_image:
                ImageView friendImage = (ImageView) view;
                long friendId = cursor.getLong(columnIndex);
                // The small picture address for the thumbnail; the tag records which address the
                // reused row view was last bound to.
                String url = "http://graph.facebook.com/" + friendId + "/picture";
                
                friendImage.setTag(url);
                imageLoader.displayImage(url, FacebookFriends.this, friendImage);

                return true;
            case R.id.facebook_name:
                TextView noteName = (TextView) view;
                String name = cursor.getString(columnIndex);
                noteName.setText(name);
                
                return true;
            case R.id.facefound:
                ImageView faceFoundImage = (ImageView) view;
                int flag = cursor.getInt(columnIndex);

                // The row's id and name are read too, because starting an analysis needs both.
                long rowId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                String friendName = cursor.getString(cursor
                        .getColumnIndexOrThrow("name"));

                // An unanalyzed row shows a question mark and starts analysis of the large
                // picture; OK shows a tick, FAILED a cross, and any other value leaves the icon as
                // it was.
                switch (flag) {
                case Constants.FaceAnalysisState.UNANALYZED:
                    faceFoundImage.setImageResource(R.drawable.qmark);
                    String urla = "http://graph.facebook.com/" + rowId + "/picture?type=large";
                    faceFoundImage.setTag(urla);
                    imageLoader.analyzeImage(urla, FacebookFriends.this, faceFoundImage, rowId, friendName,
                            Constants.FaceSource.FACEBOOK);
                    break;
                case Constants.FaceAnalysisState.OK:
                    faceFoundImage.setImageResource(R.drawable.tick);
                    break;
                case Constants.FaceAnalysisState.FAILED:
                    faceFoundImage.setImageResource(R.drawable.cross);
                    break;
                }

                return true;
            }

            return false;
        }

    }

}
