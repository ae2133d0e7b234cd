/*
 * Stand-in for the bill acceptor SDK, which no registry serves: only the members the kiosk calls,
 * written from its callers.
 */
package com.meiglobal.ebds.api.pub;

public enum State {
    Disconnected, Idling, Escrow;

    @Override
    public String toString() {
        return name().toUpperCase();
    }
}
