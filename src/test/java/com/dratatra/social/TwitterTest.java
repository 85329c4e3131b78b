/*
 * Runs the app's Twitter screens and jobs against the local social server that the SocialFolder
 * rule starts and routes HTTP through. The @Before step gives ann three friends and stores their
 * pictures: bob and dan get the astronaut face, and cat gets a plain grey square. The tests build
 * activities with Robolectric, click their views, and then poll with until and tasksDone. Those
 * helpers idle the main looper while background tasks finish. Results are read back from the notes
 * database through NotesDbAdapter and the SocialFolder note helpers.
 */
package com.dratatra.social;

import static com.dratatra.social.SocialFolder.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dratatra.R;
import com.dratatra.activity.CreateActivity;
import com.dratatra.activity.DisplayAction;
import com.dratatra.activity.GlobalStore;
import com.dratatra.activity.TwitterFollowers;
import com.dratatra.db.NotesDbAdapter;
import com.dratatra.geo.LocationPeer;
import com.dratatra.twitter.TwitterSessionStore;
import com.dratatra.view.gl.GeoDrawable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The Twitter jobs, against the social server. */
@RunWith(RobolectricTestRunner.class)
public class TwitterTest {
    @Rule
    public SocialFolder social = new SocialFolder();
    private final GlobalStore app = GlobalStore.getInstance();
    /**
     * Taken from the same GlobalStore the activities use, so the assertions read back what the
     * screens and tasks wrote.
     */
    private final NotesDbAdapter db = app.getNotesDb();

    @Before
    public void people() throws Exception {
        // Only bob has posts, so his avatar can take a tweet while dan's falls back to the default
        // comment. Ann has an id and friends but no name.
        social.people("ann.id=1001", "ann.friends=bob cat dan", "bob.id=1002", "bob.name=Bob",
                "bob.post.1=Off to the beach", "bob.post.2=Made a cake", "cat.id=1003", "cat.name=Cat",
                "dan.id=1004", "dan.name=Dan");
        social.face("bob");
        // The grey picture has no face, so cat's face check records 2 and its row shows a cross.
        social.plain("cat");
        social.face("dan");
        app.getHaarPeer().storeHaarFiles(); // as start-up does
    }

    /**
     * Carries the screen name under the same extra key that CreateActivity puts on the intent it
     * starts, as the first test checks.
     */
    private static Intent followers(String name) {
        return new Intent(GlobalStore.getInstance(), TwitterFollowers.class).putExtra(TwitterFollowers.TWITTER_SCREEN_NAME_KEY, name);
    }

    /**
     * Compares constant states because each getDrawable call returns a new Drawable object, and
     * two loads of one resource share a ConstantState. A row with no drawable yet gives false, so
     * polling can go on.
     */
    private static boolean shows(View row, int drawable) {
        ImageView v = (ImageView) row.findViewById(R.id.facefound);
        return v.getDrawable() != null
                && v.getDrawable().getConstantState() == v.getContext().getDrawable(drawable).getConstantState();
    }

    /**
     * Scans every cached Twitter row and returns the foundface column of the last row with this
     * screen name. It returns -1 when no row matches, so a poll before the check ends simply
     * fails.
     */
    private int foundFace(String screenName) {
        Cursor c = db.fetchAllTwitter();
        int found = -1;
        while (c.moveToNext())
            if (screenName.equals(c.getString(c.getColumnIndexOrThrow("screenname"))))
                found = c.getInt(c.getColumnIndexOrThrow("foundface"));
        c.close();
        return found;
    }

    /**
     * Bob and dan have face pictures and cat a plain one, so 1 in foundface marks a face found and
     * 2 a face missing.
     */
    private boolean facesChecked() {
        return foundFace("bob") == 1 && foundFace("cat") == 2 && foundFace("dan") == 1;
    }

    @Test
    public void createScreenAsksForTheScreenNameOnceAndForgetsIt() {
        // This stale follower row must be gone by the count check below, which shows that
        // searching a name empties the follower cache.
        db.createTwitterFollower(7, "old", "Old", "http://tweetimag.es/i/old_n");
        CreateActivity create = Robolectric.buildActivity(CreateActivity.class).setup().get();
        View clear = create.findViewById(R.id.twitter_control);
        // With no saved screen name, the control that clears it is hidden.
        assertEquals(View.GONE, clear.getVisibility());
        create.findViewById(R.id.twitter_create).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        View search = dialog.findViewById(R.id.twitter_search);
        // Searching with an empty name field starts no activity and leaves the dialog open.
        search.performClick();
        assertNull(shadowOf(create).getNextStartedActivity());
        assertTrue(dialog.isShowing());

        ((EditText) dialog.findViewById(R.id.twitter_screen_name)).setText("ann");
        search.performClick();
        Intent opened = shadowOf(create).getNextStartedActivity();
        assertEquals(TwitterFollowers.class.getName(), opened.getComponent().getClassName());
        assertEquals("ann", opened.getStringExtra(TwitterFollowers.TWITTER_SCREEN_NAME_KEY));
        assertFalse(dialog.isShowing());
        assertEquals(0, db.fetchAllTwitter().getCount());
        assertEquals(View.VISIBLE, clear.getVisibility());

        // A fresh CreateActivity restores the saved name, so create opens the followers screen at
        // once without asking.
        create = Robolectric.buildActivity(CreateActivity.class).setup().get();
        create.findViewById(R.id.twitter_create).performClick();
        assertEquals("ann", shadowOf(create).getNextStartedActivity().getStringExtra(TwitterFollowers.TWITTER_SCREEN_NAME_KEY));
        clear = create.findViewById(R.id.twitter_control);
        assertEquals(View.VISIBLE, clear.getVisibility());
        // Clearing forgets the session: restore gives null, the control hides again, and create no
        // longer starts an activity directly.
        clear.performClick();
        assertNull(TwitterSessionStore.restore(create));
        assertEquals(View.GONE, clear.getVisibility());
        create.findViewById(R.id.twitter_create).performClick();
        assertNull(shadowOf(create).getNextStartedActivity());
    }

    @Test
    public void friendsAreFetchedOnceAndListedWithPicturesAndTheFaceCheck() throws Exception {
        // setup runs create, start and resume, but the list fills from background tasks, so the
        // test polls for it.
        ActivityController<TwitterFollowers> c = Robolectric.buildActivity(TwitterFollowers.class, followers("ann")).setup();
        final ListView list = c.get().getListView();
        until("the friends listed", () -> list.getChildCount() == 3);
        assertEquals("Bob", ((TextView) list.getChildAt(0).findViewById(R.id.twitter_name)).getText().toString());
        // Waits for the database rows first and only then for the views that reflect them. The
        // ticks and pictures reach the rows later.
        until("faces checked", this::facesChecked);
        until("ticks and a cross", () -> shows(list.getChildAt(0), R.drawable.tick) && shows(list.getChildAt(1), R.drawable.cross));
        until("pictures", () -> ((ImageView) list.getChildAt(0).findViewById(R.id.twitter_image)).getDrawable() instanceof BitmapDrawable);
        // After the first screen is torn down, the second screen lists 3 rows while the cache
        // still holds 3, not 6. This shows the friends were not fetched and stored a second time.
        c.pause().stop().destroy();

        final ListView again = Robolectric.buildActivity(TwitterFollowers.class, followers("ann")).setup().get().getListView();
        until("the friends listed again", () -> again.getChildCount() == 3);
        assertEquals(3, db.fetchAllTwitter().getCount());
    }

    @Test
    public void allPagesOfFriendsLoadedWhilePausedAreListedOnResume() throws Exception {
        // Replaces the @Before people with ann and 101 friends, f0 to f100, whose ids run from
        // 2000 to 2100.
        List<String> people = new ArrayList<>(Arrays.asList("ann.id=1001"));
        StringBuilder friends = new StringBuilder("ann.friends=");
        for (int i = 0; i < 101; i++) {
            people.add("f" + i + ".id=" + (2000 + i));
            friends.append(" f").append(i);
        }
        people.add(friends.toString());
        social.people(people.toArray(new String[0]));
        // The held task takes the single AsyncTask slot first, so the screen's loading cannot
        // start before countDown.
        CountDownLatch hold = holdTasks();
        ActivityController<TwitterFollowers> c = Robolectric.buildActivity(TwitterFollowers.class, followers("ann")).setup();
        // Pausing before the release makes every loaded result reach the activity while it is
        // paused.
        c.pause();
        hold.countDown();
        // Waits until the queued tasks end and runs what they posted to the main thread, all still
        // while paused.
        tasksDone();
        c.resume();
        // On resume, all 101 friends are in the adapter and the dialog with id 1 is closed.
        assertEquals(101, c.get().getListAdapter().getCount());
        assertFalse(shadowOf(c.get()).getDialogById(1).isShowing()); // the loading dialog
    }

    @Test
    public void aTapMakesTheAvatarFromTheLatestTweetOrTheDefaultComment() throws Exception {
        final ListView list = Robolectric.buildActivity(TwitterFollowers.class, followers("ann")).setup().get().getListView();
        // Taps wait for the face check so that each row's result is known; a tap on cat relies on
        // its failure.
        until("faces checked", this::facesChecked);

        // Position 0 is Bob, the first row as the listing test shows; a null view is enough for
        // the click listener.
        list.performItemClick(null, 0, list.getItemIdAtPosition(0));
        until("Bob's avatar", () -> noteTitled("Bob") > 0);
        tasksDone(); // the follow and avatar rows come after the note
        long bob = noteTitled("Bob");
        // Bob's note takes his post as its body with "en" as language and gets a face row, a
        // follow row and an avatar row naming "bob".
        assertEquals("Off to the beach", note(bob, "body"));
        assertEquals("en", note(bob, "lang"));
        assertNotNull(db.fetchFace(Long.parseLong(note(bob, "faceid"))));
        assertNotNull(db.fetchFollow(bob));
        assertEquals("bob", db.fetchTwitterAvatar(bob).getString(1));

        // Dan has no posts, so his note gets the default avatar comment in the device's language.
        list.performItemClick(null, 2, list.getItemIdAtPosition(2));
        until("Dan's avatar", () -> noteTitled("Dan") > 0);
        long dan = noteTitled("Dan");
        assertEquals(app.getString(R.string.default_avatar_comment), note(dan, "body"));
        assertEquals(Locale.getDefault().getLanguage(), note(dan, "lang"));

        // Cat's picture has no face, so the tap shows the face failure toast and no note is titled
        // Cat.
        list.performItemClick(null, 1, list.getItemIdAtPosition(1));
        until("no face in Cat's picture", () -> app.getString(R.string.twitter_face_failure).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(-1, noteTitled("Cat"));
    }

    @Test
    public void noteScreenUpdatesFromTwitter() throws Exception {
        // A note tied to bob through an avatar row; the note screen is opened on it by its _id
        // extra.
        long id = db.createNote("Bob", "Old words", 0.0, 0.0, 0, "en", null);
        db.createTwitterAvatar(id, "bob");
        DisplayAction screen = Robolectric.buildActivity(DisplayAction.class, new Intent().putExtra("_id", id)).setup().get();
        View update = screen.findViewById(R.id.update_external);
        final String success = app.getString(R.string.comment_update_success);

        // The first update replaces "Old words" with Bob's post, both in the database and on the
        // screen.
        update.performClick();
        until("the new tweet", () -> success.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Off to the beach", note(id, "body"));
        assertEquals("Off to the beach", ((TextView) screen.findViewById(R.id.comment)).getText().toString());

        // The note is dated back, and the next update of the same tweet still reports success. Its
        // cdate then moves off the aged value.
        age(id);
        // Resets the toast record, since the success toast from the first update would satisfy the
        // next wait at once.
        ShadowToast.reset();
        update.performClick();
        until("the same tweet", () -> success.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Off to the beach", note(id, "body"));
        assertNotEquals("2000-01-01 00:00:00", note(id, "cdate"));

        // Rewriting the people file without bob leaves the server with no such user, so the update
        // fails and the body stays.
        social.people("ann.id=1001");
        update.performClick();
        until("the failure", () -> app.getString(R.string.comment_update_failure).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Off to the beach", note(id, "body"));
    }

    @Test
    public void startUpUpdatesOldTwitterAvatarsThenRecalculatesTheScene() throws Exception {
        final long id = db.createNote("Bob", "Old words", 0.0, 0.0, 0, "en", null);
        db.createTwitterAvatar(id, "bob");
        // The aged date makes this avatar one that start-up should refresh.
        age(id);
        startUp();

        final LocationPeer scene = app.getLocPeer();
        // Each round moves any pending geo items into the live scene and then looks for the
        // drawable keyed by the note with the new text.
        until("the scene shows the new tweet", () -> {
            if (scene.isPendingGeoItems())
                scene.makePendingLive();
            for (GeoDrawable g : scene.getGeoItems())
                if (g.getKey() == id && "Off to the beach".equals(g.getText()))
                    return true;
            return false;
        });
        assertEquals("Off to the beach", note(id, "body"));
    }
}
