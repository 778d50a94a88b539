/*
 * Asks a STUN server for this device's public IPv4 address over UDP. A binding request is sent up
 * to three times, and the address attribute of the first matching reply is parsed.
 */
package com.belmera.cloud.nvstream;

import com.belmera.cloud.LimeLog;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.security.SecureRandom;

public abstract class NvConnection {
    /**
     * The fixed cookie of the STUN header, also XORed into XOR-MAPPED-ADDRESS values.
     */
    private static final int STUN_MAGIC = 0x2112A442;

    /** This device's public IPv4 address by a STUN binding request (RFC 5389), or null. */
    public static String findExternalAddressForMdns(String stunHostname, int stunPort) {
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(3000);
            byte[] transaction = new byte[12];
            new SecureRandom().nextBytes(transaction);
            // The 20-byte header holds the binding-request type, a body length of 0, the cookie
            // and a random 12-byte transaction id.
            ByteBuffer request = ByteBuffer.allocate(20).putShort((short) 0x0001).putShort((short) 0)
                    .putInt(STUN_MAGIC).put(transaction);
            InetAddress server = InetAddress.getByName(stunHostname);
            byte[] reply = new byte[512];
            // Each try waits up to 3000 ms, so with no reply the method returns null after about
            // nine seconds.
            for (int attempt = 0; attempt < 3; attempt++) {
                socket.send(new DatagramPacket(request.array(), 20, server, stunPort));
                DatagramPacket packet = new DatagramPacket(reply, reply.length);
                try {
                    socket.receive(packet);
                } catch (java.net.SocketTimeoutException e) {
                    continue;
                }
                ByteBuffer in = ByteBuffer.wrap(reply, 0, packet.getLength());
                // Only a binding success response with the same cookie and transaction id is used;
                // anything else moves on to the next try.
                if (in.getShort() != 0x0101) continue;
                int length = in.getShort() & 0xffff;
                if (in.getInt() != STUN_MAGIC) continue;
                byte[] id = new byte[12];
                in.get(id);
                if (!java.util.Arrays.equals(id, transaction)) continue;
                while (length >= 4 && in.remaining() >= 4) {
                    int type = in.getShort() & 0xffff;
                    int size = in.getShort() & 0xffff;
                    int start = in.position();
                    // 0x0020 is XOR-MAPPED-ADDRESS and 0x0001 is MAPPED-ADDRESS. The byte after
                    // the start is the family, 0x01 for IPv4, and the address sits at offset 4,
                    // after family and port.
                    if ((type == 0x0020 || type == 0x0001) && size >= 8 && in.get(start + 1) == 0x01) {
                        int address = in.getInt(start + 4);
                        if (type == 0x0020) address ^= STUN_MAGIC;
                        // The int is printed as four unsigned octets, high byte first.
                        return ((address >>> 24) & 0xff) + "." + ((address >>> 16) & 0xff) + "."
                                + ((address >>> 8) & 0xff) + "." + (address & 0xff);
                    }
                    // Attribute bodies are padded to four bytes: a size of 5 skips 8 bytes, and
                    // with the 4-byte attribute header the remaining length drops by 12.
                    in.position(start + ((size + 3) & ~3));
                    length -= 4 + ((size + 3) & ~3);
                }
            }
        } catch (Exception e) {
            LimeLog.warning("STUN request failed: " + e);
        }
        return null;
    }
}
