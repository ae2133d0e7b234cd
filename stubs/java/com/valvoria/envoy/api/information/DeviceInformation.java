/*
 * Stand-in for the Envoy device API (Fujitsu F53 dispensers over RMI), which no registry serves:
 * only the members the kiosk calls, written from its callers.
 */
package com.valvoria.envoy.api.information;

import java.io.Serializable;

import com.valvoria.envoy.api.enumtypes.DeviceType;

public class DeviceInformation implements Serializable {

    private final DeviceType deviceType;
    private final String serialPort;

    public DeviceInformation(DeviceType deviceType, String serialPort) {
        this.deviceType = deviceType;
        this.serialPort = serialPort;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    @Override
    public String toString() {
        return deviceType + " on " + serialPort;
    }
}
