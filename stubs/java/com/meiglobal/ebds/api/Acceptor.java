/*
 * Stand-in for the bill acceptor SDK, which no registry serves: only the members the kiosk calls,
 * written from its callers.
 */
package com.meiglobal.ebds.api;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import com.meiglobal.ebds.api.event.AcceptorEvent;
import com.meiglobal.ebds.api.event.AcceptorEventListener;
import com.meiglobal.ebds.api.event.ConnectedEvent;
import com.meiglobal.ebds.api.event.DisconnectedEvent;
import com.meiglobal.ebds.api.event.EscrowEvent;
import com.meiglobal.ebds.api.event.StackedEvent;
import com.meiglobal.ebds.api.pub.AcceptorException;
import com.meiglobal.ebds.api.pub.Bill;
import com.meiglobal.ebds.api.pub.PowerUp;
import com.meiglobal.ebds.api.pub.State;

/**
 * A simulated acceptor. Its port is a file, /tmp/kiosk/NAME for a device /dev/NAME: each line
 * appended to it after open() is one bill of that value put into the acceptor, which it takes into
 * escrow once acceptance is enabled and no bill is held. A bill in escrow waits for escrowStack()
 * or escrowReturn().
 */
public class Acceptor {

    private static volatile Acceptor device;

    private final List<AcceptorEventListener> listeners = new CopyOnWriteArrayList<>();
    private ExecutorService events;
    private ScheduledExecutorService feeder;
    private RandomAccessFile port;
    private volatile State state = State.Disconnected;
    private volatile boolean enabled;
    private volatile Bill bill;
    private final StringBuilder pending = new StringBuilder();

    public static String[] listPorts() {
        File[] ports = new File("/dev").listFiles((dir, name) -> name.matches("tty(S|ACM|USB)\\d+"));
        if (ports == null) {
            return new String[0];
        }
        String[] names = new String[ports.length];
        for (int i = 0; i < ports.length; i++) {
            names[i] = ports[i].getPath();
        }
        return names;
    }

    public void open(String portName) throws AcceptorException {
        open(portName, PowerUp.RETURN_BILL);
    }

    public synchronized void open(String portName, PowerUp powerUp) throws AcceptorException {
        close();
        try {
            String file = portName.startsWith("/dev/") ? "/tmp/kiosk/" + portName.substring(5) : portName;
            port = new RandomAccessFile(file, "r");
            port.seek(port.length());
            pending.setLength(0);
        } catch (IOException e) {
            throw new AcceptorException("Cannot open " + portName + ": " + e.getMessage());
        }
        events = Executors.newSingleThreadExecutor(r -> daemon(r, "acceptor-events"));
        feeder = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "acceptor-port"));
        state = State.Idling;
        device = this;
        // As a device does, it reports Connected after open() has returned, once the link is up.
        feeder.schedule(() -> fire(new ConnectedEvent()), 500, TimeUnit.MILLISECONDS);
        feeder.scheduleWithFixedDelay(this::feed, 100, 100, TimeUnit.MILLISECONDS);
    }

    public synchronized void close() {
        if (state == State.Disconnected) {
            return;
        }
        state = State.Disconnected;
        enabled = false;
        bill = null;
        feeder.shutdownNow();
        try {
            port.close();
        } catch (IOException ignored) {
            // Closing anyway.
        }
        fire(new DisconnectedEvent());
        events.shutdown();
    }

    public void addAcceptorEventListener(AcceptorEventListener listener) {
        listeners.add(listener);
    }

    public void removeAcceptorEventListener(AcceptorEventListener listener) {
        listeners.remove(listener);
    }

    public Bill getBill() throws AcceptorException {
        Bill held = bill;
        if (held == null) {
            throw new AcceptorException("No bill in escrow");
        }
        return held;
    }

    public void setEnableAcceptance(boolean enable) throws AcceptorException {
        if (state == State.Disconnected) {
            throw new AcceptorException("Acceptor not connected");
        }
        enabled = enable;
    }

    public boolean getEnableAcceptance() {
        return enabled;
    }

    public boolean getConnected() {
        return state != State.Disconnected;
    }

    public boolean getCashBoxAttached() {
        return state != State.Disconnected;
    }

    public State getDeviceState() {
        return state;
    }

    public synchronized void escrowStack() throws AcceptorException {
        takeEscrow();
        fire(new StackedEvent());
    }

    public synchronized void escrowReturn() throws AcceptorException {
        takeEscrow();
    }

    public void setDisconnectTimeout(int milliseconds) {
    }

    public void setDebugLogPath(String path) {
    }

    private void takeEscrow() throws AcceptorException {
        if (state != State.Escrow) {
            throw new AcceptorException("No bill in escrow");
        }
        bill = null;
        state = State.Idling;
    }

    private synchronized void feed() {
        try {
            byte[] data = new byte[(int) (port.length() - port.getFilePointer())];
            port.readFully(data);
            pending.append(new String(data));
        } catch (IOException e) {
            return;
        }
        int end = pending.indexOf("\n");
        if (end < 0 || !enabled || state != State.Idling || device != this) {
            return;
        }
        String line = pending.substring(0, end).trim();
        pending.delete(0, end + 1);
        if (line.matches("\\d+(\\.\\d+)?")) {
            bill = new Bill(Double.parseDouble(line));
            state = State.Escrow;
            fire(new EscrowEvent());
        }
    }

    private void fire(AcceptorEvent event) {
        events.execute(() -> listeners.forEach(l -> l.acceptorEventOccurred(event)));
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }
}
