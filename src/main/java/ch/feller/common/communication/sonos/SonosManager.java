/*
 * Finds Sonos players with an SSDP multicast M-SEARCH on a background thread. It keeps one entry
 * per replying address until the replies stop, then, on the main thread, fetches each device's
 * description to fill in its name, serial and room. The singleton's socket fields are set inside
 * discover, so send and receive work only after discover has opened the socket. sonosDevices is
 * filled on the receiver thread and then read on the main thread. sendCommand is separate from
 * discovery and queues a play or stop request for one IP.
 */
package ch.feller.common.communication.sonos;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import ch.feller.common.CommonApplication;
import ch.feller.common.communication.SynchronizationManager;
import ch.feller.common.communication.WebServiceListener;
import ch.feller.common.communication.WebServices;
import ch.feller.common.listeners.CompletionListener;
import ch.feller.common.utils.network.NetworkUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

public class SonosManager {

	public static final boolean DEBUG = false;

	/**
	 * The SSDP multicast group, which is used with port 1900.
	 */
	public static String SSDP_ADDRESS = "239.255.255.250";

	public static class SonosDevice {
		public String location;
		public String address;
		public String server;
		public String serialNumber;
		public String name;
		public String roomName;
	}

	private SocketAddress mSSDPMulticastGroup;
	private MulticastSocket mSSDPSocket;
	private Thread receiverThread;
	private DatagramSocket dsocket;

	public List<SonosDevice> sonosDevices = new ArrayList<>();

    private static SonosManager sharedInstance;
	
	/**
	 * Creates the instance on the first call; every later call returns that same object.
	 */
	public static SonosManager sharedInstance() {
		if (sharedInstance == null) {
			sharedInstance = new SonosManager();
		}
		return sharedInstance;
	}

	/**
	 * CRLF, the line ending SSDP's HTTP-style headers use.
	 */
	public final static String NEWLINE = '\r'+""+'\n';

    public static final int PLAY_COMMAND = 1;
    public static final int STOP_COMMAND = 2;

    public void discover(final CompletionListener completionListener) {

        // Results of any earlier discovery are dropped before the new search starts.
        sonosDevices.clear();

		receiverThread = new Thread(new Runnable() {
			public void run() {
				boolean success = false;
				Error error = null;

                try {
                    InetAddress localAddress = NetworkUtils.getIPAddress(true);
                    mSSDPMulticastGroup = new InetSocketAddress(SSDP_ADDRESS, 1900);
                    // Port 0 lets the system pick a free port on the local address. The group is
                    // joined on the interface that owns that address.
                    mSSDPSocket = new MulticastSocket(new InetSocketAddress(localAddress, 0));
                    NetworkInterface netif = NetworkInterface.getByInetAddress(localAddress);
                    mSSDPSocket.joinGroup(mSSDPMulticastGroup, netif);

                    StringBuilder msearch = new StringBuilder();
                    msearch.append("M-SEARCH * HTTP/1.1").append(NEWLINE);
                    msearch.append("HOST: " + SSDP_ADDRESS + ":1900").append(NEWLINE);
                    msearch.append("MAN: ssdp:discover").append(NEWLINE);
                    // MX 1 asks devices to answer within one second, which the two-second receive
                    // timeout covers.
                    msearch.append("MX: 1").append(NEWLINE);
                    // Limits replies to devices of the ZonePlayer type.
                    msearch.append("ST: urn:schemas-upnp-org:device:ZonePlayer:1").append(NEWLINE);
                    msearch.append(NEWLINE);

                    send(msearch.toString());

                    // Collects responses until the receive timeout ends the loop with an exception
                    while(true) {
                        DatagramPacket dp = receive();
                        SonosDevice sonosDevice = parse(dp);
                        if (sonosDevice != null) {
                            boolean foundInList = false;
                            for (SonosDevice sd : sonosDevices) {
                                // Duplicates are matched by sender IP; the first reply from an
                                // address is kept.
                                if (sd.address.equals(sonosDevice.address)) {
                                    foundInList = true;
                                    break;
                                }
                            }
                            if (!foundInList) {
                                sonosDevices.add(sonosDevice);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any exception, including the normal receive timeout, counts as success if at
                    // least one device was found. With no devices, even a plain timeout is
                    // reported as an error.
                    if (SonosManager.this.sonosDevices.size() == 0) {
                        Log.e(CommonApplication.LOG_TAG, "Sonos discovery caused error " + e);
                        error = new Error(e);
                    } else {
                        success = true;
                    }
                }

                if (success) {

                    // The completion listener is handed to the batch rather than called here, so
                    // it fires when the description requests are handled.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {

                            WebServices.WebServicesBatch batch = new WebServices.WebServicesBatch();

                            for (final SonosDevice device : SonosManager.this.sonosDevices) {
                                final SonosWebService webService = new SonosWebService(device.location, null);
                                webService.listener = new WebServiceListener() {
                                    @Override
                                    public void onStart() {

                                    }

                                    @Override
                                    public void onCompletion(boolean success, Error error) {
                                        if (success) {
                                            // This replaces the location that parse put into name
                                            // as a placeholder.
                                            device.name = webService.result.friendlyName;
                                            device.serialNumber = webService.result.serialNumber;
                                            device.roomName = webService.result.roomName;
                                        }
                                    }
                                };
                                batch.add(webService);
                            }

                            SynchronizationManager.sharedInstance().getWebServices().addBatch(batch, completionListener);
                        }
                    });

                } else {

                    // success is always false on this branch, so the listener gets false plus the
                    // error, or null if none was built.
                    final boolean finalSuccess = success;
                    final Error finalError = error;
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (completionListener != null) {
                                completionListener.onCompletion(finalSuccess, finalError);
                            }
                        }
                    });
                }
            }
        });
		receiverThread.start();
	}

    public void send(String msg) throws IOException {
		DatagramPacket dgram = new DatagramPacket(msg.getBytes(), msg.length(), mSSDPMulticastGroup);
		mSSDPSocket.send(dgram);
	}

    public DatagramPacket receive() throws IOException {
		// A reply longer than 1024 bytes is cut off at the buffer size.
		byte[] buf = new byte[1024];
		DatagramPacket dgram = new DatagramPacket(buf, buf.length);
		// Every receive waits at most 2000 ms, and that timeout is what ends the loop in discover.
		mSSDPSocket.setSoTimeout(2000);
		mSSDPSocket.receive(dgram);
		return dgram;
	}

    public void close() {
		if (mSSDPSocket != null) {
			mSSDPSocket.close();
		}
	}

	private SonosDevice parse(DatagramPacket dp) {
		// The whole buffer is decoded with the default charset, and the sender address identifies
		// the device.
		String data = new String(dp.getData());
		SonosDevice device = new SonosDevice();
		device.address = dp.getAddress().getHostAddress();
		String[] lines = TextUtils.split(data, NEWLINE);
		for (String sl : lines) {
			if (sl.startsWith("LOCATION:")) {
				String location = sl.substring(9).trim();
				device.location = location;
			}
			if (sl.startsWith("SERVER:")) {
				String server = sl.substring(7).trim();
				device.server = server;
			}
            // name falls back to the location URL until the description request supplies
            // friendlyName.
            device.name = device.location;
		}
		// Keeps only replies whose SERVER header contains "sonos" in any letter case and that
		// carry a LOCATION.
		if (device.server != null && device.server.toLowerCase().contains("sonos") && device.location != null) {
			return device;
		} else {
			return null;
		}
	}

	/**
	 * Delivers the given outcome to the listener on the main thread, if a listener was given.
	 */
	public void stop(final boolean success, final Error error, final CompletionListener completionListener) {

		if (dsocket!= null) {
			dsocket.close();
			dsocket = null;
		}

		if (completionListener != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					completionListener.onCompletion(success, error);
				}
			});
		}
	}

    /**
     * Command values other than PLAY_COMMAND and STOP_COMMAND are ignored. The ip becomes the web
     * service host.
     */
    public void sendCommand(int command, String ip) {
        if (command == PLAY_COMMAND) {
            SonosPlayWebService webService = new SonosPlayWebService(ip, null);
            SynchronizationManager.sharedInstance().getWebServices().addWebService(webService);
        } else if (command == STOP_COMMAND) {
            SonosStopWebService webService = new SonosStopWebService(ip, null);
            SynchronizationManager.sharedInstance().getWebServices().addWebService(webService);
        }
    }
}
