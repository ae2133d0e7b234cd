/*
 * Stand-in for the Envoy device API (Fujitsu F53 dispensers over RMI), which no registry serves:
 * only the members the kiosk calls, written from its callers.
 */
package com.valvoria.envoy.api.iface;

import java.io.Serializable;

/**
 * The length and thickness the device measured on a bill of one cassette.
 */
public class FujitsuBillDiagnosisRsp implements Serializable {

    private final byte length;
    private final byte thickness;
    private final FujitsuCommonRsp commonRsp;

    public FujitsuBillDiagnosisRsp(byte length, byte thickness, FujitsuCommonRsp commonRsp) {
        this.length = length;
        this.thickness = thickness;
        this.commonRsp = commonRsp;
    }

    public byte getLength() {
        return length;
    }

    public byte getThickness() {
        return thickness;
    }

    public FujitsuCommonRsp getCommonRsp() {
        return commonRsp;
    }
}
