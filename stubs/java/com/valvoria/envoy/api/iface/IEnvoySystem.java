/*
 * Stand-in for the Envoy device API (Fujitsu F53 dispensers over RMI), which no registry serves:
 * only the members the kiosk calls, written from its callers.
 */
package com.valvoria.envoy.api.iface;

import java.rmi.Remote;
import java.rmi.RemoteException;

import com.valvoria.envoy.api.information.DeviceInformation;

/**
 * The Envoy service: the devices it knows, the ones registered by name, and the RMI path of each
 * registered device.
 */
public interface IEnvoySystem extends Remote {

    String[] getRegisteredDeviceNames() throws RemoteException;

    DeviceInformation getRegisteredDeviceInformation(String name) throws RemoteException;

    String getDevicePath(String name) throws RemoteException;

    DeviceInformation[] getAllKnownDeviceInformation() throws RemoteException;

    boolean register(String name, DeviceInformation device) throws RemoteException;
}
