/*
 * Callback that receives raw discovery bytes along with a sender string.
 */
package ch.feller.common.communication.discovery.callbacks;

public interface DiscoveryDataReceivedCallback {
    void onDataReceived(byte[] data, String sender);
}
