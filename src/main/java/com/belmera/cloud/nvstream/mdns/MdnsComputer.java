/*
 * Holds one discovered host's local address, IPv6 address and port, fixed at construction; the
 * getters return them unchanged.
 */
package com.belmera.cloud.nvstream.mdns;

import java.net.InetAddress;

/** A host found by mDNS. */
public class MdnsComputer {
    private final InetAddress localAddr;
    /**
     * Nothing in this class rejects null for either address.
     */
    private final InetAddress v6Addr;
    private final int port;

    public MdnsComputer(InetAddress localAddress, InetAddress v6Address, int port) {
        this.localAddr = localAddress;
        this.v6Addr = v6Address;
        this.port = port;
    }

    public InetAddress getLocalAddress() {
        return localAddr;
    }

    public InetAddress getIpv6Address() {
        return v6Addr;
    }

    public int getPort() {
        return port;
    }
}
