/*
 * Wakes a host by building one wake packet from its MAC address and sending it from a single
 * broadcast-enabled UDP socket to every known address of the host, on each port in PORTS. A failed
 * send is logged and skipped. The call fails only when no send worked at all, or before sending
 * when the MAC cannot be used.
 */
package com.belmera.cloud.nvstream.wol;

import com.belmera.cloud.LimeLog;
import com.belmera.cloud.nvstream.http.ComputerDetails;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

public abstract class WakeOnLanSender {
    private static final int[] PORTS = {9, 7, 47998, 47999, 48000, 48002, 48010};

    /** Sends the magic packet (six 0xFF bytes, then the MAC sixteen times) to every address the host is known by. */
    public static void sendWolPacket(ComputerDetails computer) throws IOException {
        // Colons or dashes are accepted as separators. A null MAC gives zero parts and so the same
        // error as a malformed one.
        String[] parts = computer.macAddress == null ? new String[0] : computer.macAddress.split("[:-]");
        if (parts.length != 6) throw new IOException("Invalid MAC address: " + computer.macAddress);
        byte[] payload = new byte[6 + 16 * 6];
        Arrays.fill(payload, 0, 6, (byte) 0xff);
        // The payload is 6 + 96 = 102 bytes; index i takes MAC byte i % 6, so the six bytes repeat
        // sixteen times. A part that is not hex throws NumberFormatException, not IOException.
        for (int i = 0; i < 16 * 6; i++) payload[6 + i] = (byte) Integer.parseInt(parts[i % 6], 16);

        int sent = 0;
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setBroadcast(true);
            for (ComputerDetails.AddressTuple tuple : new ComputerDetails.AddressTuple[] {computer.localAddress,
                    computer.remoteAddress, computer.manualAddress, computer.ipv6Address, computer.activeAddress}) {
                if (tuple == null) continue;
                for (int port : PORTS) {
                    try {
                        socket.send(new DatagramPacket(payload, payload.length, InetAddress.getByName(tuple.address), port));
                        sent++;
                    } catch (IOException e) {
                        LimeLog.warning("WOL to " + tuple + " failed: " + e);
                    }
                }
            }
        }
        if (sent == 0) throw new IOException("No address reached for " + computer.name);
    }
}
