/*
 * Drives DisplayAction through Robolectric on notes written straight into the notes database, with
 * the device's location set by Host.started. The tests check what the screen shows: title,
 * comment, distance, source, face thumbnail and avatar. They also check the intents its buttons
 * start, the follow toggle, deletion behind a confirm dialog and a failed Twitter update. The
 * State extra decides where the screen leads. With 1, Back starts ListNotes and keeps the screen.
 * With none, a confirmed delete starts AugRealityActivity and finishes the screen.
 */
package com.dratatra.notes;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dratatra.R;
import com.dratatra.activity.AugRealityActivity;
import com.dratatra.activity.DisplayAction;
import com.dratatra.activity.GlobalStore;
import com.dratatra.activity.ListNotes;
import com.dratatra.activity.NoteEdit;
import com.dratatra.db.NotesDbAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;

/** The note screen, opened as the notes list (state 1) and the AR screen (no state) open it. */
@RunWith(RobolectricTestRunner.class)
public class DisplayActionTest {

    private NotesDbAdapter db;

    @Before
    public void startUp() {
        Host.started(); // here at 51.5, -0.1
        // The tests write rows into the same database the screen reads through GlobalStore, so
        // notes made here are the ones the screen loads.
        db = GlobalStore.getInstance().getNotesDb();
    }

    /**
     * Builds the screen for note id and runs it through setup, which creates, starts and resumes
     * it. A null state leaves the State extra out, as the AR screen does.
     */
    private static ActivityController<DisplayAction> open(long id, Integer state) {
        Intent i = new Intent(GlobalStore.getInstance(), DisplayAction.class).putExtra("_id", id);
        if (state != null)
            i.putExtra("State", state);
        return Robolectric.buildActivity(DisplayAction.class, i).setup();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String next(Activity a) {
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void showsANoteWithItsIntentsAndChainAndBackReturnsToTheList() throws Exception {
        long face = Host.face("f");
        Cursor f = db.fetchFace(face);
        String large = f.getString(f.getColumnIndexOrThrow("path"));
        // The note lies 0.004 degrees of latitude north of the user, which the screen must show in
        // metres.
        long id = db.createNote("Near", "Hi", 51.504, -0.1, 2, face, "bee", "en", null);

        ActivityController<DisplayAction> screen = open(id, 1);
        DisplayAction show = screen.get();
        assertEquals("Near", text(show, R.id.title));
        assertEquals("Hi", text(show, R.id.comment));
        // 0.004 degrees × about 111.2 km per degree ≈ 445 m, shown as a whole number of metres.
        assertEquals("Distance: 445m from you", text(show, R.id.distence));
        assertTrue(text(show, R.id.update_time).startsWith("Last updated: "));
        assertEquals(show.getString(R.string.camera_derived), text(show, R.id.external));
        ImageView thumb = show.findViewById(R.id.faceImage);
        // The face picture Host.face writes is 120×150, so a thumbnail 150 high means the picture
        // is shown at its stored height.
        assertEquals(150, ((BitmapDrawable) thumb.getDrawable()).getBitmap().getHeight());
        assertSame(show.getDrawable(R.drawable.bee).getConstantState(),
                ((ImageView) show.findViewById(R.id.avatarImage)).getDrawable().getConstantState());

        show.findViewById(R.id.view_map).performClick();
        Intent map = shadowOf(show).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // View Map sends the note's latitude and longitude as a maps query in an ACTION_VIEW
        // intent.
        assertEquals("http://maps.google.com/maps?f=q&q=(51.504,-0.1)", map.getDataString());
        thumb.performClick();
        Intent image = shadowOf(show).getNextStartedActivity();
        // Tapping the thumbnail opens the face's large image by file URI with an image MIME type.
        assertEquals("file://" + large, image.getDataString());
        assertEquals("image/*", image.getType());
        show.findViewById(R.id.edit).performClick();
        Intent edit = shadowOf(show).getNextStartedActivity();
        assertEquals(NoteEdit.class.getName(), edit.getComponent().getClassName());
        assertEquals(id, edit.getLongExtra("_id", -1));
        // Edit opens NoteEdit on this note's id with State 4, the editing mode.
        assertEquals(4, edit.getIntExtra("State", -1));
        // saved there, the edit comes back to this one note screen
        screen.pause().stop();
        NoteEdit editing = Robolectric.buildActivity(NoteEdit.class, edit).setup().get();
        ((EditText) editing.findViewById(R.id.title)).setText("Edited");
        editing.findViewById(R.id.save).performClick();
        screen.newIntent(shadowOf(editing).getNextStartedActivity()).restart().resume();
        assertEquals("Edited", text(show, R.id.title));

        Button chain = show.findViewById(R.id.chain);
        chain.performClick();
        // Chain writes a follow row for the note and relabels the button Unchain. A second click
        // removes the row and restores the Chain label.
        assertNotNull(db.fetchFollow(id));
        assertEquals(show.getString(R.string.unchain), chain.getText().toString());
        chain.performClick();
        assertNull(db.fetchFollow(id));
        assertEquals(show.getString(R.string.chain), chain.getText().toString());

        Host.back(show);
        // Opened from the list, Back starts ListNotes but does not finish this screen, so the same
        // instance can take the next intent below.
        assertEquals(ListNotes.class.getName(), next(show));
        assertFalse(show.isFinishing());

        // the list opens a note without a face here: neither face nor avatar is left from the last
        long plain = db.createNote("Plain", "", 51.5, -0.1, 0, "en", null);
        // The same instance gets a new intent while paused. On resume it must load the plain note
        // and clear the earlier thumbnail and avatar, not keep them.
        screen.pause().newIntent(new Intent().putExtra("_id", plain).putExtra("State", 1)).resume();
        assertEquals("Plain", text(show, R.id.title));
        assertNull(thumb.getDrawable());
        assertNull(((ImageView) show.findViewById(R.id.avatarImage)).getDrawable());
    }

    @Test
    public void showsKilometresAndDeletesOnlyWhenConfirmed() {
        // 0.0216 degrees north is about 2.4 km, which the screen shows in kilometres as 2km.
        long id = db.createNote("Far", "", 51.5216, -0.1, 0, "en", null);
        DisplayAction show = open(id, null).get();
        assertEquals("Distance: 2km from you", text(show, R.id.distence));

        show.findViewById(R.id.delete).performClick();
        // Negative on the confirm dialog keeps the note. Only the positive button deletes it,
        // starts the AR screen and finishes this one.
        Host.press(ShadowAlertDialog.getLatestAlertDialog(), BUTTON_NEGATIVE);
        assertNotNull(db.fetchNote(id));
        show.findViewById(R.id.delete).performClick();
        Host.press(ShadowAlertDialog.getLatestAlertDialog(), BUTTON_POSITIVE);
        assertNull(db.fetchNote(id));
        assertEquals(AugRealityActivity.class.getName(), next(show));
        assertTrue(show.isFinishing());
    }

    @Test
    public void aFailedTwitterUpdateSaysSo() throws Exception {
        long id = db.createNote("Tweeter", "old", 51.5, -0.1, 0, "en", null);
        // Links the note to a Twitter name, so the screen labels its source with that name and the
        // external update goes to Twitter.
        db.createTwitterAvatar(id, "someone");
        ActivityController<DisplayAction> screen = open(id, null);
        DisplayAction show = screen.get();
        assertEquals("From Twitter: someone", text(show, R.id.external));

        // Twitter can't be reached: its proxy refuses
        int closed;
        // Binding port 0 takes a free port, and the try block closes the socket at once, so later
        // connections to that port are refused.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        // The previous proxy settings are saved so the finally block can put them back for the
        // other tests in this JVM.
        String host = System.getProperty("http.proxyHost"), port = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", "" + closed);
        try {
            show.findViewById(R.id.update_external).performClick();
            // The update works off the main thread and posts its result, so the main looper is run
            // until a toast appears.
            Host.runUntil(() -> ShadowToast.getTextOfLatestToast() != null);

            // an update that ends while the screen is paused leaves no dialog up
            show.findViewById(R.id.update_external).performClick();
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress.isShowing());
            screen.pause();
            // A failure that arrives while the screen is paused must still take the progress
            // dialog down, and resume must not bring it back.
            Host.runUntil(() -> !progress.isShowing());
            screen.resume();
            assertFalse(progress.isShowing());
        } finally {
            restore("http.proxyHost", host);
            restore("http.proxyPort", port);
        }
        assertEquals(show.getString(R.string.comment_update_failure), ShadowToast.getTextOfLatestToast());
        // A failed update leaves the comment as it was.
        assertEquals("old", text(show, R.id.comment));
    }

    /**
     * A null value means the property was unset before, so it is cleared; System.setProperty would
     * throw on a null value.
     */
    private static void restore(String key, String value) {
        if (value == null)
            System.clearProperty(key);
        else
            System.setProperty(key, value);
    }
}
