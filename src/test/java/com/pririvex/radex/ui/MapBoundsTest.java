/*
 * Checks how MapBounds widens a viewed area and whether later views fall inside the widened box.
 */
package com.pririvex.radex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import org.junit.Test;

public class MapBoundsTest {
    private final MapBounds bounds = new MapBounds(0.1, 0.2);

    @Test
    public void updateWidensOutwardsInEveryHemisphereAndStopsAtTheWorldsEdge() {
        // Each edge moves outward by its own magnitude times 0.1 for latitude or 0.2 for
        // longitude: south -40 to -44, west -60 to -72, north 50 to 55, east 30 to 36.
        bounds.update(area(-40, -60, 50, 30));
        assertEquals(area(-44, -72, 55, 36), bounds.bounds());
        // An update replaces the earlier box; north would reach 93.5 and east 204, so they stop at
        // 90 and 179.999999.
        bounds.update(area(80, 160, 85, 170));
        assertEquals(area(72, 128, 90, 179.999999), bounds.bounds());
    }

    @Test
    public void containsOnlyViewsWhollyInsideTheWidenedBounds() {
        LatLngBounds view = area(50, 30, 50.01, 30.01);
        assertFalse(bounds.contains(view));
        bounds.update(view);
        assertTrue(bounds.contains(view));
        // The view widened to south 45, west 24, north 55.011 and east 36.012; the next two views
        // cross its north and south edges.
        assertTrue(bounds.contains(area(53, 34, 54, 35)));
        assertFalse(bounds.contains(area(54, 35, 56, 37)));
        assertFalse(bounds.contains(area(44, 23, 46, 25)));
    }

    private static LatLngBounds area(double south, double west, double north, double east) {
        return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
    }
}
