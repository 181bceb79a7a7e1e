/*
 * Builds an RD1212 for a Bluetooth address using the default adapter and wraps any failure as
 * OperationException.
 */
package com.pririvex.radex.domain;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

public class RD1212Factory
  implements MeasurementServiceFactory
{

  private final Context context;

  public RD1212Factory(Context context)
  {
    this.context = context;
  }

  @Override
  public MeasurementService serviceFor(String address)
    throws OperationException
  {
    try {
      final BluetoothAdapter bluetoothAdapter =
        BluetoothAdapter.getDefaultAdapter();
      // getDefaultAdapter returns null on devices without Bluetooth.
      assertNoErrors(bluetoothAdapter != null, "Bluetooth is not available.");
      // getRemoteDevice throws IllegalArgumentException for a malformed address, which is wrapped
      // below.
      final BluetoothDevice device =
        bluetoothAdapter.getRemoteDevice(address);
      return new RD1212(context, device);
    } catch (Exception ex) {
      throw OperationException.wrap(ex);
    }
  }

  private void assertNoErrors(boolean valid, String message) throws Exception
  {
    if (!valid) throw new Exception(message);
  }

}
