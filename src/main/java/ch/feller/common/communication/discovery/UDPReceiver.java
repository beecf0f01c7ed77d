/*
 * Listens for discovery datagrams on UDP port 51235 until replies stop coming, passing each one to
 * a callback. run blocks: it binds the socket lazily with address reuse and broadcast enabled,
 * then loops on receive. A receive timeout closes the socket and reports onDiscoveryTimeout, while
 * stop closes the socket from outside and ends the loop quietly.
 */
package ch.feller.common.communication.discovery;

import android.content.Context;

import ch.feller.common.communication.discovery.callbacks.DiscoveryDataReceiveTimeoutCallback;
import ch.feller.common.communication.discovery.callbacks.DiscoveryDataReceivedCallback;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;

public class UDPReceiver implements Runnable {
    private DatagramSocket dsocket;
    private DiscoveryDataReceivedCallback callback;
    private DiscoveryDataReceiveTimeoutCallback timeoutCallback;
    private Context context;

    public UDPReceiver(DiscoveryDataReceivedCallback callback, DiscoveryDataReceiveTimeoutCallback timeoutCallback, Context context) {
        this.callback = callback;
        this.timeoutCallback = timeoutCallback;
        this.context = context;
    }

    public void run() {
        int packetsReceived = 0;
        try {
            while (true) {
                if (dsocket == null) {
                    dsocket = new DatagramSocket(null);
                    dsocket.setReuseAddress(true);
                    dsocket.setBroadcast(true);
                    dsocket.bind(new InetSocketAddress(51235));
                }

                // Waits 10 seconds for the first packet, then 1 second between later ones.
                // Example: replies at 2.0 s and 2.4 s with nothing after end the run with a
                // timeout at 3.4 s.
                dsocket.setSoTimeout(packetsReceived == 0 ? 10000 : 1000);
                byte[] buf = new byte[84]; // length of the data packet
                DatagramPacket dpacket = new DatagramPacket(buf, buf.length);
                dsocket.receive(dpacket);
                // Datagrams longer than 84 bytes are truncated to the buffer; the callback
                // receives the full buffer and the sender host without its port.
                byte[] data = dpacket.getData();
                dpacket.setLength(buf.length);
                if (callback != null) {
                    callback.onDataReceived(data, dpacket.getAddress().getHostAddress());
                }
                packetsReceived++;
            }
        } catch (SocketTimeoutException e) {
            // A receive timeout is the normal end of a discovery run.
            dsocket.close();
            if (timeoutCallback != null) {
                timeoutCallback.onDiscoveryTimeout();
            }
        } catch(IOException e) {
            // A socket closed by stop() ends quietly; any other error ends discovery like a timeout.
            DatagramSocket socket = dsocket;
            if (socket != null && !socket.isClosed()) {
                socket.close();
                if (timeoutCallback != null) {
                    timeoutCallback.onDiscoveryTimeout();
                }
            }
        }
    }

    /**
     * Clearing the field makes the IOException branch in run end without calling the timeout
     * callback.
     */
    public void stop() {
        if (dsocket != null) {
            dsocket.close();
            dsocket = null;
        }
    }
}
