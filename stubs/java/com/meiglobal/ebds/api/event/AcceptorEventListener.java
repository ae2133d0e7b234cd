/*
 * Stand-in for the bill acceptor SDK, which no registry serves: only the members the kiosk calls,
 * written from its callers.
 */
package com.meiglobal.ebds.api.event;

public interface AcceptorEventListener {

    void acceptorEventOccurred(AcceptorEvent event);
}
