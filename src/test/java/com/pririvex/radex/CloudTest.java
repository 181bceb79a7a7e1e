/*
 * Robolectric tests of the cloud side of the app, run against a CloudService stub that is started
 * on the port in the radex.cloud.host system property. Each test seeds rows in the stub or in the
 * app's local repository, drives MainActivity or its child activities through menus and clicks,
 * then polls with Host.idleUntil until lists, the backup log or the stub's rows reach the expected
 * state. Helpers reduce list rows, backup log entries and stub rows to plain values, so one
 * assertion compares a whole list or set. Two tests call repositories directly: one checks the
 * remote query string, one uses local storage from two threads.
 */
package com.pririvex.radex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TwoLineListItem;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.pririvex.radex.domain.BackupSync;
import com.pririvex.radex.domain.ComponentFilter;
import com.pririvex.radex.domain.DeviceNameFilter;
import com.pririvex.radex.domain.LatLngFilter;
import com.pririvex.radex.domain.Measurement;
import com.pririvex.radex.domain.MeasurementRepository;
import com.pririvex.radex.domain.MeasurementSort;
import com.pririvex.radex.domain.MeasurementStatus;
import com.pririvex.radex.domain.NullFilter;
import com.pririvex.radex.domain.Option;
import com.pririvex.radex.domain.PageFilter;
import com.pririvex.radex.domain.RemoteMeasurementRepository.QueryBuilder;
import com.pririvex.radex.domain.StatusFilter;
import com.pririvex.radex.stubs.CloudService;
import com.pririvex.radex.stubs.Dosimeter;
import com.pririvex.radex.stubs.Host;
import com.pririvex.radex.ui.BackupSyncLogActivity;
import com.pririvex.radex.ui.MainActivity;
import com.pririvex.radex.ui.MeasurementFormat;
import com.pririvex.radex.ui.MeasurementInfoActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigDecimal;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;

@RunWith(RobolectricTestRunner.class)
public class CloudTest {
    /**
     * Position granted to the app in setUp; own() gives every local measurement the same
     * coordinates.
     */
    private static final double LAT = 50.45;
    private static final double LNG = 30.52;
    /**
     * Epoch seconds, as the stub takes them; Measurement dates are milliseconds, hence the * 1000
     * wherever both are compared.
     */
    private static final long T0 = 1_700_000_000L;

    private RadexApplication app;
    private CloudService cloud;

    @Before
    public void setUp() throws Exception {
        // URI.create throws when the property is unset, so these tests need the build to pass
        // radex.cloud.host.
        cloud = CloudService.start(URI.create(System.getProperty("radex.cloud.host")).getPort());
        app = (RadexApplication) RuntimeEnvironment.getApplication();
        Host.grantLocation(LAT, LNG);
        // Marks the startup warning as already shown before any activity starts.
        option(Option.STARTUP_WARNING_SHOWN, true);
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    @Test
    public void remoteTabCountsSortsPagesAndOpensRows() {
        List<Measurement> all = new ArrayList<>();
        for (int i = 0; i < 150; i++) {
            // Because 37 and 150 share no factor, i * 37 % 150 runs over 0 to 149 exactly once, so
            // values are 1 to 150 with no ties and a value sort has one answer; i = 1 gives 38, i
            // = 4 gives 149.
            int value = i * 37 % 150 + 1;
            double lat = LAT + i / 1000.0;
            // The stub gets the value as a two-decimal string (38 becomes "0.38"), while the
            // expected Measurement keeps the raw int and a date in milliseconds.
            cloud.insert("RD1212", "SN" + i % 3, T0 + i * 60, BigDecimal.valueOf(value, 2).toString(), lat, LNG);
            all.add(new Measurement(0, "RD1212", "SN" + i % 3, (T0 + i * 60) * 1000, value, lat, LNG, null));
        }
        MainActivity activity = startMain();
        // Navigation index 2 is the tab that holds remoteDataList.
        activity.getActionBar().setSelectedNavigationItem(2);
        ListView list = activity.findViewById(R.id.remoteDataList);

        // With no button pressed the remote list is newest first; each press of a sort button
        // flips between ascending and descending, while the value button starts at ascending.
        assertPage(activity, all, Measurement.DATE_DESC_COMPARATOR, 0);
        activity.findViewById(R.id.remoteSortDateButton).performClick();
        assertPage(activity, all, Measurement.DATE_ASC_COMPARATOR, 0);
        activity.findViewById(R.id.remoteSortDateButton).performClick();
        assertPage(activity, all, Measurement.DATE_DESC_COMPARATOR, 0);
        activity.findViewById(R.id.remoteSortValueButton).performClick();
        assertPage(activity, all, Measurement.VALUE_ASC_COMPARATOR, 0);
        activity.findViewById(R.id.remoteSortValueButton).performClick();
        assertPage(activity, all, Measurement.VALUE_DESC_COMPARATOR, 0);
        activity.findViewById(R.id.remoteNextPageButton).performClick();
        // The second page holds rows 100 to 149 of the value-descending order, so its values run
        // from 50 down to 1.
        assertPage(activity, all, Measurement.VALUE_DESC_COMPARATOR, 100);

        // On that page, position 21 holds 50 - 21 = 29, so the info screen must show "0.29".
        int row = 50 - 29;
        Measurement shown = (Measurement) list.getItemAtPosition(row);
        list.performItemClick(null, row, 0);
        // The row click starts MeasurementInfoActivity for a result; its intent is replayed into a
        // built activity to read the labels.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        Activity info = Robolectric.buildActivity(MeasurementInfoActivity.class, intent).setup().get();
        assertEquals(activity.getString(R.string.measurement_value_template, "0.29"), text2(info, R.id.valueLabel));
        assertEquals(shown.deviceName, text2(info, R.id.deviceLabel));
        assertEquals(activity.getString(R.string.measurement_info_status_saved), text2(info, R.id.statusLabel));

        // A long click switches to the map tab (index 0) and centres the camera on the row's
        // position once pending work has run.
        list.getOnItemLongClickListener().onItemLongClick(list, null, row, 0);
        Host.idle();
        assertEquals(0, activity.getActionBar().getSelectedNavigationIndex());
        assertEquals(new LatLng(shown.latitude, shown.longitude), Host.map(activity).getCameraPosition().target);

        // Going back a page keeps the value-descending sort and returns to rows 0 to 99.
        activity.findViewById(R.id.remotePrevPageButton).performClick();
        assertPage(activity, all, Measurement.VALUE_DESC_COMPARATOR, 0);
    }

    @Test
    public void backupItemSendsUnsavedRowsOnceAndFailsWhenCloudIsDown() throws Exception {
        MeasurementRepository local = app.localMeasurementRepository();
        local.store(own(1000, 29), own(2000, 15), own(3000, 7));
        MainActivity activity = startMain();
        ListView list = activity.findViewById(R.id.localDataList);

        Host.clickMenuItem(activity, R.id.backupItem);
        Host.idleUntil(() -> list.getCount() == 3 && statuses(list).equals(Set.of(MeasurementStatus.SAVED)), 10000);
        assertEquals(Set.of("0.29", "0.15", "0.07"), cloudValues());
        assertEquals(List.of("3"), logged());

        Host.clickMenuItem(activity, R.id.backupItem);
        Host.idleUntil(() -> logged().size() == 2, 10000);
        // The log is newest first, so the empty run's "0" comes before the first run's "3".
        assertEquals(List.of("0", "3"), logged());
        assertEquals(3, cloud.rows().size());

        cloud.stop();
        local.store(own(4000, 50));
        Host.clickMenuItem(activity, R.id.backupItem);
        Host.idleUntil(() -> logged().size() == 3, 10000);
        // syncs() is newest first, so index 0 is the failed run.
        assertEquals("cannot backup data", app.backupSyncRepository().syncs().get(0).errorMessage);
        assertEquals(1, local.measurementsFor(new StatusFilter(MeasurementStatus.UNSAVED), MeasurementSort.NONE).size());
    }

    @Test
    public void measurementIsBackedUpAutomaticallyAndShownOnceOnMapBesideCloudRows() throws Exception {
        option(Option.DEVICE_BACKUP_AUTOMATICALLY, true);
        option(Option.MAP_SHOW_REMOTE_DATA, true);
        cloud.insert("RD1212", "SN9", T0, "0.42", LAT + 0.003, LNG + 0.006);
        cloud.insert("RD1212", "SN9", T0, "0.55", -33.9, 18.4);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The stub dosimeter reports a dose rate of 29, which the app shows as 0.29.
        try (Dosimeter dosimeter = new Dosimeter("D0:12:12:00:00:01", "RD1212", "RADEX",
                new byte[] {0x0a, 0x1b, 0x2c, 0x3d, 0x4e, 0x5f, 0x60, 0x71}, 29)) {
            option(Option.DEVICE_ADDRESS, dosimeter.address());
            MainActivity activity = startMain();
            Host.idleUntil(dosimeter::connected, 5000);
            // Advances the main looper's clock so that posts delayed within those 5 s run too.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            ListView list = activity.findViewById(R.id.localDataList);
            Host.idleUntil(() -> list.getCount() == 1 && statuses(list).equals(Set.of(MeasurementStatus.SAVED)), 60000);
            Measurement mine = (Measurement) list.getItemAtPosition(0);
            assertEquals(List.of("1"), logged());
            // The cloud now holds the two seeded values plus the one backed up from the dosimeter.
            assertEquals(Set.of("0.42", "0.55", "0.29"), cloudValues());

            Host.clickMenuItem(activity, R.id.refreshItem);
            // An empty task queued behind the refresh work; waiting for it and then idling the
            // main looper lets the load finish and its markers reach the map.
            Future<?> loaded = app.executorService().submit(() -> { });
            Host.idleUntil(loaded::isDone, 10000);
            Host.idle();
            Set<String> titles = new HashSet<>();
            for (Marker marker : Host.map(activity).getMarkers()) {
                titles.add(marker.getTitle());
            }
            // Only the own reading and the nearby cloud row have markers; titles are built with
            // the app's own template and date format, so they match the map text exactly.
            assertEquals(Set.of(title(activity, "0.29", mine.date), title(activity, "0.42", T0 * 1000)), titles);
        }
    }

    @Test
    public void backupLogListsRunsNewestFirstRefreshesAndClears() throws Exception {
        // The two entries are one second apart; the list must put the later error entry at
        // position 0.
        app.backupSyncRepository().store(new BackupSync(T0, 3, null));
        app.backupSyncRepository().store(new BackupSync(T0 + 1000, 0, "cannot backup data"));
        MainActivity main = startMain();
        Host.clickMenuItem(main, R.id.backupLogItem);
        Activity log = Robolectric.buildActivity(BackupSyncLogActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ListView list = log.findViewById(R.id.syncList);

        Host.idleUntil(() -> list.getCount() == 2, 10000);
        assertEquals("Error: cannot backup data", resultText(list, 0));
        assertEquals("3 measurements backed up", resultText(list, 1));
        // Stored behind the activity's back, so it shows only after refreshItem reloads the list.
        app.backupSyncRepository().store(new BackupSync(T0 + 2000, 5, null));
        Host.clickMenuItem(log, R.id.refreshItem);
        Host.idleUntil(() -> list.getCount() == 3, 10000);
        assertEquals("5 measurements backed up", resultText(list, 0));
        Host.clickMenuItem(log, R.id.clearItem);
        Host.idleUntil(() -> list.getCount() == 0, 10000);
        // Clearing empties both the list and the repository and shows the empty label.
        assertEquals(View.VISIBLE, log.findViewById(R.id.emptyLabel).getVisibility());
        assertTrue(app.backupSyncRepository().syncs().isEmpty());
    }

    @Test
    public void queryCarriesFilterThenSort() {
        // A page filter inside a ComponentFilter adds record_index and max_records; NullFilter
        // adds nothing, and the sort comes last.
        assertEquals("record_index=200&max_records=100&sort=radiation_desc", new QueryBuilder()
                .with(new ComponentFilter(new NullFilter(), new PageFilter(200, 100)))
                .with(MeasurementSort.VALUE_DESC).build());
        // LatLngFilter takes upper bounds first (51, 31), but the query's lat1 and long1 carry the
        // lower ones: lat1=50.0, long1=30.0.
        assertEquals("lat1=50.0&lat2=51.0&long1=30.0&long2=31.0&sort=date_asc", new QueryBuilder()
                .with(new LatLngFilter(51, 31, 50, 30)).with(MeasurementSort.DATE_ASC).build());
        // A space in the device name is form-encoded as '+', and MeasurementSort.NONE adds no sort
        // parameter.
        assertEquals("device_name=kitchen+unit", new QueryBuilder()
                .with(new DeviceNameFilter("kitchen unit")).with(MeasurementSort.NONE).build());
    }

    @Test
    public void duplicateEntryCountsAsStoredAndOtherErrorsFail() throws Exception {
        MeasurementRepository remote = app.remoteMeasurementRepository();
        remote.store(own(1000, 29));
        // The repeated measurement with date 1000 does not fail the call; only the new one adds a
        // row, so the stub holds 2.
        remote.store(own(1000, 29), own(2000, 30));
        assertEquals(2, cloud.rows().size());

        // A measurement built with the two-argument constructor is refused, and the refusal
        // surfaces as OperationException.
        assertThrows(MeasurementRepository.OperationException.class, () -> remote.store(new Measurement(3000, 31)));
        remote.delete(cloud.rows().get(0).getLong("id"));
        // Deleting an id the stub does not hold fails as well, and the row count stays at 1.
        assertThrows(MeasurementRepository.OperationException.class, () -> remote.delete(12345));
        assertEquals(1, cloud.rows().size());
    }

    @Test
    public void localRowsAndBackupLogServeTwoThreadsAtOnce() throws Exception {
        MeasurementRepository local = app.localMeasurementRepository();
        local.store(own(1000, 29));
        List<Exception> errors = new ArrayList<>();
        Thread backup = new Thread(() -> {
            for (int i = 0; i < 100; i++) {
                try {
                    local.updateStatus(1, MeasurementStatus.SAVED);
                    app.backupSyncRepository().store(BackupSync.success(1));
                } catch (Exception e) {
                    // Only the background thread adds here; join() below makes the list's contents
                    // visible to the test thread before the check.
                    errors.add(e);
                }
            }
        });
        backup.start();
        for (int i = 0; i < 100; i++) {
            local.totalMeasurements(new NullFilter());
            app.backupSyncRepository().syncs();
        }
        backup.join();
        assertEquals(List.of(), errors);
    }

    /**
     * An unsaved reading from the fixed device at the granted position; id 0 and date in
     * milliseconds.
     */
    private static Measurement own(long date, int value) {
        return new Measurement(0, "RD1212", "SN1", date, value, LAT, LNG, MeasurementStatus.UNSAVED);
    }

    private void option(Option option, Object value) {
        option.set(value, PreferenceManager.getDefaultSharedPreferences(app));
    }

    /**
     * setup() takes the activity through create, start and resume; idling then runs what those
     * steps posted.
     */
    private static MainActivity startMain() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.idle();
        return activity;
    }

    /**
     * Sorts a copy of all 150 rows, slices 100 from `from`, and waits until the list shows exactly
     * that slice. The page label is checked against "2" pages; from / 100 + 1 is int arithmetic
     * before the string join, so 100 gives "2".
     */
    private static void assertPage(Activity activity, List<Measurement> all, Comparator<Measurement> order, int from) {
        List<Measurement> expected = new ArrayList<>(all);
        expected.sort(order);
        List<Measurement> page = expected.subList(from, Math.min(from + 100, all.size()));
        ListView list = activity.findViewById(R.id.remoteDataList);
        Host.idleUntil(() -> shown(list).equals(page), 10000);
        assertEquals(activity.getString(R.string.main_screen_page_number_template, from / 100 + 1 + "", "2"),
                ((TextView) activity.findViewById(R.id.remotePageLabel)).getText().toString());
    }

    private static List<Measurement> shown(ListView list) {
        List<Measurement> shown = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            shown.add((Measurement) list.getItemAtPosition(i));
        }
        return shown;
    }

    private static Set<MeasurementStatus> statuses(ListView list) {
        Set<MeasurementStatus> statuses = new HashSet<>();
        for (Measurement measurement : shown(list)) {
            statuses.add(measurement.status);
        }
        return statuses;
    }

    /**
     * Reads the radiation_value string of every stub row into a set, so order does not matter and
     * repeated values collapse.
     */
    private Set<String> cloudValues() throws Exception {
        Set<String> values = new HashSet<>();
        for (int i = 0; i < cloud.rows().size(); i++) {
            values.add(cloud.rows().get(i).getString("radiation_value"));
        }
        return values;
    }

    // The backup runs in the app's log, newest first: the count, or "E" for an error.
    private List<String> logged() {
        List<String> runs = new ArrayList<>();
        // Repository exceptions become AssertionError so the idleUntil lambdas can call this
        // without a checked exception.
        try {
            for (BackupSync sync : app.backupSyncRepository().syncs()) {
                runs.add(sync.errorMessage == null ? "" + sync.measurements : "E");
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return runs;
    }

    /**
     * The value of a labelled field is the second text line of its TwoLineListItem.
     */
    private static String text2(Activity activity, int id) {
        return ((TwoLineListItem) activity.findViewById(id)).getText2().getText().toString();
    }

    private static String resultText(ListView list, int position) {
        // Builds a fresh row view straight from the adapter, with no view to recycle, so it works
        // before the list lays out.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.resultLabel)).getText().toString();
    }

    /**
     * Builds the marker title the app would show for a value and a date in milliseconds, using the
     * app's own date template.
     */
    private static String title(Activity activity, String value, long date) {
        return activity.getString(R.string.marker_title, value,
                MeasurementFormat.formatDate(activity.getString(R.string.measurement_date_template), date));
    }
}
