/*
 * Drives NoteEdit in its two modes: State 0 makes a new note, and State 4 edits the note given by
 * _id. Before each test, start-up data and a TTS engine with three languages are set on the app.
 * After each test, the yaw GeoDrawable keeps is reset. The tests cover saving a new note five
 * metres ahead with its avatar, language and voice recording. They also cover keeping a note's
 * language when editing, deleting its recording, and choosing and deleting faces, with Cancel
 * removing only a face captured for the new note.
 */
package com.dratatra.notes;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.media.MediaRecorder;
import android.speech.tts.TextToSpeech;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.dratatra.R;
import com.dratatra.activity.DisplayAction;
import com.dratatra.activity.GlobalStore;
import com.dratatra.activity.NoteEdit;
import com.dratatra.db.NotesDbAdapter;
import com.dratatra.view.gl.GeoDrawable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.Locale;

/** NoteEdit, opened as CreateActivity (state 0) and DisplayAction's Edit (state 4) open it. */
@RunWith(RobolectricTestRunner.class)
public class NoteEditTest {

    private GlobalStore app;
    private NotesDbAdapter db;

    @Before
    public void startUp() {
        app = GlobalStore.getInstance();
        db = app.getNotesDb();
        // Host.started creates the default face and the welcome avatar note that the face tests
        // rely on, and sets the location to 51.5, -0.1.
        Host.started();
        // the AR screen's TTS engine, here with English, French and Italian
        for (Locale l : new Locale[] {Locale.ENGLISH, Locale.FRENCH, Locale.ITALIAN})
            ShadowTextToSpeech.addLanguageAvailability(l);
        // The shadow TTS reports only these three locales as available, and the language dialog
        // lists them in this order, followed by Other.
        app.getTtsPeer().setTts(new TextToSpeech(app, null), app.getResources());
    }

    @After
    public void yaw() {
        // GeoDrawable holds the last yaw statically, so a 90 set in one test would otherwise carry
        // into the next.
        GeoDrawable.setLastYaw(0);
    }

    private NoteEdit open(Long id, int state) {
        Intent i = new Intent(app, NoteEdit.class).putExtra("State", state);
        if (id != null)
            i.putExtra("_id", id);
        return Robolectric.buildActivity(NoteEdit.class, i).setup().get();
    }

    /** A new note's screen, given a face captured for it. */
    private NoteEdit openWithCapturedFace(long face) {
        NoteEdit edit = open(null, 0);
        // createFace starts another screen for a result. The test answers with RESULT_OK and the
        // face id, so NoteEdit treats that face as captured for this note.
        edit.findViewById(R.id.createFace).performClick();
        Intent capture = shadowOf(edit).getNextStartedActivityForResult().intent;
        shadowOf(edit).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("faceid", face));
        return edit;
    }

    private static AlertDialog languages(Activity edit) {
        edit.findViewById(R.id.lang).performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Walks all notes and returns the cursor positioned on the first row with the given title. A
     * missing title fails the test.
     */
    private Cursor note(String title) {
        Cursor c = db.fetchAllNotes();
        while (c.moveToNext())
            if (title.equals(c.getString(c.getColumnIndexOrThrow("title"))))
                return c;
        throw new AssertionError("no note " + title);
    }

    private static String s(Cursor c, String column) {
        return c.getString(c.getColumnIndexOrThrow(column));
    }

    private static boolean shows(Activity a, int image, int drawable) {
        // Two drawables loaded from one resource are separate objects, so the check compares their
        // shared constant state.
        return ((ImageView) a.findViewById(image)).getDrawable().getConstantState()
                == a.getDrawable(drawable).getConstantState();
    }

    @Test
    public void aNewNoteIsSavedFiveMetresAheadWithItsAvatarLanguageAndVoice() throws Exception {
        GeoDrawable.setLastYaw(90); // facing east, as the sensors last said
        app.loadModels(name -> { }); // the scene as start-up readies it
        app.getLocPeer().allowRecalulations();
        NoteEdit edit = open(null, 0);
        ((EditText) edit.findViewById(R.id.title)).setText("Hi");
        ((EditText) edit.findViewById(R.id.body)).setText("Hello there");
        ((Gallery) edit.findViewById(R.id.galleryAvatar)).performItemClick(null, 0, 0);
        assertTrue(shows(edit, R.id.avatarImage, R.drawable.bee));

        // TTS's languages and Other; the last real one can be chosen
        AlertDialog lang = languages(edit);
        ListAdapter items = lang.getListView().getAdapter();
        // Three TTS languages plus Other make four items, with Other last.
        assertEquals(4, items.getCount());
        assertEquals("English", items.getItem(0).toString());
        assertEquals(edit.getString(R.string.other_lang), items.getItem(3).toString());
        // Item 2 is Italian, which the save below stores as "it".
        shadowOf(lang).clickOnItem(2);
        Host.press(lang, BUTTON_POSITIVE);

        // voice: a cancelled recording goes; a stopped one plays
        Button rec = edit.findViewById(R.id.recordAudio), play = edit.findViewById(R.id.playAudio);
        // The recorder is read from NoteEdit's private field so the test can learn the output path
        // its shadow was given.
        MediaRecorder recorder = ReflectionHelpers.getField(edit, "recorder");
        rec.performClick();
        // The shadow recorder writes no file, so one is created at that path. The negative button
        // must delete it and leave Play hidden.
        File cancelled = Host.file(new File(shadowOf(recorder).getOutputPath()).getName());
        Host.press(ShadowAlertDialog.getLatestAlertDialog(), BUTTON_NEGATIVE);
        assertFalse(cancelled.exists());
        assertEquals(GONE, play.getVisibility());
        rec.performClick();
        String voice = Host.file(new File(shadowOf(recorder).getOutputPath()).getName()).getPath();
        // Stopping with the positive button keeps the file, hides Record, and shows Play and
        // Delete.
        Host.press(ShadowAlertDialog.getLatestAlertDialog(), BUTTON_POSITIVE);
        assertEquals(GONE, rec.getVisibility());
        assertEquals(VISIBLE, play.getVisibility());
        assertEquals(VISIBLE, edit.findViewById(R.id.delAudio).getVisibility());
        // Every source is reported as 500 ms long, so one second of main-looper time lets playback
        // complete.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        play.performClick();
        // Play is made unclickable while the recording plays and clickable again once playback
        // completes.
        assertFalse(play.isClickable());
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(play.isClickable());

        edit.findViewById(R.id.save).performClick();
        assertTrue(edit.isFinishing());
        // A new note's save just finishes the screen, starting no other activity.
        assertNull(shadowOf(edit).getNextStartedActivity());
        Cursor n = note("Hi");
        assertEquals("Hello there", s(n, "body"));
        assertEquals("bee", s(n, "avatarid"));
        assertEquals("it", s(n, "lang"));
        assertEquals(voice, s(n, "recpath"));
        Cursor faces = db.fetchAllFaces();
        faces.moveToFirst();
        // The saved note takes the first stored face, the default one from start-up.
        assertEquals(faces.getLong(0), n.getLong(n.getColumnIndexOrThrow("faceid")));
        float[] distBearing = new float[2];
        // Computes distance and initial bearing from the user's location to the saved note.
        // Expecting 5 m at 90° means the note was placed five metres along the yaw of 90 set
        // above.
        Location.distanceBetween(51.5, -0.1, n.getDouble(n.getColumnIndexOrThrow("lat")),
                n.getDouble(n.getColumnIndexOrThrow("lng")), distBearing);
        assertEquals(5, distBearing[0], 0.05);
        assertEquals(90, distBearing[1], 0.5);
        // Waits until the location peer's isPendingGeoItems holds after the save.
        Host.runUntil(app.getLocPeer()::isPendingGeoItems);
    }

    @Test
    public void editingKeepsTheNotesLanguageAndDeletesItsVoice() throws Exception {
        Cursor faces = db.fetchAllFaces();
        faces.moveToFirst();
        File voice = Host.file("audio1.3gp");
        // An existing note in French, with the "dancer" avatar and a recording file on disk.
        long id = db.createNote("Old", "text", 51.5, -0.1, 2, faces.getLong(0), "dancer", "fr", voice.getPath());

        NoteEdit edit = open(id, 4);
        assertEquals("Old", ((EditText) edit.findViewById(R.id.title)).getText().toString());
        assertTrue(shows(edit, R.id.avatarImage, R.drawable.dancer));
        ((EditText) edit.findViewById(R.id.title)).setText("New");
        edit.findViewById(R.id.save).performClick();
        Cursor n = note("New");
        assertEquals("fr", s(n, "lang"));
        assertEquals("dancer", s(n, "avatarid"));
        // In edit mode, save starts DisplayAction rather than only finishing.
        assertEquals(DisplayAction.class.getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());

        // the dialog opens on French, and OK keeps it
        edit = open(id, 4);
        AlertDialog lang = languages(edit);
        // French sits at position 1 of English, French, Italian, Other, so the dialog opens
        // checked on the note's language, and OK keeps it.
        assertEquals(1, lang.getListView().getCheckedItemPosition());
        Host.press(lang, BUTTON_POSITIVE);
        edit.findViewById(R.id.save).performClick();
        assertEquals("fr", s(note("New"), "lang"));
        // and a language TTS doesn't offer stays too
        long de = db.createNote("Alt", "", 51.5, -0.1, 0, "de", null);
        // German is not among the TTS languages, yet a save that never opens the dialog keeps
        // "de".
        open(de, 4).findViewById(R.id.save).performClick();
        assertEquals("de", s(note("Alt"), "lang"));

        edit = open(id, 4);
        // Deleting the voice removes the file and clears recpath in the database at once, before
        // any save, and shows Record again.
        edit.findViewById(R.id.delAudio).performClick();
        assertEquals(edit.getString(R.string.recording_removed), ShadowToast.getTextOfLatestToast());
        assertFalse(voice.exists());
        assertNull(s(note("New"), "recpath"));
        assertEquals(VISIBLE, edit.findViewById(R.id.recordAudio).getVisibility());
        // Back in edit mode finishes the screen and starts DisplayAction.
        Host.back(edit);
        assertTrue(edit.isFinishing());
        assertEquals(DisplayAction.class.getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void facesAreChosenAndDeletedButNeverTheLastAndCancelDropsOnlyACapturedOne() throws Exception {
        Cursor welcome = note(app.getString(R.string.welcome_avatar_title));
        long def = welcome.getLong(welcome.getColumnIndexOrThrow("faceid"));
        // With the welcome note deleted, the gallery holds just two faces: the default one and the
        // one made next.
        db.deleteNote(welcome.getLong(0)); // the user deleted the welcome avatar
        long second = Host.face("second");

        NoteEdit edit = open(null, 0);
        Gallery faces = edit.findViewById(R.id.gallery1);
        assertEquals(2, faces.getAdapter().getCount());
        // Position 1 is the face made here, as the check after the confirmed delete shows.
        faces.performItemClick(null, 1, 1);
        edit.findViewById(R.id.deleteFace).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(edit.getString(R.string.deleting_face), shadowOf(ask).getTitle().toString());
        Host.press(ask, BUTTON_POSITIVE);
        assertEquals(0, db.fetchFace(second).getCount());
        assertEquals(1, faces.getAdapter().getCount());

        // the last face stays, and the user is told
        edit.findViewById(R.id.deleteFace).performClick();
        // With a single face left, Delete opens no confirm dialog, only a toast, and that face
        // stays.
        assertFalse(ask.isShowing());
        assertEquals(edit.getString(R.string.face_deleted_oneface), ShadowToast.getTextOfLatestToast());
        edit.findViewById(R.id.cancel).performClick();
        assertTrue(edit.isFinishing());
        // Cancel on a new note with no captured face deletes no face.
        assertEquals(1, db.fetchFace(def).getCount());

        // a face captured for the new note goes with it
        long captured = Host.face("captured");
        edit = openWithCapturedFace(captured);
        edit.findViewById(R.id.cancel).performClick();
        // Cancel deletes the face captured for this new note and leaves the default face.
        assertEquals(0, db.fetchFace(captured).getCount());
        assertEquals(1, db.fetchFace(def).getCount());

        // a captured face deleted by hand is not deleted again on Cancel
        captured = Host.face("captured again");
        edit = openWithCapturedFace(captured);
        edit.findViewById(R.id.deleteFace).performClick();
        Host.press(ShadowAlertDialog.getLatestAlertDialog(), BUTTON_POSITIVE);
        assertEquals(0, db.fetchFace(captured).getCount());
        // The captured face is already gone. Cancel must still finish the screen without touching
        // the default face.
        edit.findViewById(R.id.cancel).performClick();
        assertTrue(edit.isFinishing());
        assertEquals(1, db.fetchFace(def).getCount());
    }
}
