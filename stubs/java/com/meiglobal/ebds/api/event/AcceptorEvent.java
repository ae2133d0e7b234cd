/*
 * Stand-in for the bill acceptor SDK, which no registry serves: only the members the kiosk calls,
 * written from its callers.
 */
package com.meiglobal.ebds.api.event;

public class AcceptorEvent {

    private final String description;

    public AcceptorEvent(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return description;
    }
}
