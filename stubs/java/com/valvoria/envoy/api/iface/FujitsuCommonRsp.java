/*
 * Stand-in for the Envoy device API (Fujitsu F53 dispensers over RMI), which no registry serves:
 * only the members the kiosk calls, written from its callers.
 */
package com.valvoria.envoy.api.iface;

import java.io.Serializable;

/**
 * The part every answer of the device shares: its error code, bill parameters and firmware
 * version, and its status flags. The simulated device raises none of the flags.
 */
public class FujitsuCommonRsp implements Serializable {

    private final int errorCode;
    private final FujitsuBillParams billParams;

    public FujitsuCommonRsp(int errorCode, FujitsuBillParams billParams) {
        this.errorCode = errorCode;
        this.billParams = billParams;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public FujitsuBillParams getBillParams() {
        return billParams;
    }

    public String getVersion() {
        return "simulated";
    }

    public boolean isBillDrawFromWrongCassette() {
        return false;
    }

    public boolean isBillLengthLong() {
        return false;
    }

    public boolean isBillLengthShort() {
        return false;
    }

    public boolean isBillThicknessError() {
        return false;
    }

    public boolean isBillToBillSpaceShort() {
        return false;
    }

    public boolean isCallParamError() {
        return false;
    }

    public boolean isCassetteNotReady() {
        return false;
    }

    public boolean isCountNotComplete() {
        return false;
    }

    public boolean isDeviceNotReady() {
        return false;
    }

    public boolean isExpectedMediaNotPresent() {
        return false;
    }

    public boolean isHardwareTrouble() {
        return false;
    }

    public boolean isInconsistencyDetected() {
        return false;
    }

    public boolean isMainHardwareTrouble() {
        return false;
    }

    public boolean isMediaPositionAbnormal() {
        return false;
    }

    public boolean isNumCountedBillsUnmatched() {
        return false;
    }

    public boolean isPaperJam() {
        return false;
    }

    public boolean billEjectedByInitCommand() {
        return false;
    }

    public boolean billRejectedByInitCommand() {
        return false;
    }

    public boolean billRetrievedByInitCommand() {
        return false;
    }

    public boolean isBCSSensorAvailable() {
        return false;
    }

    public boolean isDFCSChangedGreatly() {
        return false;
    }

    public boolean isMediaAtBillCheckSensor() {
        return false;
    }

    public boolean isMediaAtPathSensor() {
        return false;
    }

    public boolean isMediaAtRearExitToBeRemoved() {
        return false;
    }

    public boolean isMediaAtRejectPathSensor() {
        return false;
    }

    public boolean isRejectBoxAvailable() {
        return false;
    }

    public boolean isRejectBoxOptionNotSet() {
        return false;
    }

    public boolean isRejectBoxOverflow() {
        return false;
    }

    public boolean isSensorAlarm() {
        return false;
    }

    public boolean isSensorLevelDown() {
        return false;
    }

    public boolean isShutterTrouble() {
        return false;
    }
}
