/*
 * Stand-in for the Envoy device API (Fujitsu F53 dispensers over RMI), which no registry serves:
 * only the members the kiosk calls, written from its callers.
 */
package com.valvoria.envoy.api.iface;

import java.io.Serializable;

/**
 * The light level each sensor of the transport read, in the order
 * BCS, REJS, FDLS1-6, DFSS, BPS, BRS1-3, EJSR, EJSF.
 */
public class F53SensorLevel implements Serializable {

    private final int[] levels;

    public F53SensorLevel(int[] levels) {
        this.levels = levels.clone();
    }

    public int getSensorLevelBCS() {
        return levels[0];
    }

    public int getSensorLevelREJS() {
        return levels[1];
    }

    public int getSensorLevelFDLS1() {
        return levels[2];
    }

    public int getSensorLevelFDLS2() {
        return levels[3];
    }

    public int getSensorLevelFDLS3() {
        return levels[4];
    }

    public int getSensorLevelFDLS4() {
        return levels[5];
    }

    public int getSensorLevelFDLS5() {
        return levels[6];
    }

    public int getSensorLevelFDLS6() {
        return levels[7];
    }

    public int getSensorLevelDFSS() {
        return levels[8];
    }

    public int getSensorLevelBPS() {
        return levels[9];
    }

    public int getSensorLevelBRS1() {
        return levels[10];
    }

    public int getSensorLevelBRS2() {
        return levels[11];
    }

    public int getSensorLevelBRS3() {
        return levels[12];
    }

    public int getSensorLevelEJSR() {
        return levels[13];
    }

    public int getSensorLevelEJSF() {
        return levels[14];
    }
}
