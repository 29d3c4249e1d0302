/*
 * Sends one 48-byte client packet, waits up to the timeout for the reply, and turns the reply's
 * timestamps into an offset from the local clock. Local times come from the wall clock at send
 * plus elapsedRealtime ticks, so the estimate is tied to a monotonic reference. ntpTime and
 * ntpTimeReference keep the values of the last successful request.
 */
package tv.tok.net;

import android.os.SystemClock;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import tv.tok.AppConfig;

/**
 * One SNTP (RFC 4330) request over UDP. The results are valid only after requestTime returned
 * true.
 */
public class SntpClient {
  private static final String logTag = AppConfig.logTag + ".SntpClient";

  private static final int ORIGINATE_TIME_OFFSET = 24;
  private static final int RECEIVE_TIME_OFFSET = 32;
  private static final int TRANSMIT_TIME_OFFSET = 40;
  private static final int NTP_PACKET_SIZE = 48;
  // Seconds from 1900-01-01, the NTP epoch, to 1970-01-01.
  private static final long OFFSET_1900_TO_1970 = ((365L * 70L) + 17L) * 24L * 60L * 60L;

  /**
   * Server time estimate in ms since 1970; set only on success.
   */
  private long ntpTime;
  /**
   * elapsedRealtime tick of that estimate; current server time is ntpTime plus ticks elapsed
   * since.
   */
  private long ntpTimeReference;

  /**
   * Returns false on any network error or timeout (in ms).
   */
  public boolean requestTime(InetAddress address, int port, int timeout) {
    DatagramSocket socket = null;
    try {
      socket = new DatagramSocket();
      socket.setSoTimeout(timeout);
      byte[] buffer = new byte[NTP_PACKET_SIZE];
      // LI 0, version 3, mode 3 (client).
      buffer[0] = 0x1b;

      long requestTime = System.currentTimeMillis();
      long requestTicks = SystemClock.elapsedRealtime();
      // The local send time goes in the transmit slot; per the protocol, the server echoes it back
      // as the originate timestamp.
      writeTimeStamp(buffer, TRANSMIT_TIME_OFFSET, requestTime);
      socket.send(new DatagramPacket(buffer, buffer.length, address, port));

      // The reply overwrites the same buffer the request was built in.
      DatagramPacket response = new DatagramPacket(buffer, buffer.length);
      socket.receive(response);
      long responseTicks = SystemClock.elapsedRealtime();
      // Derived from monotonic ticks, so a wall clock change during the round trip does not skew
      // it.
      long responseTime = requestTime + (responseTicks - requestTicks);

      long originateTime = readTimeStamp(buffer, ORIGINATE_TIME_OFFSET);
      long receiveTime = readTimeStamp(buffer, RECEIVE_TIME_OFFSET);
      long transmitTime = readTimeStamp(buffer, TRANSMIT_TIME_OFFSET);

      // The clock offset is the mean of the two one-way differences, so a symmetric path cancels.
      long clockOffset = ((receiveTime - originateTime) + (transmitTime - responseTime)) / 2;
      // For example, originate 1000, receive 1600, transmit 1610 and response 1020 give ((600) +
      // (590)) / 2 = 595, so ntpTime = 1615.
      ntpTime = responseTime + clockOffset;
      ntpTimeReference = responseTicks;
    } catch (Exception e) {
      Log.w(logTag, "request failed", e);
      return false;
    } finally {
      if (socket != null)
        socket.close();
    }
    return true;
  }

  /**
   * Server time in ms since 1970, as it was at getNtpTimeReference.
   */
  public long getNtpTime() {
    return ntpTime;
  }

  /**
   * SystemClock.elapsedRealtime when the response arrived.
   */
  public long getNtpTimeReference() {
    return ntpTimeReference;
  }

  private static long read32(byte[] buffer, int offset) {
    // Big-endian; masking each byte with 0xff stops sign extension.
    return ((buffer[offset] & 0xffL) << 24) | ((buffer[offset + 1] & 0xffL) << 16)
            | ((buffer[offset + 2] & 0xffL) << 8) | (buffer[offset + 3] & 0xffL);
  }

  /**
   * NTP timestamp (seconds since 1900 and a 32-bit fraction) to ms since 1970.
   */
  private static long readTimeStamp(byte[] buffer, int offset) {
    long seconds = read32(buffer, offset);
    long fraction = read32(buffer, offset + 4);
    // The offset is (365*70 + 17) * 86400 = 2,208,988,800 s, counting the 17 leap days of
    // 1900..1969. A fraction of 0x80000000 gives (2^31 * 1000) >>> 32 = 500 ms.
    return ((seconds - OFFSET_1900_TO_1970) * 1000) + ((fraction * 1000L) >>> 32);
  }

  private static void writeTimeStamp(byte[] buffer, int offset, long time) {
    long seconds = time / 1000L + OFFSET_1900_TO_1970;
    // For example, 500 ms gives (500 << 32) / 1000 = 2^31, half a second in the 32-bit fraction.
    long fraction = ((time % 1000L) << 32) / 1000L;
    // Bytes are written lowest first into the highest index, giving big-endian seconds and then
    // fraction.
    for (int i = 3; i >= 0; i--) {
      buffer[offset + i] = (byte) seconds;
      seconds >>>= 8;
    }
    for (int i = 7; i >= 4; i--) {
      buffer[offset + i] = (byte) fraction;
      fraction >>>= 8;
    }
  }
}
