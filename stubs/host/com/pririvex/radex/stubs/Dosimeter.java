// Stand-in for the RD1212 dosimeter, the Bluetooth LE device the app reads (none is here), on
// Robolectric's Bluetooth shadows. While in range it advertises its name to LE scans and accepts
// GATT connections to its address: GAP name and appearance, the data service with its 2902
// descriptor. It answers each request written to the data characteristic from its own state (serial
// number, records of its current dose rate, nothing for erase), as characteristic changes sent from
// its own radio thread after the write has returned.
package com.pririvex.radex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.pririvex.radex.domain.rd1212.protocol.marshaling.DataRequestCodec;
import com.pririvex.radex.domain.rd1212.protocol.marshaling.DataResponseCodec;
import com.pririvex.radex.domain.rd1212.protocol.marshaling.DeviceSerialNumberResponseCodec;
import com.pririvex.radex.domain.rd1212.protocol.messages.DataRequest;
import com.pririvex.radex.domain.rd1212.protocol.messages.DataResponse;
import com.pririvex.radex.domain.rd1212.protocol.messages.DeviceSerialNumberResponse;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class Dosimeter implements AutoCloseable {
    /** The dose rate while the counter has no reading: records go out flagged invalid. */
    public static final int NO_READING = -1;

    private static final UUID GAP_SERVICE = UUID.fromString("00001800-0000-1000-8000-00805f9b34fb");
    private static final UUID NAME = UUID.fromString("00002a00-0000-1000-8000-00805f9b34fb");
    private static final UUID APPEARANCE = UUID.fromString("00002a01-0000-1000-8000-00805f9b34fb");
    private static final UUID CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final UUID DATA_SERVICE = UUID.fromString("0bd51666-e7cb-469b-8e4d-2742f1ba77cc");
    private static final UUID DATA = UUID.fromString("e7add780-b042-4876-aae1-112855353cc1");
    private static final long ADVERTISING_INTERVAL_MS = 200;
    private static final long LATENCY_MS = 100;

    private final String address;
    private final String name;
    private final String appearance;
    private final byte[] serial;
    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final ScheduledExecutorService radio;
    private volatile int doseRate;
    private volatile boolean inRange = true;
    private volatile boolean splitReplies;
    private volatile Link link;

    /**
     * A dosimeter in range, switched on. serial is the 8 bytes it reports; doseRate is in
     * hundredths of uSv/h.
     */
    public Dosimeter(String address, String name, String appearance, byte[] serial, int doseRate) {
        this.address = address;
        this.name = name;
        this.appearance = appearance;
        this.serial = serial.clone();
        this.doseRate = doseRate;
        radio = Executors.newSingleThreadScheduledExecutor(task -> {
            Thread thread = new Thread(task, "Dosimeter " + address);
            thread.setDaemon(true);
            return thread;
        });
        adapter = BluetoothAdapter.getDefaultAdapter();
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            Link next = new Link(gatt);
            radio.schedule(next::connect, LATENCY_MS, TimeUnit.MILLISECONDS);
        });
        radio.scheduleWithFixedDelay(this::advertise, 0, ADVERTISING_INTERVAL_MS, TimeUnit.MILLISECONDS);
    }

    public String address() {
        return address;
    }

    public String name() {
        return name;
    }

    /** Sets the dose rate it measures, in hundredths of uSv/h, or NO_READING. */
    public void doseRate(int doseRate) {
        this.doseRate = doseRate;
    }

    /** Out of range it stops advertising, loses its connection and accepts none. */
    public void inRange(boolean inRange) {
        this.inRange = inRange;
        if (!inRange) {
            dropConnection();
        }
    }

    /** Sends each reply in two notifications, as a link with a small MTU does. */
    public void splitReplies(boolean splitReplies) {
        this.splitReplies = splitReplies;
    }

    /** Ends the connection from the device's side; returns once the app has been told. */
    public void dropConnection() {
        onRadio(() -> {
            Link current = link;
            if (current != null && current.live()) {
                current.shadow.notifyDisconnection(address);
            }
            link = null;
        });
    }

    /** True while the app holds a connection with notifications enabled. */
    public boolean connected() {
        Link current = link;
        return current != null && current.ready && current.live();
    }

    @Override
    public void close() {
        radio.shutdownNow();
    }

    private void advertise() {
        if (!inRange || !adapter.isEnabled()) {
            return;
        }
        byte[] text = name.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        // Flags (LE general discoverable, no BR/EDR), then the complete local name.
        record.write(new byte[]{2, 0x01, 0x06}, 0, 3);
        record.write(text.length + 1);
        record.write(0x09);
        record.write(text, 0, text.length);
        try {
            for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
                callback.onLeScan(device, -60, record.toByteArray());
            }
        } catch (ConcurrentModificationException scanChanged) {
            // the next advertisement reaches the scans as they are then
        }
    }

    private void onRadio(Runnable task) {
        try {
            radio.submit(task).get();
        } catch (InterruptedException | ExecutionException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * One GATT connection: it offers the services, passes the shadow's callbacks on to the app's
     * callback and answers the requests written to it.
     */
    private final class Link extends BluetoothGattCallback {
        private final BluetoothGatt gatt;
        private final ShadowBluetoothGatt shadow;
        private final BluetoothGattCallback app;
        private final BluetoothGattCharacteristic data;
        private volatile boolean subscribed;
        private volatile boolean ready;

        private Link(BluetoothGatt gatt) {
            this.gatt = gatt;
            shadow = shadowOf(gatt);
            app = shadow.getGattCallback();
            shadow.setGattCallback(this);

            BluetoothGattService gap = new BluetoothGattService(GAP_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            gap.addCharacteristic(readable(NAME, name));
            gap.addCharacteristic(readable(APPEARANCE, appearance));
            BluetoothGattService service = new BluetoothGattService(DATA_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            data = new BluetoothGattCharacteristic(DATA,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_WRITE);
            data.addDescriptor(new BluetoothGattDescriptor(CONFIGURATION,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(data);
            shadow.addDiscoverableService(gap);
            shadow.addDiscoverableService(service);
            shadow.allowCharacteristicNotification(data);
        }

        /** On the radio thread: the app's setup chain runs within notifyConnection. */
        private void connect() {
            if (!inRange || !adapter.isEnabled() || shadow.isClosed()) {
                return;
            }
            link = this;
            shadow.notifyConnection(address);
            ready = subscribed && live();
        }

        private boolean live() {
            return link == this && shadow.isConnected() && !shadow.isClosed();
        }

        private BluetoothGattCharacteristic readable(UUID uuid, String value) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                    BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
            characteristic.setValue(value.getBytes(StandardCharsets.UTF_8));
            return characteristic;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            app.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value,
                int status) {
            app.onCharacteristicRead(gatt, characteristic, value, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            byte[] value = descriptor.getValue();
            subscribed = CONFIGURATION.equals(descriptor.getUuid()) && value != null && value.length > 0 && value[0] != 0;
            app.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] request = characteristic.getValue().clone();
            app.onCharacteristicWrite(gatt, characteristic, status);
            radio.schedule(() -> answer(request), LATENCY_MS, TimeUnit.MILLISECONDS);
        }

        /** Requests are 0x12 0x12, version 1, the command, then its body. */
        private void answer(byte[] request) {
            if (!subscribed || request.length < 4 || request[0] != 0x12 || request[1] != 0x12 || request[2] != 1) {
                return;
            }
            try {
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                switch (request[3]) {
                    case 1:
                        new DeviceSerialNumberResponseCodec().write(new DeviceSerialNumberResponse(serial), reply);
                        send(reply.toByteArray());
                        break;
                    case 2:
                        DataRequest asked = (DataRequest) new DataRequestCodec()
                                .read(new ByteArrayInputStream(request, 4, request.length - 4));
                        for (int i = 0; i < (asked.numberOfMeasurements & 0xFF); i++) {
                            int rate = doseRate;
                            reply.reset();
                            new DataResponseCodec().write(new DataResponse(rate != NO_READING,
                                    System.currentTimeMillis() / 1000, Math.max(rate, 0), 0), reply);
                            send(reply.toByteArray());
                        }
                        break;
                    default:
                        // erase: it keeps no records to erase; other commands are not served
                }
            } catch (IOException malformed) {
                // a request too short for its command gets no answer
            }
        }

        private void send(byte[] message) {
            int first = splitReplies ? message.length / 2 : message.length;
            notifyApp(Arrays.copyOfRange(message, 0, first));
            if (first < message.length) {
                notifyApp(Arrays.copyOfRange(message, first, message.length));
            }
        }

        private void notifyApp(byte[] chunk) {
            if (live()) {
                data.setValue(chunk);
                app.onCharacteristicChanged(gatt, data, chunk);
            }
        }
    }
}
