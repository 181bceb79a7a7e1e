/*
 * Boots the application and its launcher activity under Robolectric, then checks the start state:
 * the application's measurement repository and backup service exist, the action bar shows three
 * tabs named Map, Local and Remote in that order, the options menu holds eight items, and a dialog
 * is showing.
 */
package com.pririvex.radex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.ActionBar;
import android.app.AlertDialog;

import com.pririvex.radex.stubs.Host;
import com.pririvex.radex.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherActivityShowsTabsMenuAndStartupWarning() {
        RadexApplication app = (RadexApplication) RuntimeEnvironment.getApplication();
        assertNotNull(app.localMeasurementRepository());
        assertNotNull(app.backupService());

        // setup() takes the activity through create, start and resume and makes it visible, so the
        // action bar and options menu exist before they are read.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.idle();

        ActionBar bar = activity.getActionBar();
        assertEquals(ActionBar.NAVIGATION_MODE_TABS, bar.getNavigationMode());
        assertEquals(3, bar.getTabCount());
        assertEquals("Map", bar.getTabAt(0).getText());
        assertEquals("Local", bar.getTabAt(1).getText());
        assertEquals("Remote", bar.getTabAt(2).getText());
        assertEquals(8, Host.optionsMenu(activity).size());
        // Only the most recently shown alert dialog is returned; with none shown it is null and
        // the next line throws.
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(warning.isShowing());
    }
}
