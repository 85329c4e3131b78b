/*
 * Runs the AR screen end to end under Robolectric against the shared notes database and
 * GlobalStore. open writes the fixture, builds the activity, answers the speech-data check, draws
 * frames into a RecordingGL and turns the view. Every test calls it first, because it also sets
 * face, left, screen and ar. The tests then act through touches, clicks, fixes and lifecycle
 * steps, and check the location peer's scene items, the recorded GL calls, the label drawing,
 * toasts and started intents.
 */
package com.dratatra.activity;

import static com.dratatra.host.Start.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.os.Environment;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.dratatra.Constants;
import com.dratatra.R;
import com.dratatra.db.NotesDbAdapter;
import com.dratatra.host.RecordingGL;
import com.dratatra.maps.MapOverlays;
import com.dratatra.maps.MapView;
import com.dratatra.utils.GeoUtils;
import com.dratatra.view.gl.GeoDrawable;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.gavaghan.geodesy.GlobalCoordinates;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/**
 * The AR screen at 51.5, -0.1 facing west, with avatars "Left" (50 m at bearing 260), "East" (50 m
 * at 90) and "Far" (280 m at 0) with the astronaut's face; not a first start, so no welcome avatar.
 */
@RunWith(RobolectricTestRunner.class)
public class AugRealityTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final NotesDbAdapter db = GlobalStore.getInstance().getNotesDb();
    /**
     * frames(ar, gl) draws through this recorder; its calls are strings such as "glBindTexture
     * 3553 1" that the tests search.
     */
    private final RecordingGL gl = new RecordingGL();
    private ActivityController<AugRealityActivity> screen;
    private AugRealityActivity ar;
    /**
     * face is the row every note uses; left is the "Left" note's row, checked against the view
     * intent's "_id" and the follow table.
     */
    private long face, left;

    /**
     * Writes a bee note the given metres from 51.5, -0.1 along the bearing, with body title + "
     * text", which the speak and map tests read back; returns its row id.
     */
    private long note(String title, double bearing, double distance) {
        GlobalCoordinates at = GeoUtils.moveBearingDist(51.5, -0.1, bearing, distance);
        return db.createNote(title, title + " text", at.getLatitude(), at.getLongitude(), 2, face, "bee", "en", null);
    }

    /**
     * Returns the "Left" item, or null if no scene item has that title.
     */
    private GeoDrawable open() throws Exception {
        String photo = new File("target/testdata/astronaut.png").getAbsolutePath();
        Constants.DefFace f = new Constants.DefFace();
        face = db.createFace(photo, photo, f.EYES[0], f.EYES[1], f.EYES[2], f.EYES[3], f.MOUTH[0], f.MOUTH[1], f.MOUTH[2], f.MOUTH[3]);
        left = note("Left", 260, 50);
        note("East", 90, 50);
        note("Far", 0, 280);
        File dir = new File(Environment.getExternalStorageDirectory(), "data/com.dratatra");
        dir.mkdirs();
        new File(dir, "defLarge1.png").createNewFile();
        networkFix(51.5, -0.1);
        screen = Robolectric.buildActivity(AugRealityActivity.class).setup();
        ar = screen.get();
        idle();
        answerTtsCheck(ar, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS);
        frames(ar, gl);
        look(270, 0, 8);
        return item("Left");
    }

    /**
     * Scans the location peer's items in order: the first with the title wins, and null means
     * none.
     */
    private static GeoDrawable item(String title) {
        for (GeoDrawable g : GlobalStore.getInstance().getLocPeer().getGeoItems())
            if (g.getTitle().equals(title))
                return g;
        return null;
    }

    /**
     * GeoUtils.distance with 'K' gives kilometres, so 0.05 becomes 50 metres.
     */
    private static double metres(double lat, double lng, GeoDrawable g) {
        return 1000 * GeoUtils.distance(lat, lng, g.getLat(), g.getLng(), 'K');
    }

    /** A finger's touches at points of v, going through the AR screen's window. */
    private void touch(View v, float... xy) {
        long t = SystemClock.uptimeMillis();
        int[] at = new int[2];
        v.getLocationInWindow(at);
        // Points are x, y pairs relative to v: the first is DOWN, the last UP and the rest MOVE,
        // 20 ms apart; touch(dv, 160, 200, 160, 200) is a tap, and a single pair sends only DOWN.
        for (int i = 0; i < xy.length; i += 2)
            ar.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, i == 0 ? MotionEvent.ACTION_DOWN
                    : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, at[0] + xy[i], at[1] + xy[i + 1], 0));
        idle();
    }

    @Test
    public void sensorsGiveYawRadarAndLabelAndSelectTheAvatarFacedInTheDrawnScene() throws Exception {
        GeoDrawable left = open();
        // Facing west is yaw -90; "Left" at bearing 260 is 260 - 270 = -10 degrees off, and "East"
        // at 90 is 180 off.
        assertEquals(-90, GeoDrawable.getLastYaw(), 2);
        assertSame(left, GeoDrawable.getSelected());
        assertEquals(-10, left.getBearingDifference(), 2);
        assertEquals(50, left.getDistence(), 1);
        assertEquals(180, item("East").getBearingDifference(), 2);
        assertEquals(View.VISIBLE, ar.findViewById(R.id.viewbt).getVisibility());

        frames(ar, gl);
        // the face went to GL as a 512 px texture, bound for the head, and the bee's body was drawn;
        // "Left" is projected 10 degrees (100 of the 470 px showing 45 degrees) off the middle
        assertEquals(1, gl.calls.stream().filter(c -> c.startsWith("glTexImage2D 3553 0 6408 512 512")).count());
        assertTrue(gl.calls.contains("glBindTexture 3553 1") && gl.calls.contains("glDrawArrays 4 0 24"));
        assertEquals(160, left.getScreenX(), 1);
        assertEquals(135, left.getScreenY(), 5);
        // its label, red as it is selected
        View dv = ar.findViewById(R.id.drawSurface);
        Bitmap b = Bitmap.createBitmap(dv.getWidth(), dv.getHeight(), Bitmap.Config.ARGB_8888);
        dv.draw(new Canvas(b));
        // Only exactly opaque red pixels count, so anti-aliased edges add nothing and more than
        // 100 needs a solid red area.
        int red = 0;
        for (int i = 0; i < b.getWidth() * b.getHeight(); i++)
            red += b.getPixel(i % b.getWidth(), i / b.getWidth()) == Color.RED ? 1 : 0;
        assertTrue(red > 100);
    }

    @Test
    public void aTapPicksThroughTheRendererAndADragTurnsOrMovesTheSelected() throws Exception {
        open();
        View dv = ar.findViewById(R.id.drawSurface);
        // the one-pixel rasteriser shows the last avatar drawn, "Far"; a picked one stays selected
        touch(dv, 160, 200, 160, 200);
        frames(ar, gl);
        GeoDrawable far = GeoDrawable.getSelected();
        assertEquals("Far", far.getTitle());
        look(270, 0, 8);
        assertSame(far, GeoDrawable.getSelected());

        int turned = far.getScrollRotation();
        // A drag 180 px down, from 200 to 380, whose UP repeats the last point, lowers the scroll
        // rotation by 20.
        touch(dv, 160, 200, 160, 260, 160, 320, 160, 380, 160, 380);
        frames(ar, gl);
        assertEquals(turned - 20, far.getScrollRotation());
        double lat = far.getLat(), lng = far.getLng();
        // A drag 180 px to the right, from 100 to 280, moves the avatar 2 m from where it stood
        // and flags its position as changed.
        touch(dv, 100, 260, 160, 260, 220, 260, 280, 260, 280, 260);
        frames(ar, gl);
        assertEquals(2, metres(lat, lng, far), 0.1);
        assertTrue(far.isPositionChanged());

        // The same tap that picked "Far" now leaves nothing selected.
        touch(dv, 160, 200, 160, 200);
        frames(ar, gl);
        assertNull(GeoDrawable.getSelected());
    }

    @Test
    public void newListHelpAndViewOpenTheirScreens() throws Exception {
        open();
        // Parallel arrays: the click on buttons[i] must start screens[i]; at 3 the view intent
        // must also carry the "Left" row, and at 2 the help screen is walked through.
        int[] buttons = {R.id.newb, R.id.listbt, R.id.helpbt, R.id.viewbt};
        Class<?>[] screens = {CreateActivity.class, ListNotes.class, HelpActivity.class, DisplayAction.class};
        for (int i = 0; i < buttons.length; i++) {
            ar.findViewById(buttons[i]).performClick();
            // Robolectric's getNextStartedActivity takes the intent off the queue, so each click
            // is matched with its own intent.
            Intent started = shadowOf(ar).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            if (i == 3)
                assertEquals(left, started.getLongExtra("_id", 0));
            if (i == 2) {
                HelpActivity help = Robolectric.buildActivity(HelpActivity.class, started).setup().get();
                assertTrue(shadowOf(help.getWindow().getDecorView()).innerText().contains(app.getString(R.string.help_new)));
                // Back opens a new AR screen
                help.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                // Only the down event is sent, which is enough because HelpActivity starts the AR
                // screen and finishes in onKeyDown.
                assertTrue(help.isFinishing());
                assertEquals(AugRealityActivity.class.getName(), shadowOf(help).getNextStartedActivity().getComponent().getClassName());
            }
        }
    }

    @Test
    public void aStoppedScreenSpeaksLiveAgainWhenItComesBack() throws Exception {
        open();
        // Stopping and restarting must make a new speech engine, tested by identity; its init is
        // answered with SUCCESS before the speak button is pressed, and the text spoken is the
        // selected "Left" note's body.
        TextToSpeech first = ShadowTextToSpeech.getLastTextToSpeechInstance();
        screen.pause().stop();
        screen.restart().resume();
        TextToSpeech again = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertNotSame(first, again);
        shadowOf(again).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        ar.findViewById(R.id.speakbt).performClick();
        assertEquals("Left text", shadowOf(again).getLastSpokenText());
    }

    @Test
    public void aDestroyedScreenNoLongerHearsTheOrientation() throws Exception {
        open();
        // Both panels are registered as orientation listeners in GlobalStore while the screen
        // lives, and destroy must remove each.
        List<View> layouts = Arrays.asList(ar.findViewById(R.id.acontrol_panel), ar.findViewById(R.id.top_panel));
        assertTrue(GlobalStore.getInstance().oListeners.containsAll(layouts));
        View map = ar.findViewById(R.id.mapview);
        screen.pause().stop().destroy();
        for (View v : layouts)
            assertFalse(GlobalStore.getInstance().oListeners.contains(v));
        // A flat turn after a new AR screen opens leaves the destroyed screen's map GONE, though a
        // flat phone shows the map on a live screen.
        arScreen(new Intent()); // the next AR screen
        look(270, 90, 4);
        assertEquals(View.GONE, map.getVisibility());
    }

    @Test
    public void chainWritesTheFollowRowAndUnchainRebuildsThePosition() throws Exception {
        GeoDrawable left = open();
        ar.findViewById(R.id.chainbt).performClick();
        assertTrue(left.isFollowing());
        // Chaining writes a follow row for the "Left" note with its bearing, 260, in column 2.
        assertEquals(260, db.fetchFollow(this.left).getDouble(2), 1);

        // 100 m on, the chained avatar is still 50 m away at 260
        GlobalCoordinates north = GeoUtils.moveBearingDist(51.5, -0.1, 0, 100);
        networkFix(north.getLatitude(), north.getLongitude());
        // Unchaining after the 100 m move deletes the row and places the avatar from the new fix,
        // not its old spot.
        ar.findViewById(R.id.chainbt).performClick();
        assertFalse(left.isFollowing());
        assertTrue(left.isPositionChanged()); // for LocationPeer's save timer
        assertNull(db.fetchFollow(this.left));
        assertEquals(50, metres(north.getLatitude(), north.getLongitude(), left), 1);
        assertEquals(260, GeoUtils.calcBearing(north.getLatitude(), north.getLongitude(), left.getLat(), left.getLng()), 1);
    }

    @Test
    public void gatherRingsTheAvatarsNearerThan250mAndUngatherPutsThemBack() throws Exception {
        GeoDrawable left = open();
        double lat = left.getLat(), lng = left.getLng();
        ar.findViewById(R.id.gatherbt).performClick();
        // Only "Left" and "East", at 50 m, are within 250 m; "Far" at 280 m stays put, and each
        // gathered one sits 5 m from the fix.
        assertEquals(2, GeoDrawable.getNumGathered());
        Location me = GlobalStore.getInstance().getLocPeer().getLocation();
        for (GeoDrawable g : GlobalStore.getInstance().getLocPeer().getGeoItems()) {
            assertEquals(g.getTitle(), !g.getTitle().equals("Far"), g.isGathered());
            if (g.isGathered())
                assertEquals(5, metres(me.getLatitude(), me.getLongitude(), g), 0.1);
        }
        ar.findViewById(R.id.gatherbt).performClick();
        assertFalse(GeoDrawable.isGeoGathered());
        // Ungathering puts "Left" back within a micrometre of where it was.
        assertEquals(0, metres(lat, lng, left), 1e-6);
    }

    @Test
    public void aFlatPhoneShowsTheMapWithMarkersAndATapShowsTheirSnippets() throws Exception {
        open();
        // Chaining "Left" here is what the last toast counts.
        ar.findViewById(R.id.chainbt).performClick();
        look(270, 90, 4);
        MapView map = (MapView) ar.findViewById(R.id.mapview);
        assertEquals(View.VISIBLE, map.getVisibility());
        // at zoom 18 the map shows about 300 by 170 m: "Far" is off it, chained "Left" has no marker
        final MapOverlays notes = (MapOverlays) map.getOverlays().get(0);
        until(() -> notes.size() == 1);
        // zoomed out a step, "East" comes out from under the help button
        touch(((ViewGroup) map.getChildAt(0)).getChildAt(0), 10, 10, 10, 10);
        until(() -> notes.size() == 1);
        // "East" is 50 m east of the middle, its marker above its point
        float x = map.getWidth() * (0.5f + (float) (GeoUtils.moveBearingDist(51.5, -0.1, 90, 50).getLongitude() + 0.1)
                * 1e6f / map.getLongitudeSpan());
        float y = map.getHeight() / 2f - 5;
        touch(map, x, y, x, y);
        assertEquals("East : East text", ShadowToast.getTextOfLatestToast());
        // A tap at the middle toasts the chained count: one avatar, "Left".
        touch(map, map.getWidth() / 2f, y, map.getWidth() / 2f, y);
        assertEquals("1 " + app.getString(R.string.chained_total), ShadowToast.getTextOfLatestToast());
    }
}
