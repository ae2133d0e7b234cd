/*
 * Stand-in for the bill acceptor SDK, which no registry serves: only the members the kiosk calls,
 * written from its callers.
 */
package com.meiglobal.ebds.api.pub;

public class Bill {

    private final double value;

    public Bill(double value) {
        this.value = value;
    }

    public double getValue() {
        return value;
    }
}
