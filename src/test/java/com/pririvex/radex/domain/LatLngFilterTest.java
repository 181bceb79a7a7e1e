/*
 * Checks that one LatLngFilter gives both measurement query builders the same box, each with its
 * bounds in its own order.
 */
package com.pririvex.radex.domain;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LatLngFilterTest {
    // North-east corner (51, 18), south-west corner (50, 17).
    private final LatLngFilter area = new LatLngFilter(51.0, 18.0, 50.0, 17.0);

    @Test
    public void eachQueryBuilderGetsTheBoundsInItsOrder() {
        // The SQL args run maximum before minimum, north 51 then south 50, then east 18 then west
        // 17, matching the four placeholders.
        SqlMeasurementRepository.QueryBuilder sql = new SqlMeasurementRepository.QueryBuilder().with(area).build();
        assertEquals(" latitude<=? AND latitude>=? AND longitude<=? AND longitude>=?", sql.selection());
        assertArrayEquals(new String[] {"51.0", "50.0", "18.0", "17.0"}, sql.selectionArgs());

        // The remote query puts the minimum first: lat1 is the south edge 50.
        assertEquals("lat1=50.0&lat2=51.0&long1=17.0&long2=18.0",
                new RemoteMeasurementRepository.QueryBuilder().with(area).build());
    }
}
