/*
 * Runs the app's Facebook features against a local social server that SocialFolder fills from
 * key=value lines such as PEOPLE. Before each test, Bob and Dan get pictures with faces, Cat gets
 * a plain one, and the Haar files are stored as start-up stores them. The Facebook work runs as
 * background tasks, so the tests wait with until or tasksDone before checking. Some tests replace
 * the server's people mid-test, so later calls fail or find less.
 */
package com.dratatra.social;

import static com.dratatra.social.SocialFolder.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dratatra.R;
import com.dratatra.activity.CreateActivity;
import com.dratatra.activity.DisplayAction;
import com.dratatra.activity.FacebookFriends;
import com.dratatra.activity.GlobalStore;
import com.dratatra.db.NotesDbAdapter;
import com.dratatra.facebook.FacebookPeer;
import com.dratatra.facebook.SessionStore;
import com.facebook.android.Facebook;

import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The Facebook jobs, against the social server. */
@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
    /**
     * ann is the user and has three friends. Bob has two posts, the first from Dan. Cat has no
     * posts, and Dan has one.
     */
    private static final String[] PEOPLE = {"me=ann", "ann.id=1001", "ann.friends=bob cat dan", "bob.id=1002",
            "bob.name=Bob", "bob.post.1=Happy birthday Bob!", "bob.post.1.from=dan", "bob.post.2=Made a cake",
            "cat.id=1003", "cat.name=Cat", "dan.id=1004", "dan.name=Dan", "dan.post.1=Off to the beach"};
    @Rule
    public SocialFolder social = new SocialFolder();
    private final GlobalStore app = GlobalStore.getInstance();
    private final NotesDbAdapter db = app.getNotesDb();

    @Before
    public void people() throws Exception {
        social.people(PEOPLE);
        social.face("bob");
        social.plain("cat");
        social.face("dan");
        app.getHaarPeer().storeHaarFiles(); // as start-up does
    }

    private boolean session() {
        // True when SessionStore restores a session into a new Facebook object, which the tests
        // take as logged in.
        return SessionStore.restore(new Facebook(FacebookPeer.APP_ID), app);
    }

    private int foundFace(long id) {
        Cursor c = db.fetchFBFriend(id);
        // Returns -1 when no friend row exists for the id, and closes the cursor in both cases.
        int found = c.moveToFirst() ? c.getInt(c.getColumnIndexOrThrow("foundface")) : -1;
        c.close();
        return found;
    }

    private boolean facesChecked() {
        // The face check stores 1 for friends whose picture holds a face and 2 for Cat, whose
        // picture holds none.
        return foundFace(1002) == 1 && foundFace(1003) == 2 && foundFace(1004) == 1;
    }

    @Test
    public void createScreenLogsInOpensTheFriendsAndLogsOut() throws Exception {
        ActivityController<CreateActivity> c = Robolectric.buildActivity(CreateActivity.class).setup();
        CreateActivity create = c.get();
        final Button control = (Button) create.findViewById(R.id.facebook_control);
        assertEquals(View.GONE, control.getVisibility());
        create.findViewById(R.id.facebook_create).performClick();
        // The first click logs in and stores a session, then opens the friends list. The hidden
        // control then shows with the logout text.
        assertTrue(session());
        assertEquals(FacebookFriends.class.getName(), shadowOf(create).getNextStartedActivity().getComponent().getClassName());
        assertEquals(View.VISIBLE, control.getVisibility());
        assertEquals(app.getString(R.string.facebook_logout), control.getText().toString());
        c.pause().stop().destroy();

        // A new create screen finds the stored session and goes straight to the friends list.
        c = Robolectric.buildActivity(CreateActivity.class).setup();
        create = c.get();
        create.findViewById(R.id.facebook_create).performClick();
        assertEquals(FacebookFriends.class.getName(), shadowOf(create).getNextStartedActivity().getComponent().getClassName());

        // With the server's people cut to ann's id, logout fails with a toast, and the session and
        // the visible control stay.
        social.people("ann.id=1001");
        final Button logout = (Button) create.findViewById(R.id.facebook_control);
        logout.performClick();
        until("the failed logout", () -> app.getString(R.string.facebook_logout_fail).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(session());
        assertEquals(View.VISIBLE, logout.getVisibility());

        // With the people restored, logout succeeds, hides the control and removes the stored
        // session.
        social.people(PEOPLE);
        logout.performClick();
        until("logged out", () -> logout.getVisibility() == View.GONE);
        assertFalse(session());
        c.pause().stop().destroy();
    }

    @Test
    public void friendsAreFetchedOnceAndListedWithPicturesAndTheFaceCheck() throws Exception {
        ActivityController<FacebookFriends> c = Robolectric.buildActivity(FacebookFriends.class).setup();
        final ListView list = c.get().getListView();
        // Rows appear once the background fetch posts the friends. The face check and the pictures
        // arrive in later steps.
        until("the friends listed", () -> list.getChildCount() == 3);
        assertEquals("Bob", ((TextView) list.getChildAt(0).findViewById(R.id.facebook_name)).getText().toString());
        until("faces checked", this::facesChecked);
        until("pictures", () -> ((ImageView) list.getChildAt(0).findViewById(R.id.facebook_image)).getDrawable() instanceof BitmapDrawable);
        c.pause().stop().destroy();

        // The server now lists one different friend, yet a new list still shows three and the
        // database holds three. The friends are therefore not fetched again.
        social.people("me=ann", "ann.id=1001", "ann.friends=eve", "eve.id=1005");
        final ListView again = Robolectric.buildActivity(FacebookFriends.class).setup().get().getListView();
        until("the friends listed again", () -> again.getChildCount() == 3);
        assertEquals(3, db.fetchAllFriends().getCount());
    }

    @Test
    public void friendsLoadedWhilePausedAreListedOnResume() throws Exception {
        // Holding the tasks lets the screen pause before the friends arrive. Once they are
        // released and done, resume must list all three and the loading dialog must not be
        // showing.
        CountDownLatch hold = holdTasks();
        ActivityController<FacebookFriends> c = Robolectric.buildActivity(FacebookFriends.class).setup();
        c.pause();
        hold.countDown();
        tasksDone();
        c.resume();
        assertEquals(3, c.get().getListAdapter().getCount());
        assertFalse(shadowOf(c.get()).getDialogById(1).isShowing()); // the loading dialog
    }

    @Test
    public void aTapMakesTheAvatarFromTheNewestPostOrTheDefaultComment() throws Exception {
        final ListView list = Robolectric.buildActivity(FacebookFriends.class).setup().get().getListView();
        until("faces checked", this::facesChecked);

        // Tapping Bob makes a note titled Bob from a post on Bob's wall. Its body is the poster's
        // name, the third-person "said" string and the post text.
        list.performItemClick(null, 0, list.getItemIdAtPosition(0));
        until("Bob's avatar", () -> noteTitled("Bob") > 0);
        // The note row is written before the follow and avatar rows, so the test waits for every
        // task before checking them.
        tasksDone(); // the follow and avatar rows come after the note
        long bob = noteTitled("Bob");
        assertEquals("Dan " + app.getString(R.string.said_3rdPerson_singular) + " Happy birthday Bob!", note(bob, "body"));
        assertEquals("en", note(bob, "lang"));
        assertNotNull(db.fetchFollow(bob));
        // The Facebook avatar row ties the note to Bob's id 1002.
        assertEquals(1002, db.fetchFacebookAvatar(bob).getLong(0));

        // With Dan's posts gone from the server, his note gets the default comment and the
        // device's default language.
        social.people("me=ann", "ann.id=1001", "dan.id=1004");
        list.performItemClick(null, 2, list.getItemIdAtPosition(2));
        until("Dan's avatar", () -> noteTitled("Dan") > 0);
        long dan = noteTitled("Dan");
        assertEquals(app.getString(R.string.default_avatar_comment), note(dan, "body"));
        assertEquals(Locale.getDefault().getLanguage(), note(dan, "lang"));

        list.performItemClick(null, 1, list.getItemIdAtPosition(1));
        // Cat's picture has no face, so no note is made and a toast says so.
        until("no face in Cat's picture", () -> app.getString(R.string.facebook_face_failure).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(-1, noteTitled("Cat"));
    }

    @Test
    public void noteScreenLogsInThenUpdatesFromFacebook() throws Exception {
        db.createFBfriend(1004, "Dan");
        long id = db.createNote("Dan", "Old words", 0.0, 0.0, 0, "en", null);
        // A note linked to Dan's Facebook id while no session is stored yet.
        db.createFacebookAvatar(id, 1004, "Dan");
        ActivityController<DisplayAction> c = Robolectric.buildActivity(DisplayAction.class, new Intent().putExtra("_id", id)).setup();
        View update = c.get().findViewById(R.id.update_external);
        final String success = app.getString(R.string.comment_update_success);

        // The first update logs in, then writes Dan's newest post to the note in the database and
        // on the screen.
        update.performClick();
        until("the newest post", () -> success.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(session());
        assertEquals("Off to the beach", note(id, "body"));
        assertEquals("Off to the beach", ((TextView) c.get().findViewById(R.id.comment)).getText().toString());

        age(id);
        ShadowToast.reset();
        update.performClick();
        // Even when the newest post is the same one, the update reports success and the body
        // stays.
        until("the same post", () -> success.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Off to the beach", note(id, "body"));
        assertNotEquals("2000-01-01 00:00:00", note(id, "cdate"));

        // With the server cut to ann's id, the update fails and a toast says so.
        social.people("ann.id=1001");
        update.performClick();
        until("the failure", () -> app.getString(R.string.comment_update_failure).equals(ShadowToast.getTextOfLatestToast()));
        c.pause().stop().destroy();
    }

    @Test
    public void startUpUpdatesOldFacebookAvatars() throws Exception {
        db.createFBfriend(1002, "Bob");
        final long id = db.createNote("Bob", "Old words", 0.0, 0.0, 0, "en", null);
        db.createFacebookAvatar(id, 1002, "Bob");
        // A Facebook avatar note aged this way is updated by start-up, taking Bob's newest post,
        // which begins with Dan's name.
        age(id);
        startUp();
        until("the newest post", () -> note(id, "body").startsWith("Dan "));
    }
}
