/*
 * Stand-in for the bill acceptor SDK, which no registry serves: only the members the kiosk calls,
 * written from its callers.
 */
package com.meiglobal.ebds.api.pub;

/**
 * What the acceptor does at power-up with a bill it still holds.
 */
public enum PowerUp {
    RETURN_BILL, NO_ACTION
}
