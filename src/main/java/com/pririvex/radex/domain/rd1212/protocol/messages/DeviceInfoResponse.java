/*
 * Immutable reply that carries four device values as plain ints, stored exactly as decoded.
 * toString prints every field, so a logged message shows the whole reply.
 */
package com.pririvex.radex.domain.rd1212.protocol.messages;

/**
 * Firmware version, ROM checksum, last monitoring record and display language.
 */
public class DeviceInfoResponse implements Message {
    public final int firmwareVersion;
    public final int romChecksum;
    /**
     * Identifies the newest monitoring record on the device, so a reader can tell how far the
     * stored records reach.
     */
    public final int lastMonitoringId;
    public final int language;

    public DeviceInfoResponse(int firmwareVersion, int romChecksum, int lastMonitoringId, int language) {
        this.firmwareVersion = firmwareVersion;
        this.romChecksum = romChecksum;
        this.lastMonitoringId = lastMonitoringId;
        this.language = language;
    }

    @Override
    public String toString() {
        return "DeviceInfoResponse {firmwareVersion=" + firmwareVersion + ", romChecksum=" + romChecksum + ", lastMonitoringId=" + lastMonitoringId + ", language=" + language + '}';
    }
}
