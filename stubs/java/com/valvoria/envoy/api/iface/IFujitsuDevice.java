/*
 * Stand-in for the Envoy device API (Fujitsu F53 dispensers over RMI), which no registry serves:
 * only the members the kiosk calls, written from its callers.
 */
package com.valvoria.envoy.api.iface;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.HashMap;

import com.valvoria.envoy.api.currency.CurrencyCode;

public interface IFujitsuDevice extends Remote {

    FujitsuDispByPosRsp dispenseByPosition(FujitsuDispenseByPositionPrm prm) throws RemoteException;

    FujitsuBillDiagnosisRsp billDiagnosis(int position) throws RemoteException;

    void setMediaMappings(HashMap<Integer, CurrencyCode> mappings) throws RemoteException;

    FujitsuCommonRsp mechanicalReset(FujitsuBillParams params) throws RemoteException;
}
