package com.dratatra.geo;

import static org.junit.Assert.*;

import com.dratatra.utils.GeoUtils;

import org.junit.Test;

/** GeoUtils' metres-to-degrees conversion against its geodesic move. */
public class GeoUtilsTest {

    @Test
    public void aRadiusInDegreesSpansTheMetresMovedAlongAMeridian() {
        // 1000 m north of the equator is about 0.009 degrees
        assertEquals(GeoUtils.moveBearingDist(0, 0, 0, 1000).getLatitude(), GeoUtils.boundingDelta(0, 0, 1000), 1e-4);
    }
}
