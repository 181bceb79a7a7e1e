/*
 * Builds the device picker: a list of found devices, a button that toggles scanning, and a menu
 * item whose action view shows progress while a scan runs. The activity calls initMenu and show,
 * then feeds devices in through add and switches the display with setStarted and setStopped.
 * Clicks on rows and on the button become listener calls. Devices are kept unique by address, and
 * each row shows the device name, or its address when the name is null.
 */
package com.pririvex.radex.ui;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.pririvex.radex.R;

public class DeviceSelectionScreen {
    private Listener listener;
    private MenuItem scanningItem;

    private final Activity context;
    private final ListView deviceList;
    private final ArrayAdapter<Item> deviceListAdapter;
    private final Button scanButton;
    /**
     * Starts false, so the first button press asks to stop the scan that began when the menu was
     * built.
     */
    private boolean stopped;

    public DeviceSelectionScreen(Activity context) {
        this.context = context;
        context.setContentView(R.layout.activity_device_selection);

        deviceListAdapter = new ArrayAdapter<>(
                context, android.R.layout.simple_list_item_1);
        deviceList = context.findViewById(R.id.deviceList);
        deviceList.setAdapter(deviceListAdapter);

        scanButton = context.findViewById(R.id.scanButton);

        init();
    }

    public void initMenu(Menu menu) {
        context.getMenuInflater().inflate(R.menu.scan, menu);

        scanningItem = menu.findItem(R.id.scanningItem);
        // Setting the progress view here makes the screen show a running scan from the start,
        // before setStarted is ever called.
        scanningItem.setActionView(R.layout.menu_item_scan_progress);
    }

    public void show(Listener listener) {
        this.listener = listener;
    }

    public void setStarted() {
        context.setTitle(R.string.activity_device_selection_title_scanning);
        scanningItem.setActionView(R.layout.menu_item_scan_progress);
        stopped = false;
        scanButton.setText(R.string.activity_device_selection_button_scan_stop);
    }

    public void setStopped() {
        context.setTitle(R.string.activity_device_selection_title_stopped);
        scanningItem.setActionView(null);
        stopped = true;
        scanButton.setText(R.string.activity_device_selection_button_scan_start);
    }

    /**
     * Duplicates are dropped by address, so a device reported twice during one scan shows up once.
     */
    public void add(BluetoothDevice device) {
        if (contains(device)) return;
        deviceListAdapter.add(new Item(device));
        deviceListAdapter.notifyDataSetChanged();
    }

    public boolean isEmpty() {
        return deviceListAdapter.getCount() == 0;
    }

    public void reset() {
        deviceListAdapter.clear();
        deviceListAdapter.notifyDataSetChanged();
    }

    protected void deviceListItemClick(int position) {
        Item item = deviceListAdapter.getItem(position);
        if (item != null) listener.onDeviceSelected(this, item.device);
    }

    protected void scanButtonClick() {
        // What the button does depends on the stopped flag, which setStarted and setStopped
        // maintain.
        if (stopped) listener.onStartScan(this);
        else listener.onStopScan(this);
    }

    private void init() {
        initListeners();
    }

    private void initListeners() {
        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                deviceListItemClick(position);
            }
        });

        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                scanButtonClick();
            }
        });
    }

    /**
     * A linear pass that compares addresses with equals, so its cost grows with the list, and
     * every add pays it.
     */
    private boolean contains(BluetoothDevice device) {
        for (int i = 0, count = deviceListAdapter.getCount();
                i < count; ++i) {
            Item item = deviceListAdapter.getItem(i);
            if (item.device.getAddress().equals(device.getAddress())) return true;
        }
        return false;
    }

    public interface Listener {
        void onDeviceSelected(DeviceSelectionScreen screen, BluetoothDevice device);
        void onStopScan(DeviceSelectionScreen screen);
        void onStartScan(DeviceSelectionScreen screen);
    }

    private static class Item {
        public final BluetoothDevice device;

        private Item(BluetoothDevice device) {
            this.device = device;
        }

        /**
         * ArrayAdapter shows this text in the default row layout, so a device without a name is
         * listed by its address.
         */
        @Override public String toString() {
            return device.getName() != null ?
                    device.getName() : device.getAddress();
        }
    }
}
