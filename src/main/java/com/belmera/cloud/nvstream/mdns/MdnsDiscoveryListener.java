/*
 * Callbacks from discovery: one for each host found, and one for each failure.
 */
package com.belmera.cloud.nvstream.mdns;

public interface MdnsDiscoveryListener {
    void notifyComputerAdded(MdnsComputer computer);

    void notifyDiscoveryFailure(Exception e);
}
