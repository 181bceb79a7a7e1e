/*
 * Builds and drives the main activity screen, where three action-bar tabs switch between a
 * clustered measurement map and two paged, sortable measurement lists, one local and one remote.
 * User actions such as tab changes, menu items, sort and page buttons, list clicks and camera
 * stops do not load data here. Each becomes a call on the Listener set through show, and results
 * come back later through mapData, addMapData, localData or remoteData. Each list keeps its own
 * content filter, sort, Page state and pending entry index, and a load request pairs the content
 * filter with a PageFilter for the wanted slice. The host activity must forward its lifecycle
 * calls to the MapView, call initMenu when its menu is created, and call initMap so that
 * onMapReady can wire up the map.
 */
package com.pririvex.radex.ui;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.algo.NonHierarchicalDistanceBasedAlgorithm;
import com.pririvex.radex.R;
import com.pririvex.radex.domain.ComponentFilter;
import com.pririvex.radex.domain.Measurement;
import com.pririvex.radex.domain.MeasurementFilter;
import com.pririvex.radex.domain.MeasurementSort;
import com.pririvex.radex.domain.MeasurementStatus;
import com.pririvex.radex.domain.NullFilter;
import com.pririvex.radex.domain.PageFilter;

import java.util.Collection;
import java.util.List;

/**
 * Wraps the Activity passed in rather than being one; that activity's getActionBar must return a
 * bar, because the constructor switches it to tab navigation.
 */
public class MainScreen {

    /**
     * Rows per page for both lists; with 250 entries this gives pages 1 to 3.
     */
    private static final int PAGE_SIZE = 100;
    /**
     * Camera zoom used by showLocation when it centres on a point.
     */
    private static final int MAP_ZOOM = 15;

    private final Activity context;
    /**
     * Receives every user request; it is null until show is called, and only the tab-selected
     * handlers check for that.
     */
    private Listener listener;

    /**
     * Null until onMapReady runs; the methods that need it return early while it is null.
     */
    private GoogleMap map;
    private final MapView mapView;
    private final TextView emptyLabel;
    /**
     * Last non-null serial given to currentDeviceSerial; it is passed to Measurement.sameName
     * whenever a marker is built.
     */
    private String currentDeviceSerial;

    private final LocalMeasurementAdapter localDataAdapter;
    private final RelativeLayout localDataPanel;
    private MeasurementSort localDataSort;
    private MeasurementFilter localContentFilter;

    private final RemoteMeasurementAdapter remoteDataAdapter;
    private final RelativeLayout remoteDataPanel;
    private MeasurementSort remoteDataSort;
    private MeasurementFilter remoteContentFilter;

    private final ActionBar actionBar;
    private final ActionBar.Tab mapTab;

    private final ActionBar.Tab localDataTab;
    private final Button localSortValueButton;
    private final Button localSortDateButton;
    private final ListView localDataList;
    private final TextView localPageLabel;
    private final ImageView localPrevPageButton;
    private final ImageView localNextPageButton;
    private final Page localDataPage;
    /**
     * Entry index asked for by the last local page button; it reaches localDataPage only when
     * localData delivers the result, so the page label does not change before its data arrives.
     */
    private long localEntryIndex;

    private final ActionBar.Tab remoteDataTab;
    private final Button remoteSortValueButton;
    private final Button remoteSortDateButton;
    private final ListView remoteDataList;
    private final TextView remotePageLabel;
    private final ImageView remotePrevPageButton;
    private final ImageView remoteNextPageButton;
    private final Page remoteDataPage;
    /**
     * Pending remote entry index, kept and applied the same way as localEntryIndex.
     */
    private long remoteEntryIndex;

    private MenuItem gpsItem;
    private MenuItem deviceItem;
    private MenuItem refreshItem;
    private MenuItem backupItem;
    private MenuItem syncLogItem;
    private MenuItem backupLogItem;
    private MenuItem settingsItem;
    private MenuItem helpItem;


    /**
     * Created only when location permission is granted in onMapReady; mapData and addMapData do
     * nothing while it is null.
     */
    private ClusterManager<MeasurementMarker> clusterManager;


    private final OnMapReadyCallback callback = new OnMapReadyCallback() {

        @Override
        public void onMapReady(GoogleMap googleMap) {

            // Stored before the permission check, so showLocation and the tab 0 refresh can use
            // the map even when clustering is never set up.
            map = googleMap;

            // Both fine and coarse location must be granted; otherwise neither the my-location
            // layer nor the cluster manager is set up, and permission is requested instead.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                map.setMyLocationEnabled(true);
                map.getUiSettings().setMyLocationButtonEnabled(true);
                map.getUiSettings().setZoomControlsEnabled(true);

                // Marker info windows are drawn by MeasurementInfoWindowAdapter with the
                // activity's inflater.
                map.setInfoWindowAdapter(new MeasurementInfoWindowAdapter(context.getLayoutInflater()));

                clusterManager = new ClusterManager<>(context, map);

                // The renderer is given the same map and cluster manager, and the algorithm groups
                // markers by distance.
                clusterManager.setRenderer(new MeasurementClusterRenderer(context, map, clusterManager));
                clusterManager.setAlgorithm(new NonHierarchicalDistanceBasedAlgorithm<MeasurementMarker>());


                // When the camera stops, the cluster manager re-clusters and the listener hears
                // the visible area; marker and info window clicks go to the cluster manager.
                map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                    @Override
                    public void onCameraIdle() {
                        clusterManager.onCameraIdle();
                        listener.onMapChanged(MainScreen.this, map.getProjection().getVisibleRegion().latLngBounds);
                    }
                });
                map.setOnMarkerClickListener(clusterManager);
                map.setOnInfoWindowClickListener(clusterManager);


                map.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
                    @Override
                    public boolean onMyLocationButtonClick() {
                        // Returning false keeps the map's default handling of the button after the
                        // listener has been told.
                        myLocationButtonClick();
                        return false;
                    }
                });

                // Runs the same steps as a button press and then a refresh, so the listener must
                // already be set through show before the map becomes ready.
                myLocationButtonClick();
                onRefreshItemClick();
            } else {
                // Requested with request code 10, and the result goes to the activity. This
                // callback is not re-run by the grant, so the map is only wired if getMapAsync
                // runs again through initMap.
                final String[] PERMISSIONS = {
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                };

                // Activity.requestPermissions exists from API 23; on older versions nothing is
                // requested here.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    context.requestPermissions(PERMISSIONS, 10);
                }
            }
        }
    };

    /**
     * setContentView must come first because every findViewById below searches that layout. The
     * tabs are created here but only added in init, after their listeners are attached.
     */
    public MainScreen(Activity context) {

        this.context = context;
        this.context.setContentView(R.layout.activity_main);

        actionBar = context.getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        mapTab = actionBar.newTab();
        mapTab.setText(context.getString(R.string.main_screen_tab_map));

        mapView = context.findViewById(R.id.mapView);
        emptyLabel = context.findViewById(R.id.emptyLabel);

        localDataTab = actionBar.newTab();
        localDataTab.setText(context.getString(R.string.main_screen_tab_local));
        localDataPanel = context.findViewById(R.id.localDataPanel);
        localSortValueButton = context.findViewById(R.id.localSortValueButton);
        localSortDateButton = context.findViewById(R.id.localSortDateButton);
        localDataAdapter = new LocalMeasurementAdapter(context);
        localDataList = context.findViewById(R.id.localDataList);
        localDataList.setAdapter(localDataAdapter);
        localPageLabel = context.findViewById(R.id.localPageLabel);
        localPrevPageButton = context.findViewById(R.id.localPrevPageButton);
        localNextPageButton = context.findViewById(R.id.localNextPageButton);

        remoteDataTab = actionBar.newTab();
        remoteDataTab.setText(context.getString(R.string.main_screen_tab_remote));
        remoteDataPanel = context.findViewById(R.id.remoteDataPanel);
        remoteSortValueButton = context.findViewById(R.id.remoteSortValueButton);
        remoteSortDateButton = context.findViewById(R.id.remoteSortDateButton);
        remoteDataAdapter = new RemoteMeasurementAdapter(context);
        remoteDataList = context.findViewById(R.id.remoteDataList);
        remoteDataList.setAdapter(remoteDataAdapter);
        remotePageLabel = context.findViewById(R.id.remotePageLabel);
        remotePrevPageButton = context.findViewById(R.id.remotePrevPageButton);
        remoteNextPageButton = context.findViewById(R.id.remoteNextPageButton);

        // Both pages report page 0 of 0 and entry 0 until their first update.
        localDataPage = new Page(PAGE_SIZE);
        remoteDataPage = new Page(PAGE_SIZE);

        init();
    }

    /**
     * Call from the activity's options-menu creation. Until this runs the item fields are null, so
     * onMenuItemSelected matches nothing, and locationEnabled, deviceConnected and
     * deviceConnecting need it to have run first.
     */
    public void initMenu(Menu menu) {

        context.getMenuInflater().inflate(R.menu.main, menu);

        // Always keep the GPS and device items on the action bar
        gpsItem = menu.findItem(R.id.gpsItem);
        gpsItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);

        deviceItem = menu.findItem(R.id.deviceItem);
        deviceItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);

        refreshItem = menu.findItem(R.id.refreshItem);
        backupItem = menu.findItem(R.id.backupItem);
        syncLogItem = menu.findItem(R.id.syncLogItem);
        backupLogItem = menu.findItem(R.id.backupLogItem);
        settingsItem = menu.findItem(R.id.settingsItem);
        helpItem = menu.findItem(R.id.helpItem);
    }

    /**
     * The map arrives asynchronously in callback; until then map and clusterManager stay null.
     */
    public void initMap() {
        mapView.getMapAsync(callback);
    }

    /**
     * Only stores the listener; no view changes and no data is loaded.
     */
    public void show(Listener listener) {
        this.listener = listener;
    }

    /**
     * MapView needs the activity's lifecycle calls forwarded; this and the next methods each pass
     * one through, and onCreate comes before the map is requested.
     */
    public void onCreate(Bundle savedInstanceState) {
        mapView.onCreate(savedInstanceState);
        MapsInitializer.initialize(context);
    }

    public void onResume() {
        mapView.onResume();
    }

    public void onPause() {
        mapView.onPause();
    }

    public void onDestroy() {
        mapView.onDestroy();
    }

    public void onSaveInstanceState(Bundle outState) {
        mapView.onSaveInstanceState(outState);
    }

    public void onLowMemory() {
        mapView.onLowMemory();
    }

    /**
     * Matches by identity against the items stored in initMenu; any other item is ignored.
     */
    public void onMenuItemSelected(MenuItem item) {

        if (item == gpsItem) {
            onGpsItemClick();
        } else if (item == deviceItem) {
            onDeviceItemClick();
        } else if (item == refreshItem) {
            onRefreshItemClick();
        } else if (item == backupItem) {
            onBackupItemClick();
        } else if (item == syncLogItem) {
            onSyncLogItemClick();
        } else if (item == backupLogItem) {
            onBackupLogItemClick();
        } else if (item == settingsItem) {
            onSettingsItemClick();
        } else if (item == helpItem) {
            onHelpItemClick();
        }
    }

    /**
     * A null location is ignored; otherwise placeFor turns it into a LatLng.
     */
    public void showLocation(Location location) {
        if (location != null) {
            showLocation(placeFor(location));
        }
    }

    /**
     * Centres on the measurement's stored latitude and longitude.
     */
    public void showLocation(Measurement measurement) {
        showLocation(new LatLng(measurement.latitude, measurement.longitude));
    }

    /**
     * Animates the camera to the point at MAP_ZOOM, and does nothing before the map is ready.
     */
    public void showLocation(LatLng latLng) {

        if (latLng == null || map == null) {
            return;
        }

        CameraUpdate update = CameraUpdateFactory.newLatLngZoom(latLng, MAP_ZOOM);
        map.animateCamera(update);
    }

    public void locationEnabled(boolean enabled) {
        gpsItem.setIcon(enabled ? R.drawable.ic_gps_enabled : R.drawable.ic_gps_disabled);
    }

    /**
     * Stops a running connecting animation before replacing the icon, so the old drawable does not
     * keep animating.
     */
    public void deviceConnected(boolean connected) {

        Drawable drawable = deviceItem.getIcon();

        if (drawable instanceof AnimationDrawable) {
            ((AnimationDrawable) drawable).stop();
        }

        deviceItem.setIcon(connected ? R.drawable.ic_device_connected : R.drawable.ic_device_disconnected);
    }

    /**
     * The connecting icon is cast to AnimationDrawable and started, and it plays until
     * deviceConnected replaces it.
     */
    public void deviceConnecting() {
        deviceItem.setIcon(R.drawable.ic_connecting_device);
        ((AnimationDrawable) deviceItem.getIcon()).start();
    }

    /**
     * Positions 0, 1 and 2 follow the order in which init adds the tabs; selecting a tab that is
     * not already current fires its tab listener.
     */
    public void showMap() {
        context.getActionBar().setSelectedNavigationItem(0);
    }

    public void showLocalData() {
        context.getActionBar().setSelectedNavigationItem(1);
    }

    public void showRemoteData() {
        context.getActionBar().setSelectedNavigationItem(2);
    }

    /**
     * Null is ignored, so markers keep using the last known serial.
     */
    public void currentDeviceSerial(String value) {
        if (value != null) {
            this.currentDeviceSerial = value;
        }
    }

    public MeasurementFilter localContentFilter() {
        return localContentFilter;
    }

    /**
     * Takes effect on the next load request, not immediately.
     */
    public void localContentFilter(MeasurementFilter filter) {
        this.localContentFilter = filter;
    }

    /**
     * Pairs the content filter with a PageFilter for the page on screen, for example entry index
     * 100 and size 100 on page 2, so a refresh or re-sort reloads the same page.
     */
    public MeasurementFilter localDataFilter() {
        return new ComponentFilter(localContentFilter, new PageFilter(localDataPage.entryIndex(), localDataPage.size()));
    }

    public MeasurementSort localDataSort() {
        return localDataSort;
    }

    public MeasurementFilter remoteContentFilter() {
        return remoteContentFilter;
    }

    public void remoteContentFilter(MeasurementFilter filter) {
        this.remoteContentFilter = filter;
    }

    /**
     * Same as localDataFilter, built from the remote content filter and remote page state.
     */
    public MeasurementFilter remoteDataFilter() {
        return new ComponentFilter(remoteContentFilter, new PageFilter(remoteDataPage.entryIndex(), remoteDataPage.size()));
    }

    public MeasurementSort remoteDataSort() {
        return remoteDataSort;
    }

    public void mapData(Collection<Measurement> measurements) {
Log.d("TESTING","mapData");

        // map stays null until onMapReady runs; clusterManager also without location permission.
        if (map == null || clusterManager == null) {
            return;
        }

        // Replaces all markers; an empty collection leaves none.
        clusterManager.clearItems();

        // Each marker carries the result of sameName against the current device serial.
        for (Measurement measurement : measurements) {
            MeasurementMarker markerData = new MeasurementMarker(measurement, measurement.sameName(currentDeviceSerial));
            clusterManager.addItem(markerData);
        }

        // Clustering runs once after all items are added, not once per item.
        clusterManager.cluster();
    }

    /**
     * Adds one marker without clearing the others, then re-clusters; it is ignored before the map
     * and cluster manager exist.
     */
    public void addMapData(Measurement measurement) {

        if (map == null || clusterManager == null) {
            return;
        }

        MeasurementMarker markerData = new MeasurementMarker(measurement, measurement.sameName(currentDeviceSerial));
        clusterManager.addItem(markerData);
        clusterManager.cluster();
    }

    /**
     * Shows one page of local results. totalEntryCount counts the whole filtered set, not this
     * page; with the pending localEntryIndex it sets the label and buttons, so index 100 and 250
     * entries give page 2 of 3 with both buttons enabled.
     */
    public void localData(List<Measurement> data, long totalEntryCount) {

        localDataAdapter.clear();
        localDataAdapter.addAll(data);
        localDataAdapter.notifyDataSetChanged();

        localDataPage.update(localEntryIndex, totalEntryCount);

        String pageNumber = Long.toString(localDataPage.number());
        String totalPages = Long.toString(localDataPage.total());

        localPageLabel.setText(context.getString(R.string.main_screen_page_number_template, pageNumber, totalPages));
        localPrevPageButton.setEnabled(!localDataPage.isFirst());
        localNextPageButton.setEnabled(!localDataPage.isLast());

        // Has an effect only while the local tab is showing, where it picks between the list and
        // the empty label.
        updateLocalDataPanel();
    }

    /**
     * Same flow as localData for the remote list, plus invalidateViews so the visible rows are
     * rebuilt from the new data.
     */
    public void remoteData(List<Measurement> data, long totalEntryCount) {

        remoteDataAdapter.clear();
        remoteDataAdapter.addAll(data);
        remoteDataAdapter.notifyDataSetChanged();

        // refresh list
        remoteDataList.invalidateViews();

        remoteDataPage.update(remoteEntryIndex, totalEntryCount);

        String pageNumber = Long.toString(remoteDataPage.number());
        String totalPages = Long.toString(remoteDataPage.total());

        remotePageLabel.setText(context.getString(R.string.main_screen_page_number_template, pageNumber, totalPages));
        remotePrevPageButton.setEnabled(!remoteDataPage.isFirst());
        remoteNextPageButton.setEnabled(!remoteDataPage.isLast());

        updateRemoteDataPanel();
    }

    /**
     * Hides both panels and the shared empty label so only the map shows. The null check matters
     * because adding the first tab in init selects it before any listener exists.
     */
    protected void onMapTabSelected() {

        emptyLabel.setVisibility(View.GONE);
        localDataPanel.setVisibility(View.GONE);
        remoteDataPanel.setVisibility(View.GONE);
        mapView.setVisibility(View.VISIBLE);

        if (listener != null) {
            listener.onMapSelected(this);
        }
    }

    /**
     * Hides the map and the remote panel; updateLocalDataPanel then shows the list or the empty
     * label from what the adapter already holds.
     */
    protected void onLocalDataTabSelected() {

        mapView.setVisibility(View.GONE);
        remoteDataPanel.setVisibility(View.GONE);
        updateLocalDataPanel();

        if (listener != null) {
            listener.onLocalDataSelected(this);
        }
    }

    /**
     * Mirror of the local tab handler for the remote panel and tab index 2.
     */
    protected void onRemoteDataTabSelected() {

        mapView.setVisibility(View.GONE);
        localDataPanel.setVisibility(View.GONE);
        updateRemoteDataPanel();

        if (listener != null) {
            listener.onRemoteDataSelected(this);
        }
    }

    /**
     * This handler and the other menu handlers call the listener directly, so show must have been
     * called first.
     */
    protected void onGpsItemClick() {
        listener.onShowGps(this);
    }

    protected void onDeviceItemClick() {
        listener.onShowDevice(this);
    }

    /**
     * Reloads what the selected tab shows: the visible map bounds for tab 0, and the current page
     * with the current sort for tabs 1 and 2.
     */
    protected void onRefreshItemClick() {

        int tabIndex = actionBar.getSelectedNavigationIndex();

        Log.d("TESTING", "tabIndex: " + tabIndex);

        if (tabIndex == 0 && map != null) {
            // Needs the map delivered by onMapReady, else nothing loads; the request covers the
            // region currently visible.
            listener.onLoadMapData(this, map.getProjection().getVisibleRegion().latLngBounds);
        } else if (tabIndex == 1) {
            listener.onLoadLocalDataPage(this, localDataFilter(), localDataSort);
        } else if (tabIndex == 2) {
            listener.onLoadRemoteDataPage(this, remoteDataFilter(), remoteDataSort);
        }
    }

    protected void onBackupItemClick() {
        listener.onBackupData(this);
    }

    protected void onSyncLogItemClick() {
        listener.onShowSyncLog(this);
    }

    protected void onBackupLogItemClick() {
        listener.onShowBackupLog(this);
    }

    protected void onSettingsItemClick() {
        listener.onShowSettings(this);
    }

    protected void onHelpItemClick() {
        listener.onShowHelp(this);
    }

    /**
     * Handles the items of local_measurement_popup: delete goes to the listener's delete call and
     * view asks it to show the location; any other id is ignored.
     */
    protected void onLocalMeasurementMenuClick(Measurement measurement, MenuItem item) {

        switch (item.getItemId()) {
            case R.id.item_measurement_delete:
                listener.onDeleteLocalMeasurement(this, measurement);
                break;
            case R.id.item_measurement_view:
                listener.onShowMeasurementLocation(this, measurement);
                break;
        }
    }

    /**
     * Both lists start unfiltered, sorted by date descending, with page buttons disabled until the
     * first result arrives. Tabs are added last, after initListeners, because adding the first tab
     * selects it and fires the map tab listener.
     */
    private void init() {

        mapView.setVisibility(View.GONE);
        emptyLabel.setVisibility(View.GONE);
        localDataPanel.setVisibility(View.GONE);
        remoteDataPanel.setVisibility(View.GONE);

        // init local panel
        localContentFilter = new NullFilter();
        localDataSort = MeasurementSort.DATE_DESC;
        localSortDateButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_sort_down, 0);
        localPrevPageButton.setEnabled(false);
        localNextPageButton.setEnabled(false);

        // init remote panel
        remoteContentFilter = new NullFilter();
        remoteDataSort = MeasurementSort.DATE_DESC;
        remoteSortDateButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_sort_down, 0);
        remotePrevPageButton.setEnabled(false);
        remoteNextPageButton.setEnabled(false);

        initListeners();

        actionBar.addTab(mapTab);
        actionBar.addTab(localDataTab);
        actionBar.addTab(remoteDataTab);
    }

    /**
     * Each tab reacts only to selection; unselect and reselect do nothing, so tapping the current
     * tab does not reload it.
     */
    private void initListeners() {

        mapTab.setTabListener(new ActionBar.TabListener() {

            @Override
            public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
                onMapTabSelected();
            }

            @Override
            public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
            }

            @Override
            public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
            }
        });

        localDataTab.setTabListener(new ActionBar.TabListener() {

            @Override
            public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
                onLocalDataTabSelected();
            }

            @Override
            public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
            }

            @Override
            public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
            }
        });

        remoteDataTab.setTabListener(new ActionBar.TabListener() {

            @Override
            public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
                onRemoteDataTabSelected();
            }

            @Override
            public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
            }

            @Override
            public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
            }
        });

        localSortValueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                localSortValueButtonClick();
            }
        });

        localSortDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                localSortDateButtonClick();
            }
        });

        localDataList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                localDataListItemClick(position);
            }
        });

        localDataList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                localDataListItemLongClick(view, position);
                // Returning true consumes the long press, so no plain click is delivered as well.
                return true;
            }
        });

        localPrevPageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                localPrevPageButtonClick();
            }
        });

        localNextPageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                localNextPageButtonClick();
            }
        });

        remoteSortValueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                remoteSortValueButtonClick();
            }
        });

        remoteSortDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                remoteSortDateButtonClick();
            }
        });

        remoteDataList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                remoteDataListItemClick(position);
            }
        });

        remoteDataList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                remoteDataListItemLongClick(position);
                return true;
            }
        });

        remotePrevPageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                remotePrevPageButtonClick();
            }
        });

        remoteNextPageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                remoteNextPageButtonClick();
            }
        });
    }

    /**
     * Called for the my-location button and once from onMapReady; the listener decides what to do.
     */
    protected void myLocationButtonClick() {
        listener.onShowMyLocation(this);
    }

    /**
     * Toggles the value sort: any sort other than VALUE_ASC, including a date sort, becomes
     * VALUE_ASC, so the first press from the default DATE_DESC gives ascending values. The date
     * arrow is cleared so only the active sort shows one, then the current page is reloaded.
     */
    protected void localSortValueButtonClick() {

        if (localDataSort == MeasurementSort.VALUE_ASC) {
            localDataSort = MeasurementSort.VALUE_DESC;
            localSortValueButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_sort_down, 0);
        } else {
            localDataSort = MeasurementSort.VALUE_ASC;
            localSortValueButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_sort_up, 0);
        }

        localSortDateButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        listener.onLoadLocalDataPage(this, localDataFilter(), localDataSort);
    }

    /**
     * Same toggle for dates: the default DATE_DESC and any value sort both become DATE_ASC, and
     * only DATE_ASC flips back to DATE_DESC.
     */
    protected void localSortDateButtonClick() {

        if (localDataSort == MeasurementSort.DATE_ASC) {
            localDataSort = MeasurementSort.DATE_DESC;
            localSortDateButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_sort_down, 0);
        } else {
            localDataSort = MeasurementSort.DATE_ASC;
            localSortDateButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_sort_up, 0);
        }

        localSortValueButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        listener.onLoadLocalDataPage(this, localDataFilter(), localDataSort);
    }

    /**
     * Opens the tapped measurement through the listener; a null item is skipped.
     */
    protected void localDataListItemClick(int position) {

        Measurement measurement = localDataAdapter.getItem(position);

        if (measurement != null) {
            listener.onShowMeasurement(this, measurement);
        }
    }

    /**
     * Anchors the popup to the pressed row; the measurement is captured as final, so the menu
     * callback acts on that row's measurement even if the adapter changes while the menu is open.
     */
    protected void localDataListItemLongClick(View listItem, int position) {

        final Measurement measurement = localDataAdapter.getItem(position);

        if (measurement == null) {
            return;
        }

        PopupMenu popup = new PopupMenu(context, listItem);
        popup.inflate(R.menu.local_measurement_popup);

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                onLocalMeasurementMenuClick(measurement, item);
                return true;
            }
        });

        popup.show();
    }

    /**
     * Steps back one page, clamped at entry 0, and only sends the request; page state and buttons
     * change when localData delivers the result. At entry 200 with size 100 the request starts at
     * entry 100.
     */
    protected void localPrevPageButtonClick() {

        localEntryIndex = localDataPage.previousEntryIndex();

        ComponentFilter filter = new ComponentFilter(localContentFilter, new PageFilter(localEntryIndex, localDataPage.size()));

        listener.onLoadLocalDataPage(this, filter, localDataSort);
    }

    /**
     * Requests the following page from the current entry index; entry 0 with 250 entries asks for
     * entries from 100.
     */
    protected void localNextPageButtonClick() {

        localEntryIndex = localDataPage.nextEntryIndex();

        ComponentFilter filter = new ComponentFilter(localContentFilter, new PageFilter(localEntryIndex, localDataPage.size()));

        listener.onLoadLocalDataPage(this, filter, localDataSort);
    }

    /**
     * Same value toggle as the local list, applied to the remote sort and buttons.
     */
    protected void remoteSortValueButtonClick() {

        if (remoteDataSort == MeasurementSort.VALUE_ASC) {
            remoteDataSort = MeasurementSort.VALUE_DESC;
            remoteSortValueButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_sort_down, 0);
        } else {
            remoteDataSort = MeasurementSort.VALUE_ASC;
            remoteSortValueButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_sort_up, 0);
        }

        remoteSortDateButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        listener.onLoadRemoteDataPage(this, remoteDataFilter(), remoteDataSort);
    }

    /**
     * Same date toggle as the local list, applied to the remote sort and buttons.
     */
    protected void remoteSortDateButtonClick() {

        if (remoteDataSort == MeasurementSort.DATE_ASC) {
            remoteDataSort = MeasurementSort.DATE_DESC;
            remoteSortDateButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_sort_down, 0);
        } else {
            remoteDataSort = MeasurementSort.DATE_ASC;
            remoteSortDateButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_sort_up, 0);
        }

        remoteSortValueButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        listener.onLoadRemoteDataPage(this, remoteDataFilter(), remoteDataSort);
    }

    protected void remoteDataListItemClick(int position) {

        Measurement measurement = remoteDataAdapter.getItem(position);

        if (measurement != null) {
            listener.onShowMeasurement(this, measurement);
        }
    }

    /**
     * Unlike the local list, a long press opens no popup here and goes straight to showing the
     * measurement's location.
     */
    protected void remoteDataListItemLongClick(int position) {

        Measurement measurement = remoteDataAdapter.getItem(position);

        if (measurement != null) {
            listener.onShowMeasurementLocation(this, measurement);
        }
    }

    /**
     * Same paging flow as the local buttons, using remoteEntryIndex and remoteDataPage.
     */
    protected void remotePrevPageButtonClick() {

        remoteEntryIndex = remoteDataPage.previousEntryIndex();

        ComponentFilter filter = new ComponentFilter(remoteContentFilter, new PageFilter(remoteEntryIndex, remoteDataPage.size()));

        listener.onLoadRemoteDataPage(this, filter, remoteDataSort);
    }

    protected void remoteNextPageButtonClick() {

        remoteEntryIndex = remoteDataPage.nextEntryIndex();

        ComponentFilter filter = new ComponentFilter(remoteContentFilter, new PageFilter(remoteEntryIndex, remoteDataPage.size()));

        listener.onLoadRemoteDataPage(this, filter, remoteDataSort);
    }

    /**
     * Acts only while tab 1 is selected, so a result for a hidden tab does not show its panel over
     * another tab. The empty label is shared by both lists and replaces the panel when the adapter
     * has no rows.
     */
    private void updateLocalDataPanel() {

        if (actionBar.getSelectedNavigationIndex() != 1) {
            return;
        }

        if (localDataAdapter.isEmpty()) {
            emptyLabel.setVisibility(View.VISIBLE);
            localDataPanel.setVisibility(View.GONE);
        } else {
            emptyLabel.setVisibility(View.GONE);
            localDataPanel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Remote counterpart of updateLocalDataPanel, active only while tab 2 is selected.
     */
    private void updateRemoteDataPanel() {

        if (actionBar.getSelectedNavigationIndex() != 2) {
            return;
        }

        if (remoteDataAdapter.isEmpty()) {
            emptyLabel.setVisibility(View.VISIBLE);
            remoteDataPanel.setVisibility(View.GONE);
        } else {
            emptyLabel.setVisibility(View.GONE);
            remoteDataPanel.setVisibility(View.VISIBLE);
        }
    }

    private LatLng placeFor(Location location) {
        return new LatLng(location.getLatitude(), location.getLongitude());
    }

    /**
     * Every user request leaves the screen through this interface, and each call passes the screen
     * so the receiver can push results back into it.
     */
    public interface Listener {

        void onMapChanged(MainScreen screen, LatLngBounds bounds);

        void onMapSelected(MainScreen screen);

        void onLocalDataSelected(MainScreen screen);

        void onRemoteDataSelected(MainScreen screen);

        void onLoadMapData(MainScreen screen, LatLngBounds bounds);

        void onLoadLocalDataPage(MainScreen screen, MeasurementFilter filter, MeasurementSort sort);

        void onDeleteLocalMeasurement(MainScreen screen, Measurement measurement);

        void onShowMeasurementLocation(MainScreen screen, Measurement measurement);

        void onLoadRemoteDataPage(MainScreen screen, MeasurementFilter filter, MeasurementSort sort);

        void onShowGps(MainScreen screen);

        void onShowDevice(MainScreen screen);

        void onShowMyLocation(MainScreen screen);

        void onShowMeasurement(MainScreen screen, Measurement measurement);

        void onBackupData(MainScreen screen);

        void onShowSyncLog(MainScreen screen);

        void onShowBackupLog(MainScreen screen);

        void onShowSettings(MainScreen screen);

        void onShowHelp(MainScreen screen);
    }

    /**
     * Each row shows the formatted value and date; the refresh icon is set only for SAVED
     * measurements, and other statuses keep the layout's default image.
     */
    private class LocalMeasurementAdapter extends ArrayAdapter<Measurement> {

        private LocalMeasurementAdapter(Context context) {
            super(context, android.R.layout.simple_list_item_1);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A new row view is inflated on each call, so the icon set for one row cannot carry
            // over to another.
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.list_item_measurement_local, parent, false);

            Measurement item = getItem(position);

            TextView valueLabel = view.findViewById(R.id.valueLabel);
            valueLabel.setText(context.getString(R.string.measurement_value_template, MeasurementFormat.formatValue(item.doubleValue())));

            TextView dateLabel = view.findViewById(R.id.dateLabel);
            dateLabel.setText(MeasurementFormat.formatDate(context.getString(R.string.measurement_date_template), item.date));

            ImageView savedLabel = view.findViewById(R.id.savedLabel);
            if (item.status == MeasurementStatus.SAVED) {
                savedLabel.setImageResource(R.drawable.ic_refresh);
            }

            return view;
        }
    }

    /**
     * Same rows as the local adapter, without the status icon.
     */
    private class RemoteMeasurementAdapter extends ArrayAdapter<Measurement> {

        private RemoteMeasurementAdapter(Context context) {
            super(context, android.R.layout.simple_list_item_1);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.list_item_measurement_remote, parent, false);
            Measurement item = getItem(position);

            TextView valueLabel = view.findViewById(R.id.valueLabel);
            valueLabel.setText(context.getString(R.string.measurement_value_template, MeasurementFormat.formatValue(item.doubleValue())));

            TextView dateLabel = view.findViewById(R.id.dateLabel);
            dateLabel.setText(MeasurementFormat.formatDate(context.getString(R.string.measurement_date_template), item.date));

            return view;
        }
    }

    /**
     * Tracks one list's paging from the entry index and total count of the last result; every
     * derived value is set in update, so it describes the data shown, not a pending request.
     */
    public static class Page {

        private final long size;
        private long entryIndex;
        private long totalEntries;
        private long pageNumber;
        private long totalPages;

        public Page(long size) {
            this.size = size;
        }

        public long size() {
            return size;
        }

        public long entryIndex() {
            return entryIndex;
        }

        /**
         * Clamped at 0, so entry 50 with size 100 goes back to 0.
         */
        public long previousEntryIndex() {
            return Math.max(entryIndex - size, 0);
        }

        /**
         * Capped at totalEntries - 1; with 250 entries, entry 0 gives 100.
         */
        public long nextEntryIndex() {
            return Math.min(entryIndex + size, totalEntries - 1);
        }

        public long number() {
            return pageNumber;
        }

        public long total() {
            return totalPages;
        }

        /**
         * Only entry 0 counts as the first page, which disables the previous button.
         */
        public boolean isFirst() {
            return entryIndex == 0;
        }

        /**
         * True when the page number has reached the page count, as with page 3 of 3.
         */
        public boolean isLast() {
            return pageNumber == totalPages;
        }

        /**
         * Derives a 1-based page number and a rounded-up page count: entry 200 with 250 entries
         * and size 100 gives page 3 and 2 + 1 = 3 pages, while a total of 200 would give exactly
         * 2.
         */
        public void update(long entryIndex, long totalEntries) {
            this.entryIndex = entryIndex;
            this.totalEntries = totalEntries;
            pageNumber = (entryIndex / size) + 1;
            totalPages = (totalEntries / size) + ((totalEntries % size) > 0 ? 1 : 0);
        }
    }
}
