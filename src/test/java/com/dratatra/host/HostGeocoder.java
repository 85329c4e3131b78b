package com.dratatra.host;

import android.location.Address;
import android.location.Geocoder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * The host's geocoding service (robolectric.properties puts it in place of ShadowGeocoder, whose
 * answers can't reach a Geocoder the app makes itself): a place name gives the addresses the host
 * was given for it, at most as many as asked for; an unknown name gives none; offline, it fails.
 */
@Implements(Geocoder.class)
public class HostGeocoder {

    public static final Map<String, List<Address>> places = new HashMap<String, List<Address>>();
    /** No network: the service can't be reached. */
    public static boolean offline;

    @Implementation
    protected List<Address> getFromLocationName(String name, int maxResults) throws IOException {
        if (offline)
            throw new IOException("no network");
        List<Address> found = places.containsKey(name) ? places.get(name) : new ArrayList<Address>();
        return new ArrayList<Address>(found.subList(0, Math.min(maxResults, found.size())));
    }

    @Resetter
    public static void reset() {
        places.clear();
        offline = false;
    }
}
