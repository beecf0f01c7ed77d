/*
 * Asks the host to restart through /rest/system/restart with a fixed reboot body. Any reply,
 * including an empty one, counts as success because parse ignores it.
 */
package ch.feller.common.communication.knx.webServices.v2;

import ch.feller.common.communication.WebService;

public class RestartWebService extends WebService {

    public RestartWebService(String host, String name) {
        super(host, name);
    }

    @Override
    protected String urlString() {
        return host + "/rest/system/restart";
    }

    @Override
    protected String body() {
        return "{\"reboot\":true}";
    }

    @Override
    protected boolean parse(String response) {
        return true;
    }
}
