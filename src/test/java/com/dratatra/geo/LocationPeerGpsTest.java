package com.dratatra.geo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.dratatra.activity.GlobalStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** GPS fixes reach LocationPeer as the LocationManager delivers them, through the native Kalman filter. */
@RunWith(RobolectricTestRunner.class)
public class LocationPeerGpsTest {

    static final double LAT = 51.5, LNG = -0.1;
    static final double METRE = 1 / 111195.0; // degrees of latitude

    private static Location at(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    private static void send(double lat, double lng) {
        LocationManager lm = (LocationManager) GlobalStore.getInstance().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(at(lat, lng));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firstFixIsTakenNearFixesMoveTheFullAverageFarFixIsDropped() {
        LocationPeer peer = GlobalStore.getInstance().getLocPeer();
        send(LAT, LNG);
        assertTrue(peer.isLocationFromGPS());
        assertEquals(LAT, peer.getLocation().getLatitude(), 0);
        assertEquals(LNG, peer.getLocation().getLongitude(), 0);

        // LocationPeer listens to the gps and the passive provider, so each fix arrives twice and fills
        // the average by two. Walking north 10 m a fix: after 9 fixes the average lies over 40 m
        // away, but holds only 19 values and leaves the location alone.
        for (int n = 1; n < 10; n++)
            send(LAT + 10 * n * METRE, LNG);
        assertEquals(LAT, peer.getLocation().getLatitude(), 0);

        // the 10th fills it to 20: the location moves to the average, about 48 m north
        send(LAT + 100 * METRE, LNG);
        float moved = at(LAT, LNG).distanceTo(peer.getLocation());
        assertTrue("moved " + moved, moved > 40 && moved < 60);
        assertEquals(LNG, peer.getLocation().getLongitude(), 1e-6);

        // a fix 10 km east is far from the prediction: dropped (taken, it would pull the average 150 m east)
        double lat = peer.getLocation().getLatitude(), lng = peer.getLocation().getLongitude();
        send(LAT + 110 * METRE, LNG + 10000 * METRE / Math.cos(Math.toRadians(LAT)));
        assertEquals(lat, peer.getLocation().getLatitude(), 0);
        assertEquals(lng, peer.getLocation().getLongitude(), 0);
    }
}
