/*
 * Stand-in for the bill acceptor SDK, which no registry serves: only the members the kiosk calls,
 * written from its callers.
 */
package com.meiglobal.ebds.api.pub;

public class AcceptorException extends Exception {

    public AcceptorException(String message) {
        super(message);
    }
}
