/*
 * Robolectric tests that drive the local measurement list, its long-press and info actions, the
 * settings screen, language and help selection, the back-press prompt and the page arithmetic,
 * each on the running app. Most tests seed the local repository with store, write preferences,
 * then call start, which builds MainActivity. Lists and maps fill from background work, so the
 * helpers poll with Host.idleUntil until the expected rows appear. The settings helpers find a
 * preference row by key and read or tap its checkbox and summary views.
 */
package com.pririvex.radex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.pririvex.radex.domain.Measurement;
import com.pririvex.radex.domain.MeasurementRepository;
import com.pririvex.radex.domain.MeasurementStatus;
import com.pririvex.radex.domain.NullFilter;
import com.pririvex.radex.domain.Option;
import com.pririvex.radex.domain.StatusFilter;
import com.pririvex.radex.stubs.Host;
import com.pririvex.radex.ui.HelpActivity;
import com.pririvex.radex.ui.MainActivity;
import com.pririvex.radex.ui.MainScreen;
import com.pririvex.radex.ui.MeasurementInfoActivity;
import com.pririvex.radex.ui.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LocalJobsTest {
    /**
     * Fixed epoch-millisecond base, so every stored row has a known date that date() can format
     * for comparison.
     */
    private static final long T0 = 1_700_000_000_000L;
    /**
     * Upper bound in milliseconds for each Host.idleUntil poll.
     */
    private static final long WAIT = 10000;

    /**
     * The preferences are the app's default ones, so values written here through Option are the
     * ones the screens read.
     */
    private final RadexApplication app = (RadexApplication) RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Kept after start so the language test can see that the controller now holds a recreated
     * activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    // Measurement i: a minute apart, value a permutation of 1..count hundredths, at 50.i, 14.
    private void store(int count) throws Exception {
        // For count 3 the values are 1, 2 and 3 hundredths; for count 2 they are 2 then 1, so the
        // newest row shows 0.01.
        List<Measurement> list = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            list.add(new Measurement(0, "d", "RD1212", T0 + i * 60000L, (i * 7 + 3) % count + 1,
                    50 + i / 1000.0, 14, MeasurementStatus.UNSAVED));
        }
        // The id passed is 0. The tests then address rows as ids 1..count in storing order, for
        // example updateStatus(150) for the last of 150.
        app.localMeasurementRepository().store(list);
    }

    private void start() {
        // Marking the warning as seen keeps the startup dialog away, so the later
        // getLatestAlertDialog calls return only the dialogs a test opens.
        Option.STARTUP_WARNING_SHOWN.set(true, preferences);
        // Location is granted before the activity is built, at the coordinates that the stored
        // rows sit near.
        Host.grantLocation(50, 14);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        Host.idle();
    }

    private ListView showLocalList(int rows) {
        // Tab 1 holds the local list; tab 0 is the map, which is what the view-on-map checks
        // expect.
        main.getActionBar().getTabAt(1).select();
        ListView list = main.findViewById(R.id.localDataList);
        // The count waited for is that of the page shown, not the total. Callers then read rows
        // with getChildAt, so at least one child must already be laid out.
        Host.idleUntil(() -> list.getCount() == rows && list.getChildCount() > 0, WAIT);
        return list;
    }

    private static String text(ListView list, int row, int id) {
        // getChildAt counts only laid-out children, so row matches the adapter position only while
        // the list is scrolled to the top.
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    private static String date(long time) {
        // Formats with the test JVM's default zone, in the pattern the list and info labels are
        // compared against.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
    }

    private static String second(Activity activity, int id) {
        // The view with this id holds a two-line item, and text2 is the line that carries the
        // value.
        return ((TextView) activity.findViewById(id).findViewById(android.R.id.text2)).getText().toString();
    }

    private String label() {
        return ((TextView) main.findViewById(R.id.localPageLabel)).getText().toString();
    }

    private static int arrow(Button button) {
        // getCompoundDrawables returns left, top, right and bottom, so index 2 is the right-hand
        // sort arrow. The method gives 0 when a button shows no arrow.
        Drawable drawable = button.getCompoundDrawables()[2];
        return drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
    }

    private void awaitFirstRow(String value, String date) {
        ListView list = main.findViewById(R.id.localDataList);
        // Value and date are both checked because, until a reload lands, the old rows stay in
        // place with a child count above zero.
        Host.idleUntil(() -> list.getChildCount() > 0
                && text(list, 0, R.id.valueLabel).equals(value)
                && text(list, 0, R.id.dateLabel).equals(date), WAIT);
    }

    private void click(int viewId, String firstValue, String firstDate) {
        // The click handlers load asynchronously; the wait below is what makes the new first row
        // visible to the caller.
        main.findViewById(viewId).performClick();
        awaitFirstRow(firstValue, firstDate);
    }

    private SettingsActivity openSettings() {
        assertTrue(Host.clickMenuItem(main, R.id.settingsItem));
        // Robolectric only records the started intent, so the settings screen is built from it by
        // hand.
        Intent intent = shadowOf(main).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        Host.idle();
        return settings;
    }

    private static View row(SettingsActivity settings, String key) {
        ListView list = settings.getListView();
        // Matches by adapter position but returns the child at that index, so every preference row
        // must be on screen.
        for (int i = 0; i < list.getCount(); i++) {
            if (key.equals(((Preference) list.getItemAtPosition(i)).getKey())) {
                return list.getChildAt(i);
            }
        }
        // Names the missing key in the failure.
        throw new AssertionError(key);
    }

    private static boolean checked(SettingsActivity settings, String key) {
        return ((Checkable) row(settings, key).findViewById(android.R.id.checkbox)).isChecked();
    }

    private static String summary(SettingsActivity settings, String key) {
        return ((TextView) row(settings, key).findViewById(android.R.id.summary)).getText().toString();
    }

    private static void tap(SettingsActivity settings, String key) {
        ListView list = settings.getListView();
        View row = row(settings, key);
        // performItemClick with the row's own position and id goes through the list's item-click
        // path, which a preference list uses to handle a tap.
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        Host.idle();
    }

    @Test
    public void startupWarningOkIsStoredAndNotShownAgain() {
        // start() is not used, so the warning flag is still unset and the dialog shows.
        Robolectric.buildActivity(MainActivity.class).setup();
        Host.idle();
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Warning", shadowOf(warning).getTitle().toString());
        // The neutral button is the one that acknowledges the warning and stores the flag.
        warning.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Host.idle();
        assertFalse(warning.isShowing());
        assertTrue(Option.STARTUP_WARNING_SHOWN.<Boolean>of(preferences));

        // Clears the first activity's dialog, so assertNull sees only what the second activity
        // shows.
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        Host.idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void localListPagesAndSorts() throws Exception {
        store(150);
        // With 150 rows stored in order, id 150 is measurement 149, the newest, so row 0 carries
        // the saved icon and row 1 does not.
        app.localMeasurementRepository().updateStatus(150, MeasurementStatus.SAVED);
        assertEquals(1, app.localMeasurementRepository().totalMeasurements(new StatusFilter(MeasurementStatus.SAVED)));
        start();
        ListView list = showLocalList(100);
        ImageView prev = main.findViewById(R.id.localPrevPageButton);
        ImageView next = main.findViewById(R.id.localNextPageButton);
        Button byValue = main.findViewById(R.id.localSortValueButton);
        Button byDate = main.findViewById(R.id.localSortDateButton);

        // Newest first: measurement 149, value (149 * 7 + 3) % 150 + 1 = 147, saved.
        assertEquals("Page 1 of 2", label());
        assertEquals("1.47 μSv/h", text(list, 0, R.id.valueLabel));
        assertEquals(date(T0 + 149 * 60000L), text(list, 0, R.id.dateLabel));
        assertNotNull(((ImageView) list.getChildAt(0).findViewById(R.id.savedLabel)).getDrawable());
        assertNull(((ImageView) list.getChildAt(1).findViewById(R.id.savedLabel)).getDrawable());
        // Date descending is the initial order, shown by a down arrow on the date button only.
        assertEquals(R.drawable.ic_sort_down, arrow(byDate));
        assertEquals(0, arrow(byValue));
        assertFalse(prev.isEnabled());
        assertTrue(next.isEnabled());

        // Page 2 holds rows 101..150 by date descending, i.e. measurements 49 down to 0;
        // measurement 49 has value (49 * 7 + 3) % 150 + 1 = 47.
        click(R.id.localNextPageButton, "0.47 μSv/h", date(T0 + 49 * 60000L));
        assertEquals(50, list.getCount());
        assertEquals("Page 2 of 2", label());
        assertTrue(prev.isEnabled());
        assertFalse(next.isEnabled());

        // A new order reloads the page shown: rows 101..150 of it.
        click(R.id.localSortValueButton, "1.01 μSv/h", date(T0 + 121 * 60000L));
        assertEquals("Page 2 of 2", label());
        assertEquals(R.drawable.ic_sort_up, arrow(byValue));
        assertEquals(0, arrow(byDate));

        // Value 1 needs 7i + 3 ≡ 0 (mod 150), which gives i = 21.
        click(R.id.localPrevPageButton, "0.01 μSv/h", date(T0 + 21 * 60000L));
        assertEquals("Page 1 of 2", label());
        // A second click on the same column flips it to descending. Value 150 needs 7i ≡ 146 (mod
        // 150), which gives i = 128; it is shown as 1.5 without a trailing zero.
        click(R.id.localSortValueButton, "1.5 μSv/h", date(T0 + 128 * 60000L));
        assertEquals(R.drawable.ic_sort_down, arrow(byValue));
        // Switching column starts ascending, so the oldest row, measurement 0 with value 3 % 150 +
        // 1 = 4, comes first.
        click(R.id.localSortDateButton, "0.04 μSv/h", date(T0));
        assertEquals(R.drawable.ic_sort_up, arrow(byDate));
        assertEquals(0, arrow(byValue));
        click(R.id.localSortDateButton, "1.47 μSv/h", date(T0 + 149 * 60000L));
        assertEquals(R.drawable.ic_sort_down, arrow(byDate));
    }

    @Test
    public void longPressViewsOnMapOrDeletesAfterConfirmation() throws Exception {
        store(3);
        start();
        ListView list = showLocalList(3);
        MeasurementRepository repository = app.localMeasurementRepository();

        // Newest first: row 0 is measurement 2 at 50.002, 14.
        list.getChildAt(0).performLongClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.item_measurement_view, 0);
        Host.idle();
        assertEquals(0, main.getActionBar().getSelectedNavigationIndex());
        // Viewing on the map switches to tab 0 and centres the camera on the row's coordinates.
        assertEquals(new LatLng(50.002, 14), Host.map(main).getCameraPosition().target);

        // Returns to the list; the same three rows are still shown, since nothing was deleted.
        main.getActionBar().getTabAt(1).select();
        Host.idle();
        list.getChildAt(0).performLongClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.item_measurement_delete, 0);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(confirm).getMessage().toString().contains("0.03 μSv/h"));
        // The negative button cancels, so both the repository and the list keep all three rows.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertEquals(3, repository.totalMeasurements(new NullFilter()));
        assertEquals(3, list.getCount());

        list.getChildAt(0).performLongClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.item_measurement_delete, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Once the newest row is deleted, measurement 1 (value 2, one minute after T0) moves to
        // the top.
        awaitFirstRow("0.02 μSv/h", date(T0 + 60000L));
        assertEquals(2, list.getCount());
        assertEquals(2, repository.totalMeasurements(new NullFilter()));
    }

    @Test
    public void measurementInfoShowsRowAndLocationReturnsToMap() throws Exception {
        store(2);
        // Id 2 is measurement 1, the newest, which is the row tapped below; its status label
        // therefore reads Backed up.
        app.localMeasurementRepository().updateStatus(2, MeasurementStatus.SAVED);
        start();
        ListView list = showLocalList(2);
        // A plain tap starts the info screen for a result, which is fetched and built by hand
        // below.
        list.performItemClick(list.getChildAt(0), 0, 0);

        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        MeasurementInfoActivity info = Robolectric.buildActivity(MeasurementInfoActivity.class, started.intent).setup().get();
        assertEquals("0.01 μSv/h", second(info, R.id.valueLabel));
        assertEquals(date(T0 + 60000L), second(info, R.id.dateLabel));
        assertEquals("RD1212", second(info, R.id.deviceLabel));
        assertEquals("50.001, 14", second(info, R.id.locationLabel));
        assertEquals("Backed up", second(info, R.id.statusLabel));

        // Tapping the location finishes the info screen with a result. receiveResult hands that
        // result back to the main activity, which switches to the map and centres on the row.
        info.findViewById(R.id.locationLabel).performClick();
        assertTrue(info.isFinishing());
        shadowOf(main).receiveResult(started.intent, shadowOf(info).getResultCode(), shadowOf(info).getResultIntent());
        Host.idle();
        assertEquals(0, main.getActionBar().getSelectedNavigationIndex());
        assertEquals(new LatLng(50.001, 14), Host.map(main).getCameraPosition().target);
    }

    @Test
    public void settingsShowStoredValuesAndNotificationsSwitchToasts() throws Exception {
        // A stored period that is no number reads as the default 10 minutes.
        preferences.edit().putString(Option.DEVICE_SYNC_FREQUENCY.key, "").commit();
        // 600000 is 10 * 60000, so the option reads as milliseconds.
        assertEquals(600000L, (long) Option.DEVICE_SYNC_FREQUENCY.<Long>of(preferences));
        // The sync period is written as a string of minutes, which is how the summary below reads
        // it.
        preferences.edit().putBoolean(Option.DEVICE_CONNECT_ON_START.key, false)
                .putBoolean(Option.DEVICE_BACKUP_AUTOMATICALLY.key, true)
                .putString(Option.DEVICE_SYNC_FREQUENCY.key, "30").commit();
        start();
        SettingsActivity settings = openSettings();
        assertFalse(checked(settings, Option.DEVICE_CONNECT_ON_START.key));
        assertTrue(checked(settings, Option.DEVICE_BACKUP_AUTOMATICALLY.key));
        assertFalse(checked(settings, Option.MAP_SHOW_REMOTE_DATA.key));
        assertFalse(checked(settings, Option.NOTIFICATION_SHOW.key));
        assertEquals("30 minutes", summary(settings, Option.DEVICE_SYNC_FREQUENCY.key));
        assertEquals("English", summary(settings, Option.APP_LANGUAGE_ID.key));

        tap(settings, Option.NOTIFICATION_SHOW.key);
        assertTrue(checked(settings, Option.NOTIFICATION_SHOW.key));
        // With notifications on, a backup shows a start toast at once and a completion toast once
        // its work ends.
        Host.clickMenuItem(main, R.id.backupItem);
        assertEquals("Backup started", ShadowToast.getTextOfLatestToast());
        // ShadowToast counts every toast of the test, so 2 means the completion toast has arrived.
        Host.idleUntil(() -> ShadowToast.shownToastCount() == 2, WAIT);
        assertEquals("Backup completed", ShadowToast.getTextOfLatestToast());

        tap(settings, Option.NOTIFICATION_SHOW.key);
        assertFalse(Option.NOTIFICATION_SHOW.<Boolean>of(preferences));
        // With notifications off, the backup shows no toast, so the count stays at 2.
        Host.clickMenuItem(main, R.id.backupItem);
        Host.idle();
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void remoteDataOnMapShowsWarningAndReloadsMap() throws Exception {
        start();
        GoogleMap map = Host.map(main);
        // Lets the loads of the start finish on the app's executor.
        for (int i = 0; i < 3; i++) {
            // get() blocks until the empty task has run on the executor; the idle that follows
            // then runs whatever was posted back.
            app.executorService().submit(() -> { }).get();
            Host.idle();
        }
        // Stored after the start-up loads, so the map has not picked it up yet, which the
        // empty-marker check confirms.
        app.localMeasurementRepository().store(new Measurement(0, "d", "RD1212", T0, 123, 50, 14, MeasurementStatus.UNSAVED));
        SettingsActivity settings = openSettings();
        app.executorService().submit(() -> { }).get();
        Host.idle();
        assertTrue(map.getMarkers().isEmpty());

        tap(settings, Option.MAP_SHOW_REMOTE_DATA.key);
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Cloud data on the map", shadowOf(warning).getTitle().toString());
        // Acknowledging the warning reloads the map, which then shows the row stored above (123
        // hundredths).
        warning.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Host.idleUntil(() -> !map.getMarkers().isEmpty(), WAIT);
        assertTrue(map.getMarkers().get(0).getTitle().startsWith("1.23 μSv/h"));
    }

    @Test
    public void choosingLanguageAppliesItAndRecreatesScreens() {
        preferences.edit().putString(Option.APP_LANGUAGE_ID.key, "fr").commit();
        start();
        // A stored language is applied at start by changing the JVM default locale.
        assertEquals("fr", Locale.getDefault().getLanguage());
        SettingsActivity settings = openSettings();

        tap(settings, Option.APP_LANGUAGE_ID.key);
        ShadowAlertDialog choice = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("English", choice.getItems()[0].toString());
        choice.clickOnItem(0);
        Host.idle();
        assertEquals("en", Option.APP_LANGUAGE_ID.<String>of(preferences));
        assertEquals("en", Locale.getDefault().getLanguage());
        // Choosing a language recreates the activity, so the controller now holds a different
        // instance with English resources.
        assertNotSame(main, controller.get());
        assertEquals("en", controller.get().getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    public void helpShowsEnglishPageForUnlistedSystemLanguage() {
        Locale.setDefault(Locale.GERMAN);
        start();
        // German is not among the app's languages, so start falls back to English as the default
        // locale.
        assertEquals("en", Locale.getDefault().getLanguage());
        assertTrue(Host.clickMenuItem(main, R.id.helpItem));
        Intent intent = shadowOf(main).getNextStartedActivity();
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
        WebView page = help.findViewById(R.id.infoLabel);
        // The help page is a bundled asset chosen by the current language code.
        assertEquals("file:///android_asset/radiation_help.en.html", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void backAsksToExit() {
        start();
        main.onBackPressed();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Close the app?", shadowOf(confirm).getMessage().toString());
        // The negative answer keeps the app open; the positive answer below finishes the activity.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertFalse(main.isFinishing());

        main.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void pageOffsetsAndNumbers() {
        // Page size is 100 entries.
        MainScreen.Page page = new MainScreen.Page(100);
        // Offset 0 of 250 entries gives page 1 of ceil(250 / 100) = 3. The previous index is
        // clamped at 0, and the next one is 0 + 100.
        page.update(0, 250);
        assertEquals(1, page.number());
        assertEquals(3, page.total());
        assertTrue(page.isFirst());
        assertFalse(page.isLast());
        assertEquals(0, page.previousEntryIndex());
        assertEquals(100, page.nextEntryIndex());
        // Offset 200 is the last page, so the next index is clamped to the last entry, 249, and
        // the previous one is 200 - 100 = 100.
        page.update(200, 250);
        assertEquals(3, page.number());
        assertTrue(page.isLast());
        assertEquals(249, page.nextEntryIndex());
        assertEquals(100, page.previousEntryIndex());
        // 200 entries make 2 pages, and offset 50 minus 100 is clamped to 0.
        page.update(50, 200);
        assertEquals(2, page.total());
        assertEquals(0, page.previousEntryIndex());
    }
}
