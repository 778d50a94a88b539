/*
 * Lets a caller be told each time a host's details change.
 */
package com.belmera.cloud.computers;

import com.belmera.cloud.nvstream.http.ComputerDetails;

public interface ComputerManagerListener {
    void notifyComputerUpdated(ComputerDetails details);
}
