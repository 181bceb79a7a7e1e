/*
 * Drives the main screen: it reads options from shared preferences, takes shared services from the
 * Application object, and turns callbacks from the screen, dialogs, location, Bluetooth, data
 * loads, device measurement, sync and backup into screen updates and dialogs. Startup runs through
 * onCreate and then onCreateOptionsMenu, which checks location permissions and calls start()
 * either directly or from the permission result. start() starts the location, backup and
 * device-event services, loads local and remote data, and enables Bluetooth. Bluetooth completion
 * may connect the measurement service, and a successful connection starts the sync service.
 * deviceState, measurementService and the cached option flags are shared by most handlers, and
 * callbacks return early once the activity is destroyed.
 */
package com.pririvex.radex.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.model.LatLngBounds;
import com.pririvex.radex.R;
import com.pririvex.radex.domain.BackupService;
import com.pririvex.radex.domain.DeviceEvent;
import com.pririvex.radex.domain.DeviceEventService;
import com.pririvex.radex.domain.Event;
import com.pririvex.radex.domain.LocationService;
import com.pririvex.radex.domain.Measurement;
import com.pririvex.radex.domain.MeasurementFilter;
import com.pririvex.radex.domain.MeasurementRepository;
import com.pririvex.radex.domain.MeasurementService;
import com.pririvex.radex.domain.MeasurementServiceFactory;
import com.pririvex.radex.domain.MeasurementSort;
import com.pririvex.radex.domain.MeasurementSyncService;
import com.pririvex.radex.domain.Option;
import com.pririvex.radex.infra.ContextTools;
import com.pririvex.radex.infra.PowerLock;
import com.pririvex.radex.ui.operations.EnableBluetoothOperation;
import com.pririvex.radex.ui.operations.LoadLocalDataOperation;
import com.pririvex.radex.ui.operations.LoadMapDataOperation;
import com.pririvex.radex.ui.operations.LoadRemoteDataOperation;
import com.pririvex.radex.ui.operations.Operation;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class MainActivity extends Activity implements
		MainScreen.Listener,
		MainMessageDialog.Listener,
		LocationService.Listener,
		EnableBluetoothOperation.Listener,
		LoadLocalDataOperation.Listener,
		LoadRemoteDataOperation.Listener,
		LoadMapDataOperation.Listener,
		MeasurementService.Listener,
		MeasurementSyncService.Listener,
		BackupService.Listener
{
	/**
	 * Both factors go only to the MapBounds constructor at the end of onCreate, so any change here
	 * alters how far the loaded data area reaches around the visible map.
	 */
	private static final double MAP_LATITUDE_FACTOR = 0.1;	// 10%
	private static final double MAP_LONGITUDE_FACTOR = 0.2;	// 20%
	/**
	 * Request code matched in onActivityResult to spot results coming back from
	 * MeasurementInfoActivity.
	 */
	private static final int MEASUREMENT_INFO_REQUEST = 1;
	/**
	 * Request code matched in onRequestPermissionsResult for the location permission request.
	 */
	private static final int REQUEST_CODE_LOCATION = 173;

	/**
	 * CONNECTING is set before a connection attempt; onShowDevice ignores taps while in this
	 * state, so a second attempt can't start during one already in progress.
	 */
	private enum DeviceState { CONNECTING, CONNECTED, DISCONNECTED }

	/**
	 * Cast from the Application object in onCreate, so the services it hands out and the selected
	 * panel are shared with any later instance of this activity.
	 */
	private UIState uiState;
	private MainScreen screen;
	private MainMessageDialog messageDialog;
	/**
	 * Only enableBluetooth assigns this field, so it holds the Bluetooth operation that
	 * destroyOperation releases.
	 */
	private Operation operation;
	private LocationService locationService;
	private MeasurementRepository localMeasurementRepository;
	private MeasurementRepository remoteMeasurementRepository;
	private MeasurementServiceFactory measurementServiceFactory;
	private MeasurementService measurementService;
	private MeasurementSyncService measurementSyncService;
	private PowerLock powerLock;
	private DeviceEventService deviceEventService;
	/**
	 * Area for which map data was last requested; onMapChanged reloads only when the visible
	 * bounds fall outside it.
	 */
	private MapBounds currentDataBounds;
	private String deviceAddress;
	private DeviceState deviceState;
	private boolean connectDeviceOnStart;
	private boolean backupDataAutomatically;
	private boolean showRemoteDataOnMap;
	private boolean showNotifications;
	/**
	 * Passed to the sync service when it starts; a change to it takes effect only after the sync
	 * service is restarted in onOptionsChanged.
	 */
	private long syncFrequency;
	/**
	 * Registers itself in its constructor, so broadcasts can arrive from onCreate onward until
	 * onDestroy unregisters it.
	 */
	private Receiver receiver;
	private BackupService backupService;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		SharedPreferences preferences = preferences();

		// Runs before MainScreen is built, so the resources the screen loads afterwards use the
		// chosen locale.
		languageSet(this, Option.APP_LANGUAGE_ID.of(preferences));

		screen = new MainScreen(this);
		messageDialog = new MainMessageDialog(this);
		receiver = new Receiver();
		powerLock = PowerLock.lockFor(this);

		uiState = (UIState)getApplication();
		locationService = uiState.locationService();
		localMeasurementRepository = uiState.localMeasurementRepository();
		remoteMeasurementRepository = uiState.remoteMeasurementRepository();
		measurementServiceFactory = uiState.measurementServiceFactory();
		measurementSyncService = uiState.measurementSyncService();
		backupService = uiState.backupService();
		deviceEventService = uiState.deviceEventService();

		deviceAddress = Option.DEVICE_ADDRESS.of(preferences);
		connectDeviceOnStart = Option.DEVICE_CONNECT_ON_START.of(preferences);
		backupDataAutomatically = Option.DEVICE_BACKUP_AUTOMATICALLY.of(preferences);
		showRemoteDataOnMap = Option.MAP_SHOW_REMOTE_DATA.of(preferences);
		showNotifications = Option.NOTIFICATION_SHOW.of(preferences);
		syncFrequency = Option.DEVICE_SYNC_FREQUENCY.of(preferences);
		// Assigned before screen.show and screen.onCreate, which may already report map changes
		// that read currentDataBounds.
		currentDataBounds = new MapBounds(MAP_LATITUDE_FACTOR, MAP_LONGITUDE_FACTOR);
		deviceState = DeviceState.DISCONNECTED;

		screen.show(this);
		screen.onCreate(savedInstanceState);
		// Restores the panel stored in the shared UIState, so a recreated activity, such as one
		// rebuilt after a language change, reopens on the same panel.
		selectCurrentPanel();
		showStartupWarning();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		if (isDestroyed()) return true;

		// Permission checking is started from here, so start() runs only once the menu exists and
		// never straight from onCreate.
		screen.initMenu(menu);

		checkPermissions();

		return true;
	}

	// Starts the services once a location permission has been granted
	@Override
	public void onRequestPermissionsResult(int permsRequestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(permsRequestCode, permissions, grantResults);

		switch(permsRequestCode){
			case REQUEST_CODE_LOCATION:
				// The break inside the loop leaves only the loop, so start() runs at most once per
				// result. For grantResults {DENIED, GRANTED}, index 0 is skipped and start() runs
				// at index 1. If no permission is granted, nothing starts.
				for (int index = 0; index < grantResults.length; index++)
				{
					if (grantResults[index] == PackageManager.PERMISSION_GRANTED) {
						start();
						break;
					}
				}
				break;
		}
	}

	// Requests the location permissions if missing, otherwise starts the services
	private void checkPermissions()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			// Both fine and coarse location must be held; if either is missing, both are requested
			// and start() waits for onRequestPermissionsResult.
			if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
					ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
			{
				requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_CODE_LOCATION);
			}
			else
			{
				start();
			}
		}
		else
		{
			// Permissions are granted at install time
			start();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (isDestroyed()) return true;

		screen.onMenuItemSelected(item);

		return true;
	}

	@Override
	public void onBackPressed()
	{
		if (isDestroyed()) return;

		// Back does not close the activity directly; it first asks for confirmation, and
		// onExitConfirmed finishes the action.
		messageDialog.confirmExit(this);
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();

		screen.onLowMemory();
	}

	// Action handler

	@Override
	public void onMapSelected(MainScreen screen)
	{
		if (isDestroyed()) return;

		// Only the panel choice stored in UIState changes here; selectCurrentPanel reads it when
		// the activity is next created.
		uiState.currentPanel(UIState.Panel.MAP);
	}

	@Override
	public void onLocalDataSelected(MainScreen screen)
	{
		if (isDestroyed()) return;

		uiState.currentPanel(UIState.Panel.LOCAL_DATA);
	}

	@Override
	public void onRemoteDataSelected(MainScreen screen)
	{
		if (isDestroyed()) return;

		uiState.currentPanel(UIState.Panel.REMOTE_DATA);
	}

	@Override
	public void onShowGps(MainScreen screen)
	{
		if (isDestroyed()) return;

		startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
	}

	@Override
	public void onShowDevice(MainScreen screen)
	{
		if (isDestroyed()) return;

		// Connected taps ask whether to disconnect, disconnected taps open device selection, and
		// taps while CONNECTING do nothing.
		if (deviceState == DeviceState.CONNECTED)
		{
			messageDialog.confirmDeviceDisconnect(this);
		}
		else if (deviceState == DeviceState.DISCONNECTED)
		{
			DeviceSelectionActivity.start(this);
		}
	}

	@Override
	public void onBackupData(MainScreen screen)
	{
		if (isDestroyed()) return;

		scheduleBackup();
	}

	@Override
	public void onShowSyncLog(MainScreen screen)
	{
		if (isDestroyed()) return;

		DeviceSyncLogActivity.start(this);
	}

	@Override
	public void onShowBackupLog(MainScreen screen)
	{
		if (isDestroyed()) return;

		BackupSyncLogActivity.start(this);
	}

	@Override
	public void onShowSettings(MainScreen screen)
	{
		if (isDestroyed()) return;

		SettingsActivity.start(this);
	}

	@Override
	public void onShowHelp(MainScreen screen)
	{
		if (isDestroyed()) return;

		HelpActivity.start(this);
	}

	@Override
	public void onShowMyLocation(MainScreen screen)
	{
		if (isDestroyed()) return;

		// The current location is passed on as returned, with no null check made here.
		Location location = locationService.location();
		this.screen.showLocation(location);
	}

	@Override
	public void onShowMeasurement(MainScreen screen, Measurement measurement)
	{
		if (isDestroyed()) return;

		MeasurementInfoActivity.start(this, MEASUREMENT_INFO_REQUEST, measurement);
	}

	@Override
	public void onShowMeasurementLocation(MainScreen screen, Measurement measurement)
	{
		if (isDestroyed()) return;

		// The map panel is shown first so that the location is centered on a visible map.
		this.screen.showMap();
		this.screen.showLocation(measurement);
	}

	@Override
	public void onDeleteLocalMeasurement(MainScreen screen, Measurement measurement)
	{
		if (isDestroyed()) return;

		messageDialog.confirmLocalMeasurementDeletion(this, measurement);
	}

	@Override
	public void onMapChanged(MainScreen screen, LatLngBounds bounds)
	{
		if (isDestroyed()) return;

		// Map data is reloaded only when the new view leaves the area already loaded, so small
		// pans inside it do not query the repositories again.
		if (!currentDataBounds.contains(bounds))
		{
			currentDataBounds.update(bounds);
			loadMapData(currentDataBounds.bounds());
		}
	}

	@Override
	public void onLoadMapData(MainScreen screen, LatLngBounds bounds)
	{
		if (isDestroyed()) return;

		// Unlike onMapChanged, this always widens the bounds and reloads, whether or not the view
		// lies inside the loaded area.
		currentDataBounds.update(bounds);
		loadMapData(currentDataBounds.bounds());
	}

	@Override
	public void onLoadLocalDataPage(MainScreen screen, MeasurementFilter filter, MeasurementSort sort)
	{
		if (isDestroyed()) return;

		// Pages the user asks for get a busy dialog, while background refreshes elsewhere pass
		// null.
		loadLocalData(filter, sort, new BusyDialog(this));
	}

	@Override
	public void onLoadRemoteDataPage(MainScreen screen, MeasurementFilter filter, MeasurementSort sort)
	{
		if (isDestroyed()) return;

		loadRemoteData(filter, sort, new BusyDialog(this));
	}

	// Message handler

	@Override
	public void onStartupWarningShown(MainMessageDialog dialog)
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Stores the flag so that showStartupWarning skips the warning on later launches.
		Option.STARTUP_WARNING_SHOWN.set(true, preferences);
	}

	@Override
	public void onDeviceDisconnectConfirmed(MainMessageDialog dialog)
	{
		if (isDestroyed()) return;

		// Sync is stopped before the measurement service because the sync service was started with
		// that service.
		stopMeasurementSyncService();
		stopMeasurementService();

		deviceState = DeviceState.DISCONNECTED;
		screen.deviceConnected(false);

		if (showNotifications)
		{
			messageDialog.showDeviceDisconnected();
		}
	}

	@Override
	public void onLocalMeasurementDeletionConfirmed(MainMessageDialog dialog, Measurement measurement)
	{
		if (isDestroyed()) return;

		try
		{
			// A local list refresh follows only a successful delete; an exception from either the
			// delete or the reload reaches the catch and shows the deletion error.
			localMeasurementRepository.delete(measurement.id);
			loadLocalData(screen.localDataFilter(), screen.localDataSort(), null);

			if (showNotifications)
			{
				messageDialog.showMeasurementDeleted();
			}
		}
		catch (Exception e)
		{
			if (showNotifications)
			{
				messageDialog.showErrorDeletingMeasure();
			}
		}
	}

	@Override
	public void onExitConfirmed(MainMessageDialog dialog)
	{
		if (isDestroyed()) return;

		// Calls the base back handling directly, skipping this class's override, which would only
		// show the confirmation again.
		super.onBackPressed();
	}

	// Location service handler

	@Override
	public void onEnabled(LocationService locationService)
	{
		if (isDestroyed()) return;

		screen.locationEnabled(true);
	}

	@Override
	public void onDisabled(LocationService locationService)
	{
		if (isDestroyed()) return;

		screen.locationEnabled(false);

		if (showNotifications)
		{
			messageDialog.showLocationNotAvailable();
		}
	}

	@Override
	public void onLocationChanged(LocationService locationService, Location location)
	{
		if (isDestroyed()) return;
	}

	// Bluetooth management handler

	@Override
	public void onCompleted(EnableBluetoothOperation operation)
	{
		// The operation is released before the destroyed check, so it is cleaned up even if the
		// activity is already gone.
		destroyOperation();

		if (isDestroyed()) return;

		// Auto-connect needs both a stored device address and the connect-on-start option. Passing
		// true builds a new service for the current address.
		if (deviceAddress != null && connectDeviceOnStart)
		{
			startMeasurementService(true);
		}
	}

	@Override
	public void onError(EnableBluetoothOperation operation, Throwable exception)
	{
		destroyOperation();

		if (isDestroyed()) return;

		if (showNotifications)
		{
			messageDialog.showBluetoothError();
		}
	}

	// Local data loading handler

	@Override
	public void onCompleted(LoadLocalDataOperation operation, List<Measurement> measurements, long totalMatches)
	{
		if (isDestroyed()) return;

		// totalMatches is passed along with the page so the screen can show the full count, not
		// just the loaded rows.
		screen.localData(measurements, totalMatches);
	}

	@Override
	public void onError(LoadLocalDataOperation operation, Throwable exception)
	{
		if (isDestroyed()) return;

		if (showNotifications)
		{
			messageDialog.showLoadLocalDataError();
		}
	}

	// Remote data loading handler

	@Override
	public void onCompleted(LoadRemoteDataOperation operation, List<Measurement> measurements, long totalMatches)
	{
		if (isDestroyed()) return;

		screen.remoteData(measurements, totalMatches);
	}

	@Override
	public void onError(LoadRemoteDataOperation operation, Throwable exception)
	{
		if (isDestroyed()) return;

		if (showNotifications)
		{
			messageDialog.showLoadRemoteDataError();
		}
	}

	// Map loading handler

	@Override
	public void onCompleted(LoadMapDataOperation operation, Set<Measurement> measurements, String currentDeviceSerial)
	{
		if (isDestroyed()) return;

		// The serial is set before the markers are added, so the screen has it when it places the
		// new data.
		screen.currentDeviceSerial(currentDeviceSerial);
		screen.mapData(measurements);
	}

	@Override
	public void onError(LoadMapDataOperation operation, Throwable exception)
	{
		if (isDestroyed()) return;
	}

	// Measurement service handler

	@Override
	public void onConnected(MeasurementService measurementService)
	{
		if (isDestroyed()) return;

		// The connection is logged to the device event service before the state and screen change.
		logMeasurementServiceConnected(measurementService.name());

		if (showNotifications)
		{
			messageDialog.showDeviceConnected(measurementService.name());
		}

		deviceState = DeviceState.CONNECTED;

		screen.deviceConnected(true);
		// Sync starts once the device is connected and replaces one that a period change started
		// while connecting.
		stopMeasurementSyncService();
		startMeasurementSyncService();
	}

	@Override
	public void onError(MeasurementService measurementService, Throwable exception)
	{
		if (isDestroyed()) return;

		// Falls back to toString() when the exception has no message, so the log entry is never
		// built with a null message.
		logMeasurementServiceError(measurementService.name(), null,
				exception.getMessage() != null ? exception.getMessage() : exception.toString());

		if (showNotifications)
		{
			messageDialog.showDeviceConnectionError();
		}

		stopMeasurementSyncService();
		stopMeasurementService();

		// The earlier state decides whether to reconnect. Only a live connection that failed is
		// retried, with false reusing the existing service object. A failure while CONNECTING ends
		// in DISCONNECTED with no retry, so a failing connection does not restart itself in a
		// loop.
		DeviceState previousState = deviceState;
		deviceState = DeviceState.DISCONNECTED;

		screen.deviceConnected(false);

		if (previousState == DeviceState.CONNECTED)
		{
			startMeasurementService(false);
		}
	}

	// Measurement synchronization handler

	@Override
	public void onMeasurementReceived(MeasurementSyncService service, String device, String deviceSerial, Measurement measurement)
	{
		if (isDestroyed()) return;

		logMeasurementReceived(device, deviceSerial, measurement);

		if (showNotifications)
		{
			messageDialog.showDeviceDataSynchronized();
		}

		// The local list is reloaded without a busy dialog, so each synced measurement refreshes
		// it in the background.
		loadLocalData(screen.localDataFilter(), screen.localDataSort(), null);

		screen.currentDeviceSerial(deviceSerial);
		// Only the new measurement is added to the map rather than reloading the whole area.
		screen.addMapData(measurement);

		if (backupDataAutomatically)
		{
			// Automatic backup runs per received measurement and, like a manual backup, needs a
			// network connection.
			scheduleBackup();
		}
	}

	@Override
	public void onLocationNotAvailable(MeasurementSyncService service)
	{
		if (isDestroyed()) return;

		logGpsNotAvailable();

		if (showNotifications)
		{
			messageDialog.showDeviceSyncNoLocation();
		}
	}

	@Override
	public void onMeasurementServiceError(MeasurementSyncService service, String device, String deviceSerial, String message, Throwable exception)
	{
		if (isDestroyed()) return;

		logMeasurementServiceError(device, deviceSerial, message);

		if (showNotifications)
		{
			messageDialog.showDeviceSyncError();
		}
	}

	@Override
	public void onError(MeasurementSyncService service, String message, Throwable exception)
	{
		if (isDestroyed()) return;

		logMeasurementSyncError(message);

		if (showNotifications)
		{
			messageDialog.showDeviceSyncError();
		}
	}

	// Backup handler

	@Override
	public void onBackupCompleted(BackupService service)
	{
		if (isDestroyed()) return;

		// The local list is reloaded after a backup whether it succeeds or fails, as the onError
		// handler below does too.
		loadLocalData(screen.localDataFilter(), screen.localDataSort(), null);

		if (showNotifications)
		{
			messageDialog.showBackupCompleted();
		}
	}

	@Override
	public void onError(BackupService service, Throwable exception)
	{
		if (isDestroyed()) return;

		loadLocalData(screen.localDataFilter(), screen.localDataSort(), null);

		if (showNotifications)
		{
			messageDialog.showBackupError();
		}
	}

	// Options handler

	public void onOptionsChanged(String key)
	{
		if (isDestroyed()) return;

		SharedPreferences preferences = preferences();

		// Only the first option key that matches is handled; keys not listed here are ignored.
		if (Option.DEVICE_ADDRESS.is(key))
		{
			deviceAddress = Option.DEVICE_ADDRESS.of(preferences);
			// Sync is stopped before the service it uses. The new service is built with
			// forceCreation true for the new address, and sync restarts from onConnected once that
			// service connects.
			stopMeasurementSyncService();
			stopMeasurementService();
			startMeasurementService(true);
		}
		else if (Option.DEVICE_SYNC_FREQUENCY.is(key))
		{
			syncFrequency = Option.DEVICE_SYNC_FREQUENCY.of(preferences);
			// The restart picks up the new frequency but only starts sync if a measurement service
			// object exists; onConnected also restarts sync, which covers a change made while
			// connecting.
			stopMeasurementSyncService();
			startMeasurementSyncService();
		}
		else if (Option.DEVICE_BACKUP_AUTOMATICALLY.is(key))
		{
			backupDataAutomatically = Option.DEVICE_BACKUP_AUTOMATICALLY.of(preferences);
		}
		else if (Option.MAP_SHOW_REMOTE_DATA.is(key))
		{
			showRemoteDataOnMap = Option.MAP_SHOW_REMOTE_DATA.of(preferences);
			// The map is reloaded over the same bounds so that remote markers appear or disappear
			// at once.
			loadMapData(currentDataBounds.bounds());
		}
		else if (Option.NOTIFICATION_SHOW.is(key))
		{
			showNotifications = Option.NOTIFICATION_SHOW.of(preferences);
		}
		else if (Option.APP_LANGUAGE_ID.is(key))
		{
			languageSet(this, Option.APP_LANGUAGE_ID.of(preferences));
			// The new locale is set first, and recreate() rebuilds the activity so that its views
			// reload resources in that language.
			recreate();
		}

	}

	/**
	 * Sets the process default locale and updates the activity's base resources. An empty id means
	 * the device language is used if R.array.languageIds lists it, and English otherwise. For
	 * example, with a device language of "fr", "fr" is used if that array lists it and "en" if it
	 * does not.
	 */
	public static void languageSet(Activity context, String languageId) {

		if (languageId.equalsIgnoreCase("")){

			languageId = Locale.getDefault().getLanguage();

			List<String> currentLanguageIds =
					Arrays.asList(context.getResources()
							.getStringArray(R.array.languageIds));

			if (!currentLanguageIds.contains(languageId)) {
				languageId = Locale.ENGLISH.getLanguage();
			}

		}

		Locale locale = new Locale(languageId);
		Locale.setDefault(locale);

		Configuration configuration = new Configuration();
		configuration.locale = locale;

		// The configuration is applied to the base context's resources, which views created
		// afterwards read.
		context.getBaseContext().getResources()
				.updateConfiguration(configuration, context.getBaseContext()
						.getResources().getDisplayMetrics());

	}

	public void onConnectionStateChanged()
	{
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		screen.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		screen.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		screen.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy()
	{
		// The base class is told first. Callbacks that arrive afterwards stop at their isDestroyed
		// checks while the services below are being shut down.
		super.onDestroy();

		// Unregistering the receiver first stops broadcasts from reaching onOptionsChanged, which
		// could otherwise restart services during teardown.
		receiver.destroy();
		powerLock.destroy();

		destroyOperation();
		stopLocationService();
		stopMeasurementSyncService();
		stopMeasurementService();
		stopBackupService();
		stopDeviceEventService();

		screen.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (isDestroyed()) return;

		if (MEASUREMENT_INFO_REQUEST == requestCode)
		{
			if (MeasurementInfoActivity.SHOW_LOCATION_REQUESTED == resultCode)
			{
				screen.showMap();

				// The measurement is read from the result extras only when the info screen
				// returned SHOW_LOCATION_REQUESTED.
				Measurement measurement = (Measurement) data.getSerializableExtra(MeasurementInfoActivity.MEASUREMENT_PARAMETER);
				screen.showLocation(measurement);
			}
		}
	}

	private void initMap()
	{
		try
		{
			GoogleApiAvailability api = GoogleApiAvailability.getInstance();
			int result = api.isGooglePlayServicesAvailable(this);

			// Any status other than SUCCESS is passed to the dialog so it can describe it; an
			// exception during the check or map setup shows a separate map error.
			if (result == ConnectionResult.SUCCESS)
			{
				screen.initMap();
			}
			else
			{
				messageDialog.showGooglePlayServicesNotAvailable(result);
			}
		}
		catch (Exception e)
		{
			messageDialog.showGoogleMapError();
		}
	}

	private void selectCurrentPanel()
	{
		switch (uiState.currentPanel())
		{
			case MAP:
				screen.showMap();
				break;
			case LOCAL_DATA:
				screen.showLocalData();
				break;
			case REMOTE_DATA:
				screen.showRemoteData();
				break;
		}
	}

	private void showStartupWarning()
	{
		SharedPreferences preferences = preferences();
		// The warning appears while the stored option reads false; onStartupWarningShown sets it
		// to true once the dialog has been shown.
		if (Option.STARTUP_WARNING_SHOWN.of(preferences) == Boolean.FALSE)
		{
			messageDialog.showStartupWarning(this);
		}
	}

	/**
	 * Can run more than once, from both onCreateOptionsMenu and the permission result. Bluetooth
	 * is enabled last, because its completion may connect the measurement service.
	 */
	private void start()
	{
		startLocationService();
		startBackupService();
		startDeviceEventService();
		initMap();
		loadLocalData(screen.localDataFilter(), screen.localDataSort(), null);
		loadRemoteData(screen.remoteDataFilter(), screen.remoteDataSort(), null);
		enableBluetooth();
	}

	// Loaders

	private void loadMapData(LatLngBounds bounds)
	{
		// Returns without loading when no bounds are given.
		if (bounds == null) return;

		new LoadMapDataOperation(localMeasurementRepository, remoteMeasurementRepository)
				.start(this, bounds, showRemoteDataOnMap && connectionAvailable(), uiState.executorService());
	}

	private void loadLocalData(MeasurementFilter filter, MeasurementSort sort, BusyDialog busyDialog)
	{
		// Besides the given filter and sort, the screen's current local content filter is read at
		// call time.
		new LoadLocalDataOperation(localMeasurementRepository)
				.start(this, screen.localContentFilter(), filter, sort, busyDialog, uiState.executorService());
	}

	private void loadRemoteData(MeasurementFilter filter, MeasurementSort sort, BusyDialog busyDialog)
	{
		// Without a network, no request is made; at most a network error is shown, and the screen
		// keeps whatever remote data it had.
		if (connectionAvailable())
		{
			new LoadRemoteDataOperation(remoteMeasurementRepository)
					.start(this, screen.remoteContentFilter(), filter, sort, busyDialog, uiState.executorService());
		}
		else if (showNotifications)
		{
			messageDialog.showNetworkError();
		}
	}

	// Managers

	private void startLocationService()
	{
		// The screen's location state is set from the current status before start(), so it is
		// right before the first onEnabled or onDisabled callback.
		if (locationService.enabled())
		{
			screen.locationEnabled(true);
			screen.showLocation(locationService.location());
		}
		else
		{
			screen.locationEnabled(false);
		}

		locationService.start(this);
	}

	public void stopLocationService()
	{
		locationService.stop();
	}

	private void enableBluetooth()
	{
		operation = new EnableBluetoothOperation(this);
		operation.start(this);
	}

	private void startMeasurementService(boolean forceCreation)
	{
		try
		{
			// Reuses the existing service when forceCreation is false and one exists. A factory
			// failure here leaves the earlier value, or null, in the field.
			if (measurementService == null || forceCreation)
			{
				measurementService = measurementServiceFactory.serviceFor(deviceAddress);
			}

			// The state becomes CONNECTING before start() is called, so an onConnected or onError
			// arriving during start() is applied over it rather than overwritten.
			deviceState = DeviceState.CONNECTING;
			screen.deviceConnecting();

			measurementService.start(this);
		}
		catch (Exception e)
		{
			// An error occurred preparing connection
			// Force the service to be disconnected
			// Show an appropriate error message

			deviceState = DeviceState.DISCONNECTED;
			screen.deviceConnected(false);

			if (showNotifications)
			{
				messageDialog.showDeviceConnectionError();
			}
		}
	}

	private void stopMeasurementService()
	{
		if (measurementService != null)
		{
			// The field is not cleared, so a later startMeasurementService(false) or
			// startMeasurementSyncService can reuse this service object.
			measurementService.stop();
			logMeasurementServiceDisconnected(measurementService.name());
		}
	}

	private void startMeasurementSyncService()
	{
		// Sync needs a measurement service; while none exists, the call does nothing.
		if (measurementService != null)
		{
			measurementSyncService.start(this, measurementService, syncFrequency);
		}
	}

	private void stopMeasurementSyncService()
	{
		if (measurementSyncService != null)
		{
			measurementSyncService.stop();
		}
	}

	public void startBackupService()
	{
		backupService.start(this);
	}

	private void stopBackupService()
	{
		if (backupService != null)
		{
			backupService.stop();
		}
	}

	private void startDeviceEventService()
	{
		deviceEventService.start();
	}

	private void stopDeviceEventService()
	{
		if (deviceEventService != null)
		{
			deviceEventService.stop();
		}
	}

	// Schedulers

	private void scheduleBackup()
	{
		// Backups need an active network. Without one, the user is told only when notifications
		// are on, and nothing is queued.
		if (connectionAvailable())
		{
			if (showNotifications)
			{
				messageDialog.showBackupStarted();
			}

			backupService.scheduleBackup();
		}
		else if (showNotifications)
		{
			messageDialog.showNetworkError();
		}
	}

	// Destroyers

	private void destroyOperation()
	{
		if (operation != null)
		{
			operation.destroy();
		}
	}

	// Helpers

	private boolean connectionAvailable()
	{
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}

	private SharedPreferences preferences()
	{
		return PreferenceManager.getDefaultSharedPreferences(this);
	}

	private void logMeasurementServiceConnected(String service)
	{
		deviceEventService.post(DeviceEvent.connected(service));
	}

	private void logMeasurementServiceDisconnected(String service)
	{
		deviceEventService.post(DeviceEvent.disconnected(service));
	}

	private void logMeasurementReceived(String device, String serial, Measurement measurement)
	{
		// For device "X", serial "42" and a value of 0.5, this logs "X #42" with "0.5 μSv/h".
		String deviceInfo = String.format("%s #%s", device, serial);
		String details = String.format("%s μSv/h", measurement.doubleValue());
		deviceEventService.post(DeviceEvent.measurementReceived(deviceInfo, details));
	}

	private void logMeasurementServiceError(String device, String serial, String message)
	{
		// For device "X", a null serial gives "X " with a trailing space, and serial "42" gives "X
		// #42".
		String source = String.format("%s %s", device, serial != null ? "#" + serial : "");
		deviceEventService.post(DeviceEvent.error(source, message));
	}

	private void logGpsNotAvailable()
	{
		deviceEventService.post(DeviceEvent.error("", "location not available"));
	}

	private void logMeasurementSyncError(String message)
	{
		deviceEventService.post(DeviceEvent.error("", message));
	}

	/**
	 * Listens for connection-state and options broadcasts for as long as the activity lives, and
	 * passes options changes to onOptionsChanged with the option key read from the intent.
	 */
	private class Receiver extends BroadcastReceiver
	{
		private Receiver()
		{
			IntentFilter filter = new IntentFilter();
			Event.CONNECTION_STATE_CHANGED.add(filter);
			Event.OPTIONS_CHANGED.add(filter);

			registerReceiver(this, filter);
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (Event.CONNECTION_STATE_CHANGED.is(intent))
			{
				onConnectionStateChanged();
			}
			else if (Event.OPTIONS_CHANGED.is(intent))
			{
				String key = Event.Parameter.OPTION_KEY.of(intent);
				onOptionsChanged(key);
			}
		}

		public void destroy()
		{
			// Unregisters through ContextTools with the outer activity as the context it was
			// registered with.
			ContextTools.unregister(MainActivity.this, this);
		}
	}
}
