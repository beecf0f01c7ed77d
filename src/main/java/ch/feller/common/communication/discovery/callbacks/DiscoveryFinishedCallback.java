/*
 * Callback that reports whether discovery succeeded, with separate lists of found and invalid
 * gateways.
 */
package ch.feller.common.communication.discovery.callbacks;

import ch.feller.common.data.Gateway;

import java.util.List;

public interface DiscoveryFinishedCallback {
    void onDiscoveryFinished(boolean bSuccess, List<Gateway> aFoundGateways, List<Gateway> aInvalidGateways);
}
