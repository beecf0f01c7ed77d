/*
 * Builds one 14-byte message containing this device's IP address and sends it once over UDP, from
 * a socket bound to local port 3671, to port 3671 of the host named by
 * CommonApplication.UDP_HOST_SEND. The socket is closed right after, and any exception ends the
 * run without being reported.
 */
package ch.feller.common.communication.knx;

import ch.feller.common.CommonApplication;
import ch.feller.common.utils.data.BinaryUtils;
import ch.feller.common.utils.network.NetworkUtils;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

/**
 * Sends a single KNX discovery message to the KNX multicast group.
 */
public class KnxDiscoveryThread extends Thread {

	public KnxDiscoveryThread(KnxSynchronizationManager service) {
		super(new Runnable() {

			private DatagramSocket dsocket;
			private InetAddress address;

			@Override
			public void run() {

				InetAddress addr = NetworkUtils.getIPAddress(true);
				try {
					// Fixed header bytes, two 16-bit fields, the first four bytes of the local
					// address (the whole address for IPv4) at 8 to 11, then a final 16-bit field.
					byte[] buffer = new byte[14];

					byte[] serviceType = BinaryUtils.converthtons((short)0x0201);
					byte[] structureLength = BinaryUtils.converthtons((short)0x000E);
					byte[] hpaDiscovEndpoint = addr.getAddress();
					byte[] hpaControlEndpoint = BinaryUtils.converthtons((short)0xC823);

					buffer[0] = 0x06;
					buffer[1] = 0x10;
					buffer[2] = serviceType[0];
					buffer[3] = serviceType[1];
					buffer[4] = structureLength[0];
					buffer[5] = structureLength[1];
					buffer[6] = 0x08;
					buffer[7] = 0x01;
					buffer[8] = hpaDiscovEndpoint[0];
					buffer[9] = hpaDiscovEndpoint[1];
					buffer[10] = hpaDiscovEndpoint[2];
					buffer[11] = hpaDiscovEndpoint[3];
					buffer[12] = hpaControlEndpoint[0];
					buffer[13] = hpaControlEndpoint[1];

					if (dsocket == null) {
						// Created unbound so address reuse can be enabled before binding, which it
						// must precede to take effect.
						this.dsocket = new DatagramSocket(null);
						this.dsocket.setReuseAddress(true);
						this.dsocket.setBroadcast(true);
						this.dsocket.bind(new InetSocketAddress(3671));
					}
					//KNX multicast group address
					try {
						// If the lookup fails, address stays null and the send throws, which the
						// outer catch absorbs.
						this.address = InetAddress.getByName(CommonApplication.UDP_HOST_SEND);
					} catch (UnknownHostException e) {}
					DatagramPacket p = new DatagramPacket(buffer, buffer.length, this.address, 3671);
					dsocket.send(p);
					// Closing after the single send means each run sends exactly one message.
					dsocket.close();
				} catch (Exception e) {}
			}
		});
	}
}
