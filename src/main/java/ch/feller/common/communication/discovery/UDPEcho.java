/*
 * Sends datagrams to one fixed address and port, and hands every datagram received on the same
 * socket to a listener. start opens the socket, resolves the destination and launches a receiver
 * thread; sendData works only between start and stop. stop closes the socket and clears the field,
 * which ends the receiver loop and leads to onDidStopWithError(null).
 */
package ch.feller.common.communication.discovery;

import android.os.Looper;
import android.util.Log;

import ch.feller.common.CommonApplication;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class UDPEcho {
    private InetAddress destinationInetAddress;
    private String destinationAddress;
    private int destinationPort;

    private Thread receiverThread;
    private DatagramSocket dsocket;

    private UDPEchoListener udpEchoListener;
    /**
     * Written by the receiver thread: true while its loop runs.
     */
    private boolean isRunning;

    public UDPEcho(String destinationAddress, int destinationPort, UDPEchoListener udpEchoListener) {
        this.destinationAddress = destinationAddress;
        this.destinationPort = destinationPort;
        this.udpEchoListener = udpEchoListener;
    }

    /**
     * Re-reads the dsocket field on each pass, so stop() ends the loop by closing and clearing it.
     * An exception whose message is "Socket closed" is ignored; any other error is logged and
     * reported, and the loop keeps receiving.
     */
    private Runnable receiver = new Runnable() {
        public void run() {
            isRunning = true;
            Looper.prepare();
            DatagramSocket socket;
            while ((socket = dsocket) != null && !(socket.isClosed())) {
                try {
                    byte[] buf = new byte[1024];
                    DatagramPacket dpacket = new DatagramPacket(buf, buf.length);
                    socket.receive(dpacket);
                    // The listener gets the whole 1024-byte buffer, not trimmed to the datagram's
                    // length, and the sender as "host:port"; longer datagrams are cut at 1024
                    // bytes.
                    byte[] data = dpacket.getData();
                    dpacket.setLength(buf.length);
                    if (udpEchoListener != null) {
                        udpEchoListener.onDataReceived(data, dpacket.getAddress().getHostAddress()+":"+dpacket.getPort());
                    }
                } catch (Exception e) {
                    if (e.getMessage() != null && e.getMessage().equals("Socket closed")) {
                        // Socket was closed by stop(), ignore
                    } else {
                        Log.e(CommonApplication.LOG_TAG, "UDPEcho.receive(): " + e.toString());
                        if (udpEchoListener != null) {
                            udpEchoListener.onErrorReceived(e.getMessage());
                        }
                    }
                }
            }
            if (udpEchoListener != null) {
                udpEchoListener.onDidStopWithError(null);
            }
            isRunning = false;
        }
    };

    /**
     * Does nothing if a socket is already open; port 0 lets the system pick a free local port. Any
     * failure, such as a port in use or a host that cannot be resolved, is swallowed without a
     * listener call.
     */
    public void start(int initialListenPort) {
        try {
            if (dsocket == null) {
                dsocket = new DatagramSocket(initialListenPort);
                destinationInetAddress = InetAddress.getByName(destinationAddress);

                receiverThread = new Thread(receiver);
                receiverThread.start();

                if (udpEchoListener != null) {
                    udpEchoListener.onDidStartWithAddress(dsocket.getLocalAddress()+":"+dsocket.getLocalPort());
                }
            }
        } catch(Exception e) {}
    }
    public void start() {
        this.start(0);
    }

    public void stop() {
        if (dsocket != null) {
            dsocket.close();
            dsocket = null;
        }
    }

    public boolean isRunning() {
        return isRunning;
    }

    /**
     * Ignored when data is null or no socket is open; send errors go to onFailedToSend instead of
     * being thrown.
     */
    public void sendData(byte[] sendData) {
        if (sendData == null || dsocket == null) {
            return;
        }

        try {
            DatagramPacket dpacket = new DatagramPacket(sendData, sendData.length, destinationInetAddress, destinationPort);
            dsocket.send(dpacket);
            if (udpEchoListener != null) {
                udpEchoListener.onDataSent(sendData, dpacket.getAddress().getHostAddress()+":"+dpacket.getPort());
            }
        } catch(Exception e) {
            if (udpEchoListener != null) {
                udpEchoListener.onFailedToSend(e.getMessage());
            }
        }
    }

    public interface UDPEchoListener {
        void onDataReceived(byte[] data, String sender);
        void onErrorReceived(String error);
        void onDidStartWithAddress(String localAddress);
        void onDidStopWithError(String error);
        void onDataSent(byte[] data, String destination);
        void onFailedToSend(String error);
    }
}
