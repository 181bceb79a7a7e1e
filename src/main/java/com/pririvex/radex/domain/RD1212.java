/*
 * Connects to an RD1212 over Bluetooth LE GATT and exchanges request/response messages through one
 * data characteristic. start() opens the connection with this object as the callback, and each
 * GATT callback starts the next step: service discovery, device name read, appearance read, then
 * notification setup, after which onConnected is posted to the listener. Query methods install a
 * new Exchange as currentExchange, send its request and block on that exchange's condition until
 * onDataAvailable signals, stores an error, or the response timeout passes. Notification bytes
 * pile up in incomingBuffer, which send clears before each request, and every failure reaches the
 * listener's onError through processError.
 */
package com.pririvex.radex.domain;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import com.pririvex.radex.domain.rd1212.protocol.marshaling.ClientMessageCodec;
import com.pririvex.radex.domain.rd1212.protocol.marshaling.Messages;
import com.pririvex.radex.domain.rd1212.protocol.messages.DataRequest;
import com.pririvex.radex.domain.rd1212.protocol.messages.DataResponse;
import com.pririvex.radex.domain.rd1212.protocol.messages.DeviceInfoRequest;
import com.pririvex.radex.domain.rd1212.protocol.messages.DeviceInfoResponse;
import com.pririvex.radex.domain.rd1212.protocol.messages.DeviceSerialNumberRequest;
import com.pririvex.radex.domain.rd1212.protocol.messages.DeviceSerialNumberResponse;
import com.pririvex.radex.domain.rd1212.protocol.messages.DisplayRequest;
import com.pririvex.radex.domain.rd1212.protocol.messages.DisplayResponse;
import com.pririvex.radex.domain.rd1212.protocol.messages.EraseMemoryRequest;
import com.pririvex.radex.domain.rd1212.protocol.messages.Message;
import com.pririvex.radex.infra.BlockInputStream;
import com.pririvex.radex.infra.Time;
import com.pririvex.radex.infra.UIThread;
import com.pririvex.radex.infra.UITimer;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Serves both as the MeasurementService and as the callback passed to connectGatt, so the callback
 * methods run on the thread Android uses for GATT callbacks while query methods block their
 * caller; currentExchange and incomingBuffer are shared between those threads.
 */
public class RD1212
  extends BluetoothGattCallback
  implements MeasurementService
{

  /**
   * Asks for a single record and hands the first valid response to the caller waiting in
   * measurement().
   */
  private class CurrentMeasurementExchange
    implements Exchange
  {

    private Exception error;
    private Measurement measurement;
    private final Condition condition;
    private final Lock lock;

    private CurrentMeasurementExchange()
    {
      lock = new ReentrantLock();
      condition = lock.newCondition();
    }

    @Override
    public void start()
      throws Exception
    {
      // Block 0, one measurement, matching the (blockNumber, numberOfMeasurements) order used by
      // MeasurementsExchange.
      send(new DataRequest(0x0, 1));
    }

    @Override
    public void onDataAvailable()
    {
      try {
        // EOFException means the buffer holds only part of a message; receive has rewound it, so
        // the next notification retries with more bytes.
        final DataResponse response = receive(DataResponse.class);
        // A response with dataValid false is dropped without a signal, so the waiting caller times
        // out with a null measurement, which currentMeasurement turns into
        // MeasurementNotAvailableException.
        if (response.dataValid) {
          measurement =
            new Measurement(response.time, response.doseRate);
          notifyCondition();
        }
      } catch (EOFException ex) {
        ; // Waiting for next message.
      } catch (Exception ex) {
        // The error is stored before signalling so the waiting thread can rethrow it from
        // assertNoErrors.
        error = ex;
        notifyCondition();
      }
    }

    public Measurement measurement() throws Exception
    {
      lock.lock();
      try {
        // Returns after a signal or after RESPONSE_TIMEOUT (10 s); the result is ignored, so a
        // timeout falls through to return whatever measurement holds, null if nothing arrived.
        condition.await(RESPONSE_TIMEOUT.value, RESPONSE_TIMEOUT.unit);
        assertNoErrors();
        return measurement;
      } finally {
        lock.unlock();
      }
    }

    private void assertNoErrors() throws Exception
    {
      if (error != null) throw error;
    }

    private void notifyCondition()
    {
      // signalAll must be called while holding the lock that owns the condition, otherwise it
      // throws IllegalMonitorStateException.
      lock.lock();
      try {
        condition.signalAll();
      } finally {
        lock.unlock();
      }
    }

  }

  /**
   * Collects every valid DataResponse sent back for a range request into a list.
   */
  private class MeasurementsExchange
    implements Exchange
  {

    private final int blockNumber;
    private final int numberOfMeasurements;
    private final List<Measurement> measurements;

    private Exception error;
    private final Condition condition;
    private final Lock lock;

    private MeasurementsExchange(
      int blockNumber,
      int numberOfMeasurements
    )
    {
      this.blockNumber = blockNumber;
      this.numberOfMeasurements = numberOfMeasurements;
      // Synchronized because onDataAvailable adds from the callback thread while measurements()
      // copies from the caller thread.
      measurements = Collections.synchronizedList(new LinkedList<Measurement>());
      lock = new ReentrantLock();
      condition = lock.newCondition();
    }

    @Override
    public void start()
      throws Exception
    {
      send(new DataRequest(blockNumber, numberOfMeasurements));
    }

    @Override
    public void onDataAvailable()
    {
      try {
        final DataResponse response = receive(DataResponse.class);
        if (response.dataValid) {
          final Measurement measurement =
            new Measurement(response.time, response.doseRate);
          // Successful responses are only appended; this exchange signals only on error, so
          // measurements() returns after RESPONSE_TIMEOUT with whatever has arrived by then.
          measurements.add(measurement);
        }
      } catch (EOFException ex) {
        ; // Waiting for next message.
      } catch (Exception ex) {
        error = ex;
        notifyCondition();
      }
    }

    public List<Measurement> measurements() throws Exception
    {
      lock.lock();
      try {
        condition.await(RESPONSE_TIMEOUT.value, RESPONSE_TIMEOUT.unit);
        assertNoErrors();
        // A copy is returned so responses that arrive later do not change the caller's list.
        return new LinkedList<Measurement>(measurements);
      } finally {
        lock.unlock();
      }
    }

    private void assertNoErrors() throws Exception
    {
      if (error != null) throw error;
    }

    private void notifyCondition()
    {
      lock.lock();
      try {
        condition.signalAll();
      } finally {
        lock.unlock();
      }
    }

  }

  /**
   * Sends a DisplayRequest and signals once a DisplayResponse decodes; the response content is not
   * kept.
   */
  private class DisplayExchange
    implements Exchange
  {

    private Exception error;
    private final Condition condition;
    private final Lock lock;

    private DisplayExchange()
    {
      lock = new ReentrantLock();
      condition = lock.newCondition();
    }

    @Override
    public void start()
      throws Exception
    {
      send(new DisplayRequest());
    }

    @Override
    public void onDataAvailable()
    {
      try {
        receive(DisplayResponse.class);
        notifyCondition();
      } catch (EOFException ex) {
        ; // Waiting for next message.
      } catch (Exception ex) {
        error = ex;
        notifyCondition();
      }
    }

    private void assertNoErrors() throws Exception
    {
      if (error != null) throw error;
    }

    private void notifyCondition()
    {
      lock.lock();
      try {
        condition.signalAll();
      } finally {
        lock.unlock();
      }
    }

  }

  /**
   * Fetches the raw serial bytes; serialNumber() formats them with formatSerialNumber.
   */
  private class DeviceSerialNumberExchange
    implements Exchange
  {

    private byte[] serialNumber;

    private Exception error;
    private final Condition condition;
    private final Lock lock;

    private DeviceSerialNumberExchange()
    {
      lock = new ReentrantLock();
      condition = lock.newCondition();
    }

    @Override
    public void start()
      throws Exception
    {
      send(new DeviceSerialNumberRequest());
    }

    @Override
    public void onDataAvailable()
    {
      try {
        final DeviceSerialNumberResponse response =
          receive(DeviceSerialNumberResponse.class);
        // Kept as raw bytes; a response that carries a null serial leads to
        // SerialNumberNotAvailableException in the outer serialNumber().
        this.serialNumber = response.serial;
        notifyCondition();
      } catch (EOFException ex) {
        ; // Waiting for next message.
      } catch (Exception ex) {
        error = ex;
        notifyCondition();
      }
    }

    public byte[] serialNumber() throws Exception
    {
      lock.lock();
      try {
        condition.await(RESPONSE_TIMEOUT.value, RESPONSE_TIMEOUT.unit);
        assertNoErrors();
        return serialNumber;
      } finally {
        lock.unlock();
      }
    }

    private void assertNoErrors() throws Exception
    {
      if (error != null) throw error;
    }

    private void notifyCondition()
    {
      lock.lock();
      try {
        condition.signalAll();
      } finally {
        lock.unlock();
      }
    }

  }

  /**
   * Sends a DeviceInfoRequest and signals once a DeviceInfoResponse decodes; the decoded response
   * is discarded.
   */
  private class DeviceInfoExchange
    implements Exchange
  {

    private Exception error;
    private final Condition condition;
    private final Lock lock;

    private DeviceInfoExchange()
    {
      lock = new ReentrantLock();
      condition = lock.newCondition();
    }

    @Override
    public void start()
      throws Exception
    {
      send(new DeviceInfoRequest());
    }

    @Override
    public void onDataAvailable()
    {
      try {
        receive(DeviceInfoResponse.class);
        notifyCondition();
      } catch (EOFException ex) {
        ; // Waiting for next message.
      } catch (Exception ex) {
        error = ex;
        notifyCondition();
      }
    }

    private void assertNoErrors() throws Exception
    {
      if (error != null) throw error;
    }

    private void notifyCondition()
    {
      lock.lock();
      try {
        condition.signalAll();
      } finally {
        lock.unlock();
      }
    }

  }

  /**
   * Only sends the request; incoming data is ignored, so clearMeasurements returns as soon as the
   * write is accepted.
   */
  private class EraseMemoryExchange
    implements Exchange
  {

    public EraseMemoryExchange()
    {
    }

    @Override
    public void start()
      throws Exception
    {
      send(new EraseMemoryRequest());
    }

    @Override
    public void onDataAvailable()
    {
    }

  }

  /**
   * start sends the request on the caller's thread; onDataAvailable runs for every notification
   * chunk and must tolerate partial messages.
   */
  private interface Exchange
  {

    /**
     * Installed by start() so notifications before the first query are buffered but never decoded.
     */
    public static final Exchange NULL = new Exchange() {

      @Override
      public void start()
      {
      }

      @Override
      public void onDataAvailable()
      {
      }

    };

    void start() throws Exception;

    void onDataAvailable();

  }

  private static final UUID GAP_SERVICE_UUID =
    UUID.fromString("00001800-0000-1000-8000-00805f9b34fb");
  private static final UUID DEVICE_NAME_CHARACTERISTIC_UUID =
    UUID.fromString("00002a00-0000-1000-8000-00805f9b34fb");
  private static final UUID DEVICE_APPEARANCE_CHARACTERISTIC_UUID =
    UUID.fromString("00002a01-0000-1000-8000-00805f9b34fb");
  private static final UUID CABLE_REPLACEMENT_SERVICE_UUID =
    UUID.fromString("0bd51666-e7cb-469b-8e4d-2742f1ba77cc");
  private static final UUID CABLE_REPLACEMENT_DATA_CHARACTERISTIC_UUID =
    UUID.fromString("e7add780-b042-4876-aae1-112855353cc1");
  private static final UUID CLIENT_CHARACTERISTIC_CONFIGURATION_DESCRIPTOR_UUID =
    UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

  /**
   * Written to the client characteristic configuration descriptor of the data characteristic in
   * initProtocol.
   */
  private static final byte[] ENABLE_PROTOCOL = { 0x2 };

  /**
   * Only the initial capacity of the outgoing buffer; ByteArrayOutputStream grows past it, so it
   * does not limit message size.
   */
  private static final int MAX_REQUEST_SIZE = 14;

  private static final String LOG_TAG = "RD1212";

  private static final String CHARSET = "UTF-8";

  /**
   * Shared by all instances since it is static.
   */
  private static final ClientMessageCodec MESSAGE_CODEC =
    Messages.init(new ClientMessageCodec());

  /**
   * If initProtocol is not reached within this time, the timer posts a timeout error.
   */
  private static final Time CONNECTION_TIMEOUT = Time.seconds(10);
  /**
   * Delay between the descriptor write being issued and onConnected being posted.
   */
  private static final Time CONNECTION_REPORT_DELAY = Time.seconds(5);
  private static final Time RESPONSE_TIMEOUT = Time.seconds(10);
  /**
   * serialNumber() waits this long after the first successful fetch before returning.
   */
  private static final Time SERIAL_NUMBER_POST_DELAY = Time.seconds(5);

  /**
   * Record count asked for by measurements(), starting at block 0.
   */
  private static final int NUMBER_OF_MEASUREMENTS = 100;

  private final Context context;
  private final BluetoothDevice device;

  /**
   * Null until start() calls connectGatt; closeGatt checks for this.
   */
  private BluetoothGatt gatt;
  /**
   * Set in initProtocol; send needs it, so queries only work after that step.
   */
  private BluetoothGattService service;

  /**
   * Cleared by stop(); posted runnables read it at run time and skip the call when it is null.
   */
  private Listener listener;
  private String deviceName;
  /**
   * Cache for serialNumber(); once set, the device is not asked again.
   */
  private String deviceSerial;
  private String deviceAppearance;

  private UITimer timer;
  private UIThread uiThread;

  private BlockInputStream incomingBuffer;
  /**
   * Replaced by each query method; each notification goes to whichever exchange is current at that
   * moment.
   */
  private Exchange currentExchange;

  /**
   * Volatile because stopped() may be read from a thread other than the one calling start or stop.
   */
  private volatile boolean stopped;

  public RD1212(
    Context context,
    BluetoothDevice device
  )
  {
    this.context = context;
    this.device = device;

    this.timer = UITimer.forCurrentThread();
    this.uiThread = UIThread.forCurrentThread();
  }

  @Override
  public void start(final Listener listener)
    throws OperationException
  {
    // Set before connecting so that callbacks arriving during the connection can reach it.
    this.listener = listener;

    try {
      incomingBuffer = new BlockInputStream();
      currentExchange = Exchange.NULL;

      // Scheduled before connectGatt so it covers the whole setup chain; cleared in initProtocol
      // or in the catch below.
      scheduleConnectionTimeout();

      this.gatt =
        device.connectGatt(context, false, this);

      // Reset only after connectGatt returned without throwing.
      stopped = false;
    } catch (Exception ex) {
      clearConnectionTimeout();
      throw OperationException.wrap(ex);
    }
  }

  @Override
  public void stop()
  {
    closeGatt();
    // Clearing the listener makes already-posted runnables drop their events.
    listener = null;
    stopped = true;
  }

  @Override
  public boolean stopped()
  {
    return stopped;
  }

  @Override
  public String appearance()
  {
    return deviceAppearance;
  }

  @Override
  public String name()
  {
    return deviceName;
  }

  @Override
  public String serialNumber()
    throws OperationException
  {
    if (deviceSerial != null) return deviceSerial;

    // Each query replaces currentExchange, so a response still pending for a previous exchange is
    // no longer routed to it.
    this.currentExchange = new DeviceSerialNumberExchange();

    try {
      currentExchange.start();
      final byte[] serial =
        ((DeviceSerialNumberExchange) currentExchange).serialNumber();
      // Null means no response arrived before the timeout or the response carried no serial.
      if (serial == null)
        throw new SerialNumberNotAvailableException();
      deviceSerial = formatSerialNumber(serial);
      SERIAL_NUMBER_POST_DELAY.sleepSafe();
      return deviceSerial;
    } catch (Exception ex) {
      throw OperationException.wrap(ex);
    }
  }

  @Override
  public List<Measurement> measurements()
    throws OperationException
  {
    // Asks for NUMBER_OF_MEASUREMENTS (100) records from block 0.
    this.currentExchange =
      new MeasurementsExchange(0x0, NUMBER_OF_MEASUREMENTS);

    try {
      currentExchange.start();
      return
        ((MeasurementsExchange) currentExchange).measurements();
    } catch (Exception ex) {
      throw OperationException.wrap(ex);
    }
  }

  @Override
  public Measurement currentMeasurement()
    throws OperationException
  {
    this.currentExchange = new CurrentMeasurementExchange();

    try {
      currentExchange.start();
      final Measurement measurement =
        ((CurrentMeasurementExchange) currentExchange).measurement();
      if (measurement == null)
        throw new MeasurementNotAvailableException();
      return measurement;
    } catch (Exception ex) {
      throw OperationException.wrap(ex);
    }
  }

  @Override
  public void clearMeasurements()
    throws OperationException
  {
    // No response is awaited; success only means the write was accepted.
    this.currentExchange = new EraseMemoryExchange();

    try {
      currentExchange.start();
    } catch (Exception ex) {
      // Unlike the other queries, the failure is also logged here.
      logError(ex);
      throw OperationException.wrap(ex);
    }
  }

  // BluetoothGattCallback methods

  @Override
  public void onConnectionStateChange(
    BluetoothGatt gatt,
    int status,
    int newState
  )
  {
    // Intermediate states such as connecting are ignored.
    if (BluetoothProfile.STATE_CONNECTED == newState) {
      onConnectionCreated();
    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
      onConnectionClosed();
    }
  }

  @Override
  public void onServicesDiscovered(BluetoothGatt gatt, int status)
  {
    if (status == BluetoothGatt.GATT_SUCCESS) {
      onServicesDiscoveryCompleted();
    } else {
      onServicesDiscoveryError(status);
    }
  }

  @Override
  public void onCharacteristicRead(
    BluetoothGatt gatt,
    BluetoothGattCharacteristic
    characteristic, int status
  )
  {
    if (status != BluetoothGatt.GATT_SUCCESS) {
      onDataReadError(status);
    } else {
      // Reads of any other characteristic are ignored.
      if (DEVICE_NAME_CHARACTERISTIC_UUID.equals(characteristic.getUuid())) {
        onDeviceNameRead(characteristic.getValue());
      } else if (DEVICE_APPEARANCE_CHARACTERISTIC_UUID.equals(
        characteristic.getUuid()
      )) {
        onDeviceAppearanceRead(characteristic.getValue());
      }
    }
  }

  @Override
  public void onCharacteristicChanged(
    BluetoothGatt gatt,
    BluetoothGattCharacteristic
    characteristic
  )
  {
    // Only notifications from the data characteristic feed incomingBuffer.
    if (CABLE_REPLACEMENT_DATA_CHARACTERISTIC_UUID.equals(
      characteristic.getUuid()
    )) {
      onIncomingData(characteristic.getValue());
    }
  }

  @Override
  public void onCharacteristicWrite(
    BluetoothGatt gatt, BluetoothGattCharacteristic
    characteristic, int status
  )
  {
    // A successful write needs no action; its response arrives through onCharacteristicChanged.
    if (status != BluetoothGatt.GATT_SUCCESS) {
      onDataSendError(status);
    }
  }

  // Callbacks

  protected void onConnectionCreated()
  {
    logConnectionCreated();

    try {
      // discoverServices only starts discovery; the result comes back in onServicesDiscovered.
      assertNoErrors(
        gatt.discoverServices(),
        "Error starting service discovering."
      );
    } catch (Exception ex) {
      processError(ex);
    }
  }

  protected void onConnectionClosed()
  {
    // Any disconnect is reported to the listener as an error.
    processError(
      new Exception(
        String.format(
          "RD1212 connection closed: [%s].",
          device.getAddress()
        )
      )
    );
  }

  protected void onServicesDiscoveryCompleted()
  {
    readDeviceName();
  }

  protected void onServicesDiscoveryError(int status)
  {
    processError(
      new Exception(
        String.format(
          "Error discovering RD1212 services (%s).",
          status
        )
      )
    );
  }

  protected void onDeviceNameRead(byte[] data)
  {
    try {
      // Decoded as UTF-8; the appearance read starts only after this one completes because the
      // GATT client runs one operation at a time.
      deviceName = new String(data, CHARSET);
      readDeviceAppearance();
    } catch (Exception ex) {
      processError(ex);
    }
  }

  protected void onDeviceAppearanceRead(byte[] data)
  {
    try {
      // The appearance bytes are stored as UTF-8 text, not as a number.
      deviceAppearance = new String(data, CHARSET);
      initProtocol();
    } catch (Exception ex) {
      processError(ex);
    }
  }

  protected void onDataReadError(int status)
  {
    processError(
      new Exception(
        String.format(
          "Error reading RD1212 data (%s).",
          status
        )
      )
    );
  }

  protected void onDataSendError(int status)
  {
    processError(
      new Exception(
        String.format(
          "Error sending RD1212 message (%s).",
          status
        )
      )
    );
  }

  protected void onIncomingData(byte[] data)
  {
    // Bytes are appended first so the exchange can decode a message split across several
    // notifications.
    incomingBuffer.put(data);
    currentExchange.onDataAvailable();
  }

  // Internals

  private void readDeviceName()
  {
    try {
      // getService returns null when the service is missing; the resulting NullPointerException is
      // reported through processError.
      final BluetoothGattCharacteristic characteristic =
        gatt
          .getService(GAP_SERVICE_UUID)
          .getCharacteristic(DEVICE_NAME_CHARACTERISTIC_UUID);
      assertNoErrors(
        gatt.readCharacteristic(characteristic),
        "Error reading device name."
      );
    } catch (Exception ex) {
      processError(ex);
    }
  }

  private void readDeviceAppearance()
  {
    try {
      final BluetoothGattCharacteristic characteristic =
        gatt
          .getService(GAP_SERVICE_UUID)
          .getCharacteristic(DEVICE_APPEARANCE_CHARACTERISTIC_UUID);
      assertNoErrors(
        gatt.readCharacteristic(characteristic),
        "Error reading device appearance."
      );
    } catch (Exception ex) {
      processError(ex);
    }
  }

  private void initProtocol()
  {
    // The timeout is cleared once the chain reaches here, even if the setup below fails; such
    // failures are reported through processError.
    clearConnectionTimeout();

    try {
      service =
        gatt.getService(CABLE_REPLACEMENT_SERVICE_UUID);
      final BluetoothGattCharacteristic characteristic =
        service
          .getCharacteristic(CABLE_REPLACEMENT_DATA_CHARACTERISTIC_UUID);
      // Enables delivery of notifications on this side; the descriptor write below enables them on
      // the device.
      gatt.setCharacteristicNotification(characteristic, true);

      final BluetoothGattDescriptor descriptor =
        characteristic.getDescriptor(
          CLIENT_CHARACTERISTIC_CONFIGURATION_DESCRIPTOR_UUID
        );
      descriptor.setValue(ENABLE_PROTOCOL);

      assertNoErrors(
        gatt.writeDescriptor(descriptor),
        "Error initializing RD1212 protocol."
      );

      // Posted after CONNECTION_REPORT_DELAY without waiting for the descriptor write callback.
      postConnected();
    } catch (Exception ex) {
      processError(ex);
    }
  }

  private void send(Message message) throws Exception
  {
    logOutgoingMessage(message);

    // Clearing before each request keeps leftover bytes from an earlier exchange from being
    // decoded as this response.
    incomingBuffer.clear();
    final ByteArrayOutputStream outgoingBuffer =
      new ByteArrayOutputStream(MAX_REQUEST_SIZE);
    MESSAGE_CODEC.write(message, outgoingBuffer);

    final BluetoothGattCharacteristic characteristic =
      service
        .getCharacteristic(CABLE_REPLACEMENT_DATA_CHARACTERISTIC_UUID);
    characteristic.setValue(outgoingBuffer.toByteArray());
    assertNoErrors(
      gatt.writeCharacteristic(characteristic),
      "Error sending RD1212 message."
    );
  }

  @SuppressWarnings("unchecked")
  private <T extends Message> T receive(
    Class<T> messageClass
  ) throws Exception
  {
    // The mark lets the reset in the EOFException branch rewind to the start of a partial message
    // so it can be decoded again later.
    incomingBuffer.mark();
    try {
      final Message message =
        MESSAGE_CODEC.read(incomingBuffer, messageClass);
      // Called only after a successful decode.
      incomingBuffer.shrink();
      logIncomingMessage(message);
      // The cast is unchecked; the codec was asked to read messageClass.
      return (T) message;
    } catch (EOFException ex) {
      incomingBuffer.reset();
      throw ex;
    } catch (Exception ex) {
      Log.w(LOG_TAG, "Error receiving RD1212 message.", ex);
      throw ex;
    }
  }

  private void assertNoErrors(
    boolean valid,
    String message
  ) throws Exception
  {
    // Turns the boolean results of GATT calls into exceptions so that each caller's catch handles
    // them.
    if (!valid) throw new Exception(message);
  }

  /**
   * Every failure path ends here: log, clear uiThread, then post the error to the listener.
   */
  private void processError(Throwable ex)
  {
    logError(ex);
    clearUiThread();
    postError(ex);
  }

  private void closeGatt()
  {
    if (gatt != null) gatt.close();
  }

  private void scheduleConnectionTimeout()
  {
    timer.schedule(
      new Runnable() {
        @Override
        public void run()
        {
          // Only reports the timeout; the GATT connection is left open.
          postError(new Exception("Device connection timeout."));
        }
      },
      CONNECTION_TIMEOUT.toMillis()
    );
  }

  private void clearConnectionTimeout()
  {
    timer.clear();
  }

  private void clearUiThread()
  {
    uiThread.clear();
  }

  private void postConnected()
  {
    uiThread.postDelayed(
      new Runnable() {
        @Override
        public void run()
        {
          // Copied into a local because stop() may clear the field between the null check and the
          // call.
          final Listener listener = RD1212.this.listener;
          if (listener != null) listener.onConnected(RD1212.this);
        }
      },
      CONNECTION_REPORT_DELAY
    );
  }

  private void postError(final Throwable ex)
  {
    uiThread.post(
      new Runnable() {
        @Override
        public void run()
        {
          final Listener listener = RD1212.this.listener;
          if (listener != null) listener.onError(RD1212.this, ex);
        }
      }
    );
  }

  /**
   * Writes two lowercase hex digits for each byte except the last; for example {0x0A, 0xFF, 0x00}
   * gives "0aff", and an empty array gives "".
   */
  private String formatSerialNumber(byte[] sn)
  {
    final StringBuilder builder = new StringBuilder();
    for (int i = 0, to = sn.length - 1; i < to; i++) {
      // The & 0xFF makes negative bytes unsigned, so -1 prints as "ff" rather than "ffffffff";
      // values 0 to 15 get a leading zero.
      if ((sn[i] & 0xFF) <= 0xF) builder.append('0');
      builder.append(Integer.toHexString(sn[i] & 0xFF));
    }
    return builder.toString();
  }

  private void logConnectionCreated()
  {
    // The isLoggable check skips String.format when debug logging is off.
    if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
      Log.d(
        LOG_TAG,
        String.format(
          "RD1212 connection created: [%s].",
          device.getAddress()
        )
      );
    }
  }

  private void logOutgoingMessage(Message message)
  {
    if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
      Log.d(
        LOG_TAG,
        String.format(
          "Outgoing RD1212 message [%s]: %s.",
          device.getAddress(),
          message
        )
      );
    }
  }

  private void logIncomingMessage(Message message)
  {
    if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
      Log.d(
        LOG_TAG,
        String.format(
          "Incoming RD1212 message [%s]: %s.",
          device.getAddress(),
          message
        )
      );
    }
  }

  private void logError(Throwable ex)
  {
    if (Log.isLoggable(LOG_TAG, Log.WARN)) {
      Log.w(LOG_TAG, ex);
    }
  }

}
