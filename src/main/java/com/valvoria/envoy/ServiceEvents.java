/*
 * Callbacks for USB device discovery, attachment and detachment, and for exceptions left uncaught
 * on a thread.
 */
package com.valvoria.envoy;

import com.valvoria.envoy.comm.common.IUSBDevice;

public interface ServiceEvents {
    void onUsbDeviceDiscovered(IUSBDevice device);
    void onUsbDeviceAttached(IUSBDevice device);
    void onUsbDeviceDetached(IUSBDevice device);
    void onUncaughtException(Thread thread, Throwable ex);
}
