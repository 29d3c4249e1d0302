/*
 * Stand-in for the SDK's time server: an SNTP (RFC 4330) responder on 127.0.0.1 (UDP) that answers each request with
 * the stand-in's clock, this machine's clock plus Backend.clockAheadMillis. The login reply names it.
 */
package tv.tok.stubs.backend;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;

/**
 * Answers each UDP request on a daemon thread with a fixed version 3, stratum 1 reply, ignoring
 * the client's version and leaving reference ID and time zero, unlike RFC 4330.
 */
class Sntp {
    private static final long OFFSET_1900_TO_1970 = 2208988800L;

    final int port;
    private final Backend backend;
    private final DatagramSocket socket;

    Sntp(Backend backend) throws IOException {
        this.backend = backend;
        socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        port = socket.getLocalPort();
        Thread responder = new Thread(this::serve, "stand-in sntp");
        responder.setDaemon(true);
        responder.start();
    }

    void stop() {
        socket.close();
    }

    private void serve() {
        byte[] request = new byte[48];
        while (!socket.isClosed()) {
            try {
                DatagramPacket in = new DatagramPacket(request, request.length);
                socket.receive(in);
                long now = ntp(System.currentTimeMillis() + backend.clockAheadMillis);
                // LI 0, version 3, mode 4 (server), stratum 1; originate = the client's transmit time
                ByteBuffer reply = ByteBuffer.allocate(48).put(0, (byte) 0x1c).put(1, (byte) 1);
                reply.put(24, request, 40, 8).putLong(32, now).putLong(40, now);
                socket.send(new DatagramPacket(reply.array(), 48, in.getSocketAddress()));
            } catch (IOException e) {
                // closed by stop, or a bad packet: the next request is served
            }
        }
    }

    /** ms since 1970 as an NTP timestamp: seconds since 1900 and a 32-bit fraction. */
    private static long ntp(long millis) {
        return ((millis / 1000 + OFFSET_1900_TO_1970) << 32) | (((millis % 1000) << 32) / 1000);
    }
}
