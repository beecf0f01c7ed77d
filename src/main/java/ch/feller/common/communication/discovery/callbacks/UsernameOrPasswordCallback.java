/*
 * Callback that gets a user-record index for a gateway; the parser passes -1 when no record
 * matched.
 */
package ch.feller.common.communication.discovery.callbacks;

import ch.feller.common.data.Gateway;

public interface UsernameOrPasswordCallback {
    void onValidationCheck(int nAuthIndex, Gateway mGateway);
}
