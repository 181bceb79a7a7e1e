/*
 * Filter that selects measurements by device name. Through accept it calls the handler's
 * handle(DeviceNameFilter), so the handler decides how the name condition is applied.
 */
package com.pririvex.radex.domain;

public class DeviceNameFilter implements MeasurementFilter<DeviceNameFilter.Handler> {
    interface Handler extends HandlerBase {
        void handle(DeviceNameFilter filter);
    }

    public final String deviceName;

    public DeviceNameFilter(String deviceName) {
        this.deviceName = deviceName;
    }

    @Override
    public void accept(Handler handler) {
        handler.handle(this);
    }

    @Override
    public String toString() {
        return "DeviceNameFilter {" +
                "deviceName='" + deviceName + '\'' +
                '}';
    }
}
