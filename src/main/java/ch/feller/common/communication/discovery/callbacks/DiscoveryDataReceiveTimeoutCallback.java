/*
 * Callback run when discovery stops waiting for incoming data.
 */
package ch.feller.common.communication.discovery.callbacks;

public interface DiscoveryDataReceiveTimeoutCallback {
    void onDiscoveryTimeout();
}
