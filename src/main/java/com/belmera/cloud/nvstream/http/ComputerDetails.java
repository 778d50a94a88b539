/*
 * Carries what is known of one host and is shared by polling, storage and display. A poll fills a
 * fresh instance and merges it into the kept one with update(), which keeps known addresses,
 * ports, MAC and certificate whenever the poll leaves them unset.
 */
package com.belmera.cloud.nvstream.http;

import java.security.cert.X509Certificate;
import java.util.Objects;

/** What is known of one host PC: its addresses, ports, state, pairing and app list. */
public class ComputerDetails {
    public enum State {
        ONLINE, OFFLINE, UNKNOWN
    }

    /**
     * Two tuples are equal when address and port both match, so they compare by value.
     */
    public static class AddressTuple {
        public final String address;
        public final int port;

        public AddressTuple(String address, int port) {
            this.address = address;
            this.port = port;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof AddressTuple && ((AddressTuple) o).address.equals(address)
                    && ((AddressTuple) o).port == port;
        }

        @Override
        public int hashCode() {
            return Objects.hash(address, port);
        }

        @Override
        public String toString() {
            return address.contains(":") ? "[" + address + "]:" + port : address + ":" + port;
        }
    }

    public State state = State.UNKNOWN;
    public String name;
    public String uuid;
    public AddressTuple activeAddress;
    public AddressTuple localAddress;
    public AddressTuple remoteAddress;
    public AddressTuple manualAddress;
    public AddressTuple ipv6Address;
    public String macAddress;
    public int externalPort;
    public int httpsPort;
    public X509Certificate serverCert;
    public PairingManager.PairState pairState;
    /**
     * "0" means no game is running, which is also how the grid reads it.
     */
    public String runningGameId = "0";
    public String rawAppList;

    /**
     * Takes what a poll learned. Addresses, MAC and certificate the poll did not report are kept; the
     * app list is taken as it is, so callers that want to keep a cached list restore it.
     */
    public void update(ComputerDetails details) {
        // State, name, uuid, pair state and running game are always taken, even when null.
        state = details.state;
        name = details.name;
        uuid = details.uuid;
        if (details.activeAddress != null) activeAddress = details.activeAddress;
        if (details.localAddress != null) localAddress = details.localAddress;
        if (details.remoteAddress != null) remoteAddress = details.remoteAddress;
        if (details.manualAddress != null) manualAddress = details.manualAddress;
        if (details.ipv6Address != null) ipv6Address = details.ipv6Address;
        if (details.macAddress != null) macAddress = details.macAddress;
        if (details.serverCert != null) serverCert = details.serverCert;
        // A port of 0 means not reported, so it never overwrites a known one.
        if (details.externalPort != 0) externalPort = details.externalPort;
        if (details.httpsPort != 0) httpsPort = details.httpsPort;
        pairState = details.pairState;
        runningGameId = details.runningGameId;
        rawAppList = details.rawAppList;
    }

    /** The port the host is reached on from outside: the one it reports, else the active address's. */
    public int guessExternalPort() {
        // With externalPort 0 and an active address on port 1234 this gives 1234; with no active
        // address either, the default HTTP port is used.
        if (externalPort != 0) return externalPort;
        return activeAddress != null ? activeAddress.port : NvHTTP.DEFAULT_HTTP_PORT;
    }

    @Override
    public String toString() {
        return "Name: " + name + "\n"
                + "State: " + state + "\n"
                + "Active Address: " + activeAddress + "\n"
                + "UUID: " + uuid + "\n"
                + "Local Address: " + localAddress + "\n"
                + "Remote Address: " + remoteAddress + "\n"
                + "IPv6 Address: " + ipv6Address + "\n"
                + "Manual Address: " + manualAddress + "\n"
                + "MAC Address: " + macAddress + "\n"
                + "Pair State: " + pairState + "\n"
                + "Running Game ID: " + runningGameId + "\n"
                + "HTTPS Port: " + httpsPort + "\n";
    }
}
