/*
 * Robolectric tests of the Bluetooth dosimeter flow, driven against a Dosimeter stub opened in
 * setUp and closed in tearDown. They cover picking a device from a scan, scan errors, location
 * permission answers, dropped and user-ended connections, periodic readings and the device event
 * log. Each test that connects starts MainActivity through start(), which keeps the controller so
 * tearDown can destroy it. awaitConnected() waits for the stub to be connected and then moves the
 * main looper's clock 5 s on. Checks read the app's device event repository, its broadcasts, the
 * options menu icon and the list views.
 */
package com.pririvex.radex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.pririvex.radex.domain.DeviceEvent;
import com.pririvex.radex.domain.Event;
import com.pririvex.radex.domain.Measurement;
import com.pririvex.radex.domain.MeasurementStatus;
import com.pririvex.radex.domain.NullFilter;
import com.pririvex.radex.domain.Option;
import com.pririvex.radex.stubs.Dosimeter;
import com.pririvex.radex.stubs.Host;
import com.pririvex.radex.ui.DeviceSelectionActivity;
import com.pririvex.radex.ui.DeviceSyncLogActivity;
import com.pririvex.radex.ui.MainActivity;
import com.pririvex.radex.ui.SettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    /**
     * Raw serial bytes handed to the stub dosimeter.
     */
    private static final byte[] SERIAL = {0x0a, 0x1b, 0x2c, 0x3d, 0x4e, 0x5f, 0x60, 0x71};

    private RadexApplication app;
    private SharedPreferences preferences;
    private Dosimeter dosimeter;
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() {
        app = (RadexApplication) RuntimeEnvironment.getApplication();
        preferences = PreferenceManager.getDefaultSharedPreferences(app);
        Option.STARTUP_WARNING_SHOWN.set(true, preferences);
        // Each test begins with Bluetooth on and a granted position; single tests switch these off
        // before starting activities.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Host.grantLocation(50.45, 30.52);
        // The last argument is the dose rate in hundredths, so 12 shows as 0.12 μSv/h.
        dosimeter = new Dosimeter("D0:12:12:00:00:01", "RD1212", "RADEX", SERIAL, 12);
    }

    @After
    public void tearDown() {
        // Null in the scan-only tests, which never start MainActivity; otherwise the activity is
        // taken down before the stub is closed.
        if (main != null) {
            main.pause().stop().destroy();
        }
        dosimeter.close();
    }

    @Test
    public void pickingTheListedDosimeterStoresItAndConnects() {
        MainActivity activity = start();
        Host.clickMenuItem(activity, R.id.deviceItem);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(DeviceSelectionActivity.class.getName(), intent.getComponent().getClassName());
        DeviceSelectionActivity selection = Robolectric.buildActivity(DeviceSelectionActivity.class, intent).setup().get();
        ListView list = selection.findViewById(R.id.deviceList);
        Host.idleUntil(() -> list.getCount() == 1, 5000);
        assertEquals("RD1212", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());

        list.performItemClick(null, 0, 0);
        assertTrue(selection.isFinishing());
        assertEquals(dosimeter.address(), Option.DEVICE_ADDRESS.of(preferences));
        assertTrue(raised(Option.DEVICE_ADDRESS));
        Host.idle();
        assertEquals(R.drawable.ic_connecting_device, deviceIcon());
        awaitConnected();
        assertEquals(R.drawable.ic_device_connected, deviceIcon());
    }

    @Test
    public void scanWithBluetoothOffShowsTheToast() {
        ShadowBluetoothAdapter adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
        adapter.setEnabled(false);
        // With the adapter off and no always-available BLE scan, the scan cannot start, so a toast
        // appears and the title reads stopped.
        adapter.setBleScanAlwaysAvailable(false);
        DeviceSelectionActivity selection = Robolectric.buildActivity(DeviceSelectionActivity.class).setup().get();
        Host.idle();
        assertEquals(selection.getString(R.string.error_scan_bt_message), ShadowToast.getTextOfLatestToast());
        assertEquals(selection.getString(R.string.activity_device_selection_title_stopped), selection.getTitle());
    }

    @Test
    public void scanFindingNothingShowsTheToastAndTheButtonScansAgain() {
        dosimeter.inRange(false);
        DeviceSelectionActivity selection = Robolectric.buildActivity(DeviceSelectionActivity.class).setup().get();
        // Ten seconds of looper time let a scan that finds nothing run out and show the
        // empty-result toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(selection.getString(R.string.error_scan_empty_message), ShadowToast.getTextOfLatestToast());
        Button scan = selection.findViewById(R.id.scanButton);
        dosimeter.inRange(true);
        scan.performClick();
        assertEquals(selection.getString(R.string.activity_device_selection_title_scanning), selection.getTitle());
        ListView list = selection.findViewById(R.id.deviceList);
        Host.idleUntil(() -> list.getCount() == 1, 5000);
        // A second click while scanning stops the scan.
        scan.performClick();
        assertEquals(selection.getString(R.string.activity_device_selection_title_stopped), selection.getTitle());
    }

    @Test
    public void grantingLocationAtFirstStartConnectsTheStoredDosimeterOnce() {
        Option.DEVICE_ADDRESS.set(dosimeter.address(), preferences);
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity activity = start();
        Host.answerPermissionRequest(activity, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);
        awaitConnected();
        assertEquals(R.drawable.ic_device_connected, deviceIcon());

        disconnect(activity);
        Host.idleUntil(() -> events().stream().anyMatch(e -> e.type == DeviceEvent.Type.DISCONNECTED), 5000);
        assertEquals(1, events().stream().filter(e -> e.type == DeviceEvent.Type.CONNECTED).count());
    }

    @Test
    public void readingsWithApproximateLocationOnlyAreStoredWithoutMapMarkers() {
        Option.DEVICE_ADDRESS.set(dosimeter.address(), preferences);
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity activity = start();
        // The answers follow the denied order: fine denied, coarse granted.
        Host.answerPermissionRequest(activity, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED);
        awaitConnected();
        ListView local = activity.findViewById(R.id.localDataList);
        Host.idleUntil(() -> local.getCount() == 1, 50_000);
        // A reading is still stored, but with only approximate location it gets no map marker.
        assertTrue(Host.map(activity).getMarkers().isEmpty());
    }

    @Test
    public void droppedConnectionIsReportedLoggedAndRetriedAndTheUserCanDisconnect() throws Exception {
        Option.DEVICE_ADDRESS.set(dosimeter.address(), preferences);
        Option.NOTIFICATION_SHOW.set(true, preferences);
        MainActivity activity = start();
        awaitConnected();
        assertEquals(R.drawable.ic_device_connected, deviceIcon());

        dosimeter.dropConnection();
        Host.idle();
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.error_device_connection_message)));
        assertEquals(R.drawable.ic_connecting_device, deviceIcon());
        awaitConnected();
        assertEquals(R.drawable.ic_device_connected, deviceIcon());

        disconnect(activity);
        assertEquals(R.drawable.ic_device_disconnected, deviceIcon());
        assertFalse(dosimeter.connected());
        Host.idleUntil(() -> events().size() == 5, 5000);
        // Sorting by enum order makes the check independent of the order events were logged in.
        assertEquals("[CONNECTED, CONNECTED, DISCONNECTED, DISCONNECTED, ERROR]",
                events().stream().map(e -> e.type).sorted().collect(Collectors.toList()).toString());
        assertTrue(events().stream().anyMatch(e -> e.message.startsWith("RD1212 connection closed")));
    }

    @Test
    public void syncStoresTheDoseRateOnceEachPeriodOfAFrequencyChangedWhileConnecting() throws Exception {
        Option.DEVICE_ADDRESS.set(dosimeter.address(), preferences);
        MainActivity activity = start();
        assertEquals(R.drawable.ic_connecting_device, deviceIcon());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListView options = settings.findViewById(android.R.id.list);
        for (int i = 0; i < options.getCount(); i++) {
            // The preference row is found by identity with the Preference object, not by position.
            if (options.getItemAtPosition(i) == settings.findPreference(Option.DEVICE_SYNC_FREQUENCY.key)) {
                options.performItemClick(null, i, i);
            }
        }
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        // Choosing entry 0 stores the value "1", as checked below.
        choice.getListView().performItemClick(null, 0, 0);
        // The list posts its dismissal to a window Robolectric never attaches.
        choice.dismiss();
        Host.idle();
        assertEquals("1", preferences.getString(Option.DEVICE_SYNC_FREQUENCY.key, null));
        assertTrue(raised(Option.DEVICE_SYNC_FREQUENCY));

        awaitConnected();
        ListView local = activity.findViewById(R.id.localDataList);
        Host.idleUntil(() -> local.getCount() == 1, 50_000);
        Measurement first = (Measurement) local.getItemAtPosition(0);
        // Joins the device id, name, value, status and position into one string so one comparison
        // covers every field.
        assertEquals("RADEX 0a1b2c3d4e5f60 12 UNSAVED 50.45 30.52",
                first.deviceId + " " + first.deviceName + " " + first.value + " " + first.status + " "
                        + first.latitude + " " + first.longitude);
        assertEquals("0.12 μSv/h", text(local.getAdapter().getView(0, null, local), R.id.valueLabel));
        assertTrue(Host.map(activity).getMarkers().get(0).getTitle().startsWith("0.12 μSv/h"));
        Host.idleUntil(() -> events().size() == 2, 5000);
        // Two events exist by now, and index 0 is the reading, so the repository lists newest
        // first.
        DeviceEvent received = events().get(0);
        assertEquals(DeviceEvent.Type.MEASUREMENT_RECEIVED, received.type);
        assertEquals("RD1212 #0a1b2c3d4e5f60: 0.12 μSv/h", received.deviceName + ": " + received.message);

        dosimeter.doseRate(1500);
        Host.idleUntil(() -> local.getCount() == 2, 80_000);
        Measurement second = (Measurement) local.getItemAtPosition(0);
        assertEquals(1500, second.value);
        // The readings must be at least 59 000 ms apart.
        assertTrue(second.date - first.date >= 59_000);
        Host.idleUntil(() -> events().size() == 3, 5000);
        assertEquals(2, events().stream().filter(e -> e.type == DeviceEvent.Type.MEASUREMENT_RECEIVED).count());
    }

    @Test
    public void syncWithoutPositionIsLoggedAndTheDeviceLogListsRefreshesAndClears() throws Exception {
        Option.DEVICE_ADDRESS.set(dosimeter.address(), preferences);
        // A null last known GPS location gives the app no position for a reading.
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        MainActivity activity = start();
        awaitConnected();
        // The two events are the connection and the failed reading; no measurement is stored.
        Host.idleUntil(() -> events().size() == 2, 50_000);
        assertEquals(0, app.localMeasurementRepository().totalMeasurements(new NullFilter()));

        Host.clickMenuItem(activity, R.id.syncLogItem);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        DeviceSyncLogActivity log = Robolectric.buildActivity(DeviceSyncLogActivity.class, intent).setup().get();
        ListView list = log.findViewById(R.id.syncList);
        Host.idleUntil(() -> list.getCount() == 2, 5000);
        // Newest first: the error is at 0 and the connection at 1.
        assertEquals("Error: location not available", text(list.getAdapter().getView(0, null, list), R.id.resultLabel));
        View connected = list.getAdapter().getView(1, null, list);
        assertEquals("RD1212 Connected", text(connected, R.id.deviceNameLabel) + " " + text(connected, R.id.resultLabel));

        disconnect(activity);
        Host.idleUntil(() -> events().size() == 3, 5000);
        // The disconnect was logged after the list loaded, so only a refresh shows the third row.
        Host.clickMenuItem(log, R.id.refreshItem);
        Host.idleUntil(() -> list.getCount() == 3, 5000);
        assertEquals("Disconnected", text(list.getAdapter().getView(0, null, list), R.id.resultLabel));

        Host.clickMenuItem(log, R.id.clearItem);
        Host.idleUntil(() -> log.findViewById(R.id.emptyLabel).getVisibility() == View.VISIBLE, 5000);
        assertTrue(events().isEmpty());
    }

    private MainActivity start() {
        // Keeping the controller lets tearDown drive the lifecycle to destroy and lets deviceIcon
        // read the live menu.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        Host.idle();
        return main.get();
    }

    /** The app's setup chain has run; the connected report comes 5 s later. */
    private void awaitConnected() {
        Host.idleUntil(dosimeter::connected, 5000);
        // idle() runs only posts already due; moving the clock runs posts delayed up to 5 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    private void disconnect(MainActivity activity) {
        Host.clickMenuItem(activity, R.id.deviceItem);
        // With a device connected, the device menu item opens a confirmation dialog whose positive
        // button disconnects.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
    }

    private int deviceIcon() {
        // Compares icons by the resource id the drawable was created from, read from its shadow.
        return shadowOf(Host.optionsMenu(main.get()).findItem(R.id.deviceItem).getIcon()).getCreatedFromResId();
    }

    private boolean raised(Option option) {
        // Scans every broadcast the app has sent for an OPTIONS_CHANGED intent whose option key
        // matches.
        return shadowOf(app).getBroadcastIntents().stream().anyMatch(intent ->
                Event.OPTIONS_CHANGED.is(intent) && option.key.equals(Event.Parameter.OPTION_KEY.of(intent)));
    }

    private List<DeviceEvent> events() {
        // Repository exceptions become AssertionError so the idleUntil lambdas can call this
        // without a checked exception.
        try {
            return app.deviceEventRepository().events();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
