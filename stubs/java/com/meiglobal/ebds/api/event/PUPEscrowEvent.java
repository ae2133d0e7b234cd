/*
 * Stand-in for the bill acceptor SDK, which no registry serves: only the members the kiosk calls,
 * written from its callers.
 */
package com.meiglobal.ebds.api.event;

public class PUPEscrowEvent extends AcceptorEvent {

    public PUPEscrowEvent() {
        super("Bill in escrow at power-up");
    }
}
