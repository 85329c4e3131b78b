/*
 * Drives start-up through Robolectric: the splash screen's setup task and its TTS data check, and
 * the dialog shown when voice data is missing. It also covers the location area shown when no fix
 * is known and filled by geocoding a typed place, and the refresh of old social avatars through a
 * local HTTP server used as proxy. Helpers from Start make fixes, build screens, draw frames and
 * wait with until, and findPlace serves both the splash and the AR screen. The default locale and
 * the proxy properties are JVM-wide, so restore puts them back after every test.
 */
package com.dratatra.activity;

import static com.dratatra.host.Start.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Address;
import android.os.Environment;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dratatra.R;
import com.dratatra.db.NotesDbAdapter;
import com.dratatra.host.HostGeocoder;
import com.dratatra.host.RecordingGL;
import com.dratatra.view.gl.GeoDrawable;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

/** Start-up: SplashActivity's InitialSetupTask, then AugRealityActivity's async.InitialSetupTask. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final NotesDbAdapter db = GlobalStore.getInstance().getNotesDb();
    /**
     * Captured when the test object is built, before any test changes the default, so restore can
     * reset it.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restore() {
        // Without this, the German locale set by one test would leak into the tests that run after
        // it.
        Locale.setDefault(locale);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    @Test
    public void firstStartLoadsTheModelsAndMakesTheWelcomeNoteOnce() throws Exception {
        // The welcome note is expected to carry language de under this locale.
        Locale.setDefault(Locale.GERMANY);
        networkFix(51.5, -0.1);
        StringBuilder texts = new StringBuilder();
        // Answering the TTS check with PASS lets the splash go on and start the AR screen.
        Intent ar = arScreenIntent(splash(texts), null, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS);
        assertEquals(AugRealityActivity.class.getName(), ar.getComponent().getClassName());
        // texts collects the splash's progress messages; the assertion also fixes their order.
        assertEquals("Loading the models... | Loading Head... | Loading Dancer... | Loading Bee... | Loading Beetle..."
                + " | Starting Dratatra...", texts.toString());
        assertTrue(GlobalStore.getInstance().isInitalChecksDone());

        // The face pictures and the Haar cascade are written under external storage, each with
        // some content.
        File dir = new File(Environment.getExternalStorageDirectory(), "data/com.dratatra");
        for (String f : new String[] {"defLarge1.png", "defsmall1.png", "haarcascade_frontalface_alt2.xml"})
            assertTrue(f, new File(dir, f).length() > 0);
        Cursor note = db.fetchAllNotes();
        assertEquals(1, note.getCount());
        note.moveToFirst();
        // title, avatar and language
        assertEquals("Welcome beetle de", note.getString(1) + " " + note.getString(8) + " " + note.getString(10));
        // The welcome note's follow row holds 5.0 in its second column.
        assertEquals(5.0, db.fetchFollow(note.getLong(0)).getDouble(1), 0);

        // the next start finds the face files and makes nothing again
        arScreenIntent(splash(new StringBuilder()), null, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS);
        // A second start creates no further note and no further face.
        assertEquals(1, db.fetchAllNotes().getCount());
        assertEquals(1, db.fetchAllFaces().getCount());
    }

    @Test
    public void bothTtsDialogAnswersGoOn() throws Exception {
        networkFix(51.5, -0.1);
        // Each button gets its own fresh splash, so the two runs don't share started activities.
        for (int button : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            final SplashActivity splash = splash(new StringBuilder());
            // until retries the answer until the splash has asked for the check; a FAIL answer
            // brings up the dialog.
            until(() -> answerTtsCheck(splash, TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL));
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(app.getString(R.string.tts_data_needed), shadowOf(d).getMessage().toString());
            d.getButton(button).performClick();
            idle();
            List<String> started = new ArrayList<String>();
            // Drains every started activity, keeping its action where it has one and its class
            // name otherwise.
            for (Intent i; (i = shadowOf(splash).getNextStartedActivity()) != null; )
                started.add(i.getAction() != null ? i.getAction() : i.getComponent().getClassName());
            assertTrue(started.contains(AugRealityActivity.class.getName()));
            // Both answers start the AR screen, but only the positive one also starts the TTS data
            // install.
            assertEquals(button == DialogInterface.BUTTON_POSITIVE, started.contains(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA));
        }
    }

    /**
     * Builds a UK-locale address at lat and longitude -0.1, with each extra string as one address
     * line; the choice list joins the lines with ", ", as in "Pub Lane 1, Town".
     */
    private static Address address(double lat, String... lines) {
        Address a = new Address(Locale.UK);
        for (int i = 0; i < lines.length; i++)
            a.setAddressLine(i, lines[i]);
        a.setLatitude(lat);
        a.setLongitude(-0.1);
        return a;
    }

    private static void search(Activity screen, String place) {
        ((TextView) screen.findViewById(R.id.location)).setText(place);
        screen.findViewById(R.id.locFindBut).performClick();
    }

    /** Looks places up in the location area of screen and chooses one: the location is set. */
    private void findPlace(Activity screen) throws Exception {
        // The host geocoder answers from this map, so "Nowhere", which has no entry, ends in the
        // failure toast.
        HostGeocoder.places.put("Pub", Arrays.asList(address(51.1, "The Pub"), address(51.2, "Pub Lane 1", "Town")));
        HostGeocoder.places.put("Bar", Arrays.asList(address(51.3, "The Bar")));
        search(screen, "Nowhere");
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.location_query_failed), ShadowToast.getTextOfLatestToast());

        search(screen, "Pub");
        until(() -> ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = d.getListView();
        assertEquals("The Pub", list.getAdapter().getItem(0));
        assertEquals("Pub Lane 1, Town", list.getAdapter().getItem(1));
        // Picks the second row and then cancels; the toast that follows asks to try again.
        list.performItemClick(list, 1, 1);
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(app.getString(R.string.try_again), ShadowToast.getTextOfLatestToast());

        // with no network the search fails, and says so rather than offering the old addresses
        HostGeocoder.offline = true;
        search(screen, "Bar");
        // Waits for either a new toast or a new list dialog, so if old addresses were offered the
        // assertion fails instead of the wait hanging.
        until(() -> !app.getString(R.string.try_again).equals(ShadowToast.getTextOfLatestToast())
                || ShadowAlertDialog.getLatestAlertDialog() != d && ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
        assertEquals(app.getString(R.string.location_query_failed), ShadowToast.getTextOfLatestToast());
        HostGeocoder.offline = false;

        // a new search preselects its first address, and OK takes it
        search(screen, "Bar");
        // d is the earlier dialog, so this waits for the new one with its list built.
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != d && ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
        // OK without a tap takes the preselected first address, The Bar at 51.3.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(51.3, GlobalStore.getInstance().getLocPeer().getLocation().getLatitude(), 1e-9);
        assertTrue(GlobalStore.getInstance().getLocPeer().isLocationSet());
    }

    @Test
    public void unknownLocationShowsTheAreaAndAGeocodedChoiceOpensTheArScreen() throws Exception {
        final SplashActivity splash = splash(new StringBuilder());
        final View area = splash.findViewById(R.id.locationArea);
        // the TTS check's screen pauses the splash, which resumes with the answer
        until(() -> shadowOf(splash).peekNextStartedActivityForResult() != null);
        // Pause, answer and resume in this order reproduce the TTS check's screen covering the
        // splash and then returning.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(splash);
        answerTtsCheck(splash, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(splash);
        // With no fix known, the splash shows the location area instead of going on.
        until(() -> area.getVisibility() == View.VISIBLE);
        assertFalse(GlobalStore.getInstance().getLocPeer().isLocationSet());
        findPlace(splash);
        // Resuming must not have started the TTS check a second time.
        for (ShadowActivity.IntentForResult i; (i = shadowOf(splash).getNextStartedActivityForResult()) != null; )
            assertNotEquals("a second TTS check", TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, i.intent.getAction());
        // Once a place is chosen, the splash starts the AR screen.
        assertEquals(AugRealityActivity.class.getName(), arScreenIntent(splash, null, 0).getComponent().getClassName());
    }

    @Test
    public void theArScreenAsksForAnUnknownLocationToo() throws Exception {
        // The AR screen is started with no fix at all.
        AugRealityActivity ar = arScreen(new Intent());
        until(() -> ar.findViewById(R.id.locationArea).getVisibility() == View.VISIBLE);
        findPlace(ar);
    }

    /**
     * Twitter and Facebook avatars older than an hour are updated (from a local server standing in
     * for both, which holds its answers until the AR screen is up), then one GEO_UPDATE rebuilds
     * the scene with the new text.
     */
    @Test
    public void splashUpdatesOldSocialAvatarsThenTheSceneIsRebuilt() throws Exception {
        // Synchronized, because the server's handler threads add to the list while the test thread
        // reads it.
        List<String> asked = Collections.synchronizedList(new ArrayList<String>());
        // Holds every response until the scene has been drawn once, so the 4-item check sees the
        // old text.
        CountDownLatch go = new CountDownLatch(1);
        // Port 0 lets the system choose a free port.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            asked.add(ex.getRequestURI().toString());
            try {
                go.await();
            } catch (InterruptedException e) {
            }
            byte[] body = "{\"data\":[{\"message\":\"Out for a walk\"}]}".getBytes();
            // Requests go through the proxy with absolute URIs, so getHost gives the target host;
            // only hosts starting with graph get 200, and the rest get 404 with the same body.
            ex.sendResponseHeaders(ex.getRequestURI().getHost().startsWith("graph") ? 200 : 404, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        // Routes the application's plain HTTP requests to this server; restore clears both
        // properties.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
        try {
            long oldTweet = db.createNote("Ann", "old tweet", 51.5, -0.1, 0, "en", null);
            db.createTwitterAvatar(oldTweet, "ann");
            db.createTwitterAvatar(db.createNote("Bob", "new tweet", 51.5, -0.1, 0, "en", null), "bob");
            long oldPost = db.createNote("Cy", "old post", 51.5, -0.1, 0, "en", null);
            db.createFacebookAvatar(oldPost, 42, "Cy");
            SQLiteDatabase sql = SQLiteDatabase.openDatabase(app.getDatabasePath("data").getPath(), null, 0);
            // Backdates Ann's and Cy's notes by two hours through raw SQL on the "data" database,
            // past the one-hour age; Bob's note stays new and is never fetched.
            sql.execSQL("update notes set cdate = datetime('now', '-2 hours') where _id in (?, ?)", new Object[] {oldTweet, oldPost});
            sql.close();

            networkFix(51.5, -0.1);
            AugRealityActivity ar = arScreen(arScreenIntent(splash(new StringBuilder()), null,
                    TextToSpeech.Engine.CHECK_VOICE_DATA_PASS));
            RecordingGL gl = new RecordingGL();
            frames(ar, gl);
            // Four geo items: the three notes plus the welcome note made at first start.
            assertEquals(4, GlobalStore.getInstance().getLocPeer().getGeoItems().size());
            go.countDown();
            // Exactly two requests come, Ann's timeline and then Cy's feed.
            until(() -> asked.size() == 2);
            assertTrue(asked.get(0), asked.get(0).startsWith("http://api.twitter.com/1/statuses/user_timeline.json?screen_name=ann&"));
            assertEquals("http://graph.facebook.com/42/feed", asked.get(1));
            // Keeps drawing frames until some geo item carries the served text, which means the
            // scene was rebuilt.
            until(() -> {
                frames(ar, gl);
                for (GeoDrawable g : GlobalStore.getInstance().getLocPeer().getGeoItems())
                    if ("Out for a walk".equals(g.getText()))
                        return true;
                return false;
            });
        } finally {
            // Stops the server even when an assertion fails; 0 means no delay.
            server.stop(0);
        }
    }
}
