/*
 * Stand-in for the Envoy device API (Fujitsu F53 dispensers over RMI), which no registry serves:
 * only the members the kiosk calls, written from its callers.
 */
package com.valvoria.envoy.api.iface;

import java.io.Serializable;

/**
 * The bill length and thickness of each cassette.
 */
public class FujitsuBillParams implements Serializable {

    private final byte[] lengths;
    private final byte[] thicknesses;

    public FujitsuBillParams(byte[] lengths, byte[] thicknesses, boolean extended) {
        this.lengths = lengths;
        this.thicknesses = thicknesses;
    }

    public byte[] getLengths() {
        return lengths;
    }

    public byte[] getThicknesses() {
        return thicknesses;
    }
}
