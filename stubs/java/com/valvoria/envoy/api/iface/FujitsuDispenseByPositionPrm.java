/*
 * Stand-in for the Envoy device API (Fujitsu F53 dispensers over RMI), which no registry serves:
 * only the members the kiosk calls, written from its callers.
 */
package com.valvoria.envoy.api.iface;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * How many bills to take from each cassette position.
 */
public class FujitsuDispenseByPositionPrm implements Serializable {

    private final HashMap<Integer, Integer> counts;

    public FujitsuDispenseByPositionPrm(Map<Integer, Integer> counts) {
        this.counts = new HashMap<>(counts);
    }

    public Map<Integer, Integer> getCounts() {
        return counts;
    }
}
