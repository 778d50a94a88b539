/*
 * Bundles one computer's details with the thread assigned to poll it, the time of its last
 * successful poll, and a lock object created for each record.
 */
package com.belmera.cloud.computers;

import com.belmera.cloud.nvstream.http.ComputerDetails;

public class PollingTuple {
    public final ComputerDetails computer;
    public Thread thread;
    public long lastSuccessfulPollMs;
    public final Object networkLock;

    public PollingTuple(ComputerDetails computer, Thread thread) {
        this.computer = computer;
        this.thread = thread;
        this.networkLock = new Object();
    }
}
