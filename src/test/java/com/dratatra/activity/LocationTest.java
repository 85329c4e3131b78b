/*
 * Checks that a network fix moves the location peer and, once its geo items are pending and frames
 * are drawn, changes which notes are in the scene. Also checks that the last fix survives
 * onTerminate and that the next onCreate reads it back, marked as coming from the database.
 */
package com.dratatra.activity;

import static com.dratatra.host.Start.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.location.Location;

import com.dratatra.db.NotesDbAdapter;
import com.dratatra.geo.LocationPeer;
import com.dratatra.host.RecordingGL;
import com.dratatra.view.gl.GeoDrawable;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Location: network fixes and the location kept from one start to the next. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {

    /**
     * Reads the titles from the peer's current geo items on each call, so every assertion sees the
     * scene as the latest frames left it.
     */
    private static List<String> scene() {
        List<String> titles = new ArrayList<String>();
        for (GeoDrawable g : GlobalStore.getInstance().getLocPeer().getGeoItems())
            titles.add(g.getTitle());
        return titles;
    }

    @Test
    public void aNetworkFixSetsTheLocationAndRecalculatesTheScene() throws Exception {
        NotesDbAdapter db = GlobalStore.getInstance().getNotesDb();
        db.createNote("Here", "", 51.5, -0.1, 0, "en", null);
        db.createNote("There", "", 51.51, -0.1, 0, "en", null);
        networkFix(51.5, -0.1);
        AugRealityActivity ar = arScreen(new Intent());
        RecordingGL gl = new RecordingGL();
        frames(ar, gl);
        // At the first fix only the note at the same spot is in the scene; the other lies 0.01
        // degrees of latitude north, about 1.1 km away.
        assertTrue(scene().contains("Here"));
        assertFalse(scene().contains("There"));

        // 1.1 km north
        networkFix(51.51, -0.1);
        LocationPeer peer = GlobalStore.getInstance().getLocPeer();
        assertEquals(51.51, peer.getLocation().getLatitude(), 1e-9);
        assertTrue(peer.isLocationSet());
        // The location now comes from the live fix, not the stored one.
        assertFalse(peer.isLocationFromDb());
        // Waits until the recalculated items are ready before drawing, so the next frames pick
        // them up.
        until(() -> GlobalStore.getInstance().getLocPeer().isPendingGeoItems());
        frames(ar, gl);
        assertTrue(scene().contains("There"));
        assertFalse(scene().contains("Here"));
    }

    @Test
    public void theLocationIsStoredAtTerminateAndReadAtTheNextStart() {
        GlobalStore app = GlobalStore.getInstance();
        // A fresh application has no location before any fix.
        assertFalse(app.getLocPeer().isLocationSet());
        networkFix(51.5, -0.1);
        // Two fixes in a row: the later one, 51.6 and -0.2, is what the next start must read.
        networkFix(51.6, -0.2);
        app.onTerminate();

        // onCreate on the same application object builds a new peer, which reads the stored
        // location.
        app.onCreate();
        LocationPeer next = app.getLocPeer();
        Location l = next.getLocation();
        assertEquals(51.6, l.getLatitude(), 1e-9);
        assertEquals(-0.2, l.getLongitude(), 1e-9);
        assertTrue(next.isLocationSet());
        assertTrue(next.isLocationFromDb());
    }
}
