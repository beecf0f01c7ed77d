/*
 * Checks whether a host answers as an NTP server by sending one request from a background thread
 * and reporting the outcome on the main thread. checkHostWithCompletionHandler opens a UDP socket
 * and starts the thread. The thread sends the request, waits up to NTP_TIMEOUT for a reply, checks
 * its mode with parseNtpResponse and passes the verdict to stop. stop closes the shared socket,
 * clears the field and posts the result to the listener. While a socket is open, a further call
 * does nothing and its listener is not called.
 */
package ch.feller.common.communication;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import ch.feller.common.CommonApplication;
import ch.feller.common.listeners.CompletionListener;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;

public class NtpClient {

    private static final int NTP_PORT = 123;
    /**
     * Milliseconds the receive call blocks before a SocketTimeoutException ends the check as
     * failed.
     */
    private static final int NTP_TIMEOUT = 4000;

    private Thread receiverThread;

    private DatagramSocket dsocket;

    /**
     * Only gates log output; the check behaves the same either way.
     */
    private boolean debugNtp = false;


    public void checkHostWithCompletionHandler(final String strHost,
                                               final CompletionListener listener) {
        try {
            // Avoid creating multiple sockets
            if (dsocket == null) {
                // Port 0 binds to any free local port. The null test makes the field act as a busy
                // flag that only stop resets.
                dsocket = new DatagramSocket(0);
                if (debugNtp) {
                    Log.i(CommonApplication.LOG_TAG, "NtpClient: sender socket created: " + dsocket.getLocalAddress() + ":"+dsocket.getLocalPort());
                }
                receiverThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (dsocket == null) {
                                dsocket = new DatagramSocket(null);
                                dsocket.setReuseAddress(true);  // This will bind to duplicated ports
                                dsocket.setBroadcast(true);
                                SocketAddress serverAddr = new InetSocketAddress(51235);
                                dsocket.bind(serverAddr);
                            }

                            // Create a buffer for NTP packet
                            byte[] ntpReq = new byte[48];
                            // With the bit layout parseNtpResponse reads, 0x23 gives mode 3 and
                            // version 4; the other 47 bytes stay zero.
                            ntpReq[0] = 0x23;

                            // Send packet
                            DatagramPacket sendpacket = new DatagramPacket(ntpReq, ntpReq.length, InetAddress.getByName(strHost), NTP_PORT);
                            dsocket.send(sendpacket);

                            // Receive packet with timeout
                            dsocket.setSoTimeout(NTP_TIMEOUT);
                            // packet.getData returns this same 64-byte array, and the parser only
                            // looks at its first bytes.
                            byte[] buffer_ = new byte[64];
                            DatagramPacket packet = new DatagramPacket(buffer_, buffer_.length);
                            // If there was a SocketTimeOutException, it will be catched later on

                            dsocket.receive(packet);

                            byte[] data = packet.getData();

                            // Parse the response
                            boolean parsingOk = parseNtpResponse(data);
                            // A reply arriving is not enough: the result is true only if
                            // parseNtpResponse accepts its mode.
                            stop(parsingOk, null, listener);
                        } catch (SocketTimeoutException ex) {
                            if (debugNtp) {
                                Log.i(CommonApplication.LOG_TAG, "NtpClient: Checking host "+strHost+" caused timeout");
                            }
                            // Timeouts and I/O errors both report false, with the exception
                            // wrapped in an Error.
                            stop(false, new Error(ex), listener);
                        } catch(IOException ex) {
                            if (debugNtp) {
                                Log.e(CommonApplication.LOG_TAG, "NtpClient: Checking host "+strHost+" caused IO exception "+ex.getMessage());
                            }
                            stop(false, new Error(ex), listener);
                        }

                    }
                });
                // Start it up!
                receiverThread.start();
            }
        } catch (Exception ex) {
            if (debugNtp) {
                Log.e(CommonApplication.LOG_TAG, "NtpClient: Checking host "+strHost+" caused exception"+ex.toString());
            }
            // Reached when the socket cannot be created or the thread cannot start; the failure is
            // still delivered on the main thread through stop.
            stop(false, new Error(ex), listener);
        }
    }

    /**
     * Returns true only when the low three bits of the first byte equal 4, e.g. 0x24 passes and
     * 0x23 fails; the other header fields are only logged.
     */
    private boolean parseNtpResponse(byte[] recvBuf) {

        if (debugNtp) {
            Log.d(CommonApplication.LOG_TAG, "NtpClient: did receive data "+recvBuf.toString());
        }

        if (debugNtp) {
            Log.d(CommonApplication.LOG_TAG, "NTP Server Response");
            Log.d(CommonApplication.LOG_TAG, "leap indicator = " + (recvBuf[0] >> 6));
            Log.d(CommonApplication.LOG_TAG, "version number = " + ((recvBuf[0] >> 3) & 0x07));
            Log.d(CommonApplication.LOG_TAG, "mode = " + (recvBuf[0] & 0x07));
            Log.d(CommonApplication.LOG_TAG, "stratum = " + recvBuf[1]);
            Log.d(CommonApplication.LOG_TAG, "poll = " + recvBuf[2]);
            Log.d(CommonApplication.LOG_TAG, "precision = " + recvBuf[3]);
        }

        // mode 4 means a server response
        if ((recvBuf[0] & 0x07) != 0x04) {
            return false;
        }

        return true;
    }


    /**
     * Clearing the socket releases the busy state, so the next check creates a fresh socket.
     */
    public void stop(boolean result, Error error, final CompletionListener listener) {
        if (dsocket != null) {
            dsocket.close();
            dsocket = null;
        }
        if (listener != null) {
            final boolean success = result;
            // The listener runs on the main looper even when stop is called from the worker
            // thread; a null listener skips notification.
            Handler uiThread = new Handler(Looper.getMainLooper());
            uiThread.post(new Runnable() {
                @Override
                public void run() {
                    listener.onCompletion(success, error);
                }
            });
        }
    }

}
