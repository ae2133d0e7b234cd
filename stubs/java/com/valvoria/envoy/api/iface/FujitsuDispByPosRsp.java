/*
 * Stand-in for the Envoy device API (Fujitsu F53 dispensers over RMI), which no registry serves:
 * only the members the kiosk calls, written from its callers.
 */
package com.valvoria.envoy.api.iface;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * What a dispense by position gave and rejected from each cassette position.
 */
public class FujitsuDispByPosRsp implements Serializable {

    private final HashMap<Integer, Integer> dispensed;
    private final HashMap<Integer, Integer> rejected;
    private final FujitsuCommonRsp commonRsp;
    private final F53SensorLevel sensors;

    public FujitsuDispByPosRsp(Map<Integer, Integer> dispensed, Map<Integer, Integer> rejected,
                               FujitsuCommonRsp commonRsp, F53SensorLevel sensors) {
        this.dispensed = new HashMap<>(dispensed);
        this.rejected = new HashMap<>(rejected);
        this.commonRsp = commonRsp;
        this.sensors = sensors;
    }

    public int getDispensedByPosition(int position) {
        return dispensed.getOrDefault(position, 0);
    }

    public int getRejectedByPosition(int position) {
        return rejected.getOrDefault(position, 0);
    }

    public FujitsuCommonRsp getFujCommonRsp() {
        return commonRsp;
    }

    public Object getSensors() {
        return sensors;
    }

    /**
     * Adds another answer's counts into this one.
     */
    public void combinePositionRsp(FujitsuDispByPosRsp other) {
        other.dispensed.forEach((position, n) -> dispensed.merge(position, n, Integer::sum));
        other.rejected.forEach((position, n) -> rejected.merge(position, n, Integer::sum));
    }
}
