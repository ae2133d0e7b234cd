/*
 * Stand-in for the Envoy device API (Fujitsu F53 dispensers over RMI), which no registry serves:
 * only the members the kiosk calls, written from its callers.
 */
package com.valvoria.envoy.api.enumtypes;

/**
 * A dispenser's error code: the code in hex, then what it means (e.g. "0000: Success").
 */
public enum F53Error {
    E0000(0x0000, "0000: Success"),
    E100(0x0100, "E100: Mechanism needs a reset"),
    E1100(0x1100, "E1100: Cassette 1 empty or pick failure"),
    E1800(0x1800, "E1800: Cassette 1 not ready"),
    E2100(0x2100, "E2100: Cassette 2 empty or pick failure"),
    E2800(0x2800, "E2800: Cassette 2 not ready"),
    E3100(0x3100, "E3100: Cassette 3 empty or pick failure"),
    E3800(0x3800, "E3800: Cassette 3 not ready"),
    UNKNOWN(-1, "FFFF: Unknown error");

    private final int code;
    private final String text;

    F53Error(int code, String text) {
        this.code = code;
        this.text = text;
    }

    public int getCode() {
        return code;
    }

    public static F53Error fromInt(int code) {
        for (F53Error e : values()) {
            if (e.code == code) {
                return e;
            }
        }
        return UNKNOWN;
    }

    @Override
    public String toString() {
        return text;
    }
}
