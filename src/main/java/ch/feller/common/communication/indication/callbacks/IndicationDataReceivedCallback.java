/*
 * Callback that receives raw response text together with the gateway it came from.
 */
package ch.feller.common.communication.indication.callbacks;

import ch.feller.common.data.Gateway;

public interface IndicationDataReceivedCallback {
    void onDataReceived(String data, Gateway gateway);
}
