/*
 * Robolectric tests of the main screen's map: which measurements load around the camera, how
 * nearby rows cluster, their titles and icons, reloads on refresh, the location-permission cases
 * and the GPS controls. Rows go straight into the local repository through store, and start grants
 * a location, builds MainActivity and gets its map through Host.map. Map loads run on the app's
 * executor, so settle or Host.idleUntil must run before markers are read. values and titles reduce
 * the markers to comparable sets.
 */
package com.pririvex.radex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.pririvex.radex.domain.Measurement;
import com.pririvex.radex.domain.MeasurementStatus;
import com.pririvex.radex.stubs.Host;
import com.pririvex.radex.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class MapTest {
    /**
     * Fixed epoch-millisecond base for row dates; the single-row titles embed it in the list's
     * date pattern.
     */
    private static final long T = 1700000000000L;
    private final RadexApplication app = (RadexApplication) RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private GoogleMap map;

    @Test
    public void mapReadyShowsClusteredMarkersWithTheirIconsAndInfoWindow() throws Exception {
        // These three rows lie within about 0.0002 degrees of each other and form one cluster. Its
        // min is 0.1 and its max 0.35, its average (10 + 35 + 25) / 3 = 23.3 shows as 0.23, and
        // its last value is the newest row, 0.25.
        store("MY", 10, T, 50.0, 30.0);
        store("MY", 35, T + 1000, 50.0001, 30.0001);
        store("MY", 25, T + 2000, 49.9999, 30.0002);
        store("MY", 40, T, 52.0, 33.0);
        // The map's serial comes from a local row of the area: here a MY one, as the set yields it.
        store("OTHER", 50, T, 48.0, 27.0);
        // Too far from the camera to be loaded, so it has no title in the set below.
        store("MY", 60, T, 10.0, 10.0);
        start(50.0, 30.0);

        assertEquals(new LatLng(50.0, 30.0), map.getCameraPosition().target);
        assertEquals(15f, map.getCameraPosition().zoom, 0f);
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(T));
        assertEquals(Set.of("min 0.1, max 0.35, avg 0.23, last 0.25 μSv/h", "0.4 μSv/h, " + date,
                "0.5 μSv/h, " + date), titles());
        // The centre pixel of each icon resource tells the two marker styles apart, and the
        // cluster's layout background gives its colour.
        int myColor = centre(BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_marker_my));
        int otherColor = centre(BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_marker_other));
        int myClusterColor = ((ColorDrawable) activity.getLayoutInflater()
                .inflate(R.layout.marker_measurement_cluster_my, null).getBackground()).getColor();
        assertNotEquals(myColor, otherColor);
        assertEquals(myClusterColor, centre(marker("min").getIcon().getBitmap()));
        assertEquals(myColor, centre(marker("0.4").getIcon().getBitmap()));
        assertEquals(otherColor, centre(marker("0.5").getIcon().getBitmap()));

        Marker cluster = marker("min");
        // A click on the cluster opens its info window, whose text view shows the cluster title.
        map.clickMarker(cluster);
        assertSame(cluster, map.getInfoWindowMarker());
        assertEquals(cluster.getTitle(), ((TextView) map.getInfoWindowView().findViewById(R.id.text)).getText().toString());
    }

    @Test
    public void cameraLeavingTheLoadedAreaLoadsItAndRefreshReloadsAfterADelete() throws Exception {
        store("MY", 10, T, 50.0, 30.0);
        store("MY", 20, T, -33.9, 151.2);
        start(50.0, 30.0);
        // values keeps the first word of each title, which is the value for a single row and min
        // for a cluster.
        assertEquals(Set.of("0.1"), values());

        // Moving the camera to an area that is not loaded triggers a load there.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(-33.9, 151.2), 15));
        Host.idleUntil(() -> values().equals(Set.of("0.2")), 10000);

        store("MY", 30, T, -33.95, 151.25);
        // The new row is close to the area already loaded, so this move loads nothing and only 0.2
        // stays.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(-33.95, 151.25), 15));
        settle();
        assertEquals(Set.of("0.2"), values());

        // Refresh reloads the current area and picks up the new row.
        Host.clickMenuItem(activity, R.id.refreshItem);
        Host.idleUntil(() -> values().equals(Set.of("0.2", "0.3")), 10000);

        // An area whose rows were deleted loads nothing, and its old markers go.
        app.localMeasurementRepository().delete(2);
        app.localMeasurementRepository().delete(3);
        Host.clickMenuItem(activity, R.id.refreshItem);
        Host.idleUntil(() -> values().isEmpty(), 10000);
    }

    @Test
    public void refreshWithoutLocationOrWithApproximateLocationOnlyLeavesTheMapEmpty() throws Exception {
        store("MY", 10, T, 50.0, 30.0);
        // No location is granted before the build, so refresh has to ask for permission first.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.clickMenuItem(activity, R.id.refreshItem);

        // The request is answered with one denial and one grant. Even with a row at 50, 30,
        // refresh then shows no markers.
        Host.answerPermissionRequest(activity, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED);
        map = Host.map(activity);
        Host.clickMenuItem(activity, R.id.refreshItem);
        settle();
        assertTrue(map.getMarkers().isEmpty());
    }

    @Test
    public void gpsIconFollowsTheLocationProvider() throws Exception {
        start(50.0, 30.0);
        LocationManager manager = app.getSystemService(LocationManager.class);
        assertEquals(R.drawable.ic_gps_enabled, gpsIcon());
        // The menu icon is swapped whenever the GPS provider's enabled state changes, once the
        // main looper runs.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Host.idle();
        assertEquals(R.drawable.ic_gps_disabled, gpsIcon());
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Host.idle();
        assertEquals(R.drawable.ic_gps_enabled, gpsIcon());
    }

    @Test
    public void myLocationButtonMovesTheCameraAndGpsItemOpensLocationSettings() throws Exception {
        start(50.0, 30.0);
        // The camera is moved away and the location changed first, so the button's effect is
        // visible.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(0, 0), 3));
        Host.grantLocation(51.0, 31.0);
        map.clickMyLocationButton();
        assertEquals(new LatLng(51.0, 31.0), map.getCameraPosition().target);
        assertEquals(15f, map.getCameraPosition().zoom, 0f);

        Host.clickMenuItem(activity, R.id.gpsItem);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    private void store(String device, int value, long date, double latitude, double longitude) throws Exception {
        app.localMeasurementRepository().store(
                new Measurement(0, "RD1212", device, date, value, latitude, longitude, MeasurementStatus.UNSAVED));
    }

    private void start(double latitude, double longitude) throws Exception {
        // Location is granted before the build, so the camera starts there at zoom 15.
        Host.grantLocation(latitude, longitude);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        map = Host.map(activity);
        settle();
    }

    // Lets the app's worker finish what it was given and delivers the results.
    private void settle() throws Exception {
        Host.idle();
        app.executorService().submit(() -> { }).get();
        Host.idle();
    }

    private Set<String> titles() {
        Set<String> titles = new TreeSet<>();
        map.getMarkers().forEach(m -> titles.add(m.getTitle()));
        return titles;
    }

    private Set<String> values() {
        Set<String> values = new TreeSet<>();
        // Splitting on a space keeps only the leading value, or the word min for a cluster.
        map.getMarkers().forEach(m -> values.add(m.getTitle().split(" ")[0]));
        return values;
    }

    private Marker marker(String titleStart) {
        // Fails with NoSuchElementException when no marker title starts with the prefix.
        return map.getMarkers().stream().filter(m -> m.getTitle().startsWith(titleStart)).findFirst().get();
    }

    private static int centre(Bitmap bitmap) {
        // Reads the middle pixel, where the icons in these tests show their style colour.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    private int gpsIcon() {
        // Gives the resource id that the GPS item's current icon was made from.
        return shadowOf(Host.optionsMenu(activity).findItem(R.id.gpsItem).getIcon()).getCreatedFromResId();
    }
}
