/*
 * Logs in at the host's /rest/login endpoint with a fixed JSON credential body and treats the
 * whole reply text as the session token.
 */
package ch.feller.common.communication.knx.webServices.v2;

import ch.feller.common.communication.WebService;
import ch.feller.common.communication.knx.KnxSynchronizationManager;

public class LoginWebService extends WebService {

    public static class Result {
        public String token;

        @Override
        public String toString() {
            return  "LoginWebService.Result: " +
                    "token=" + token;
        }
    }

    public Result result;

    public LoginWebService(String host, String name) {
        super(host, name);
    }

    @Override
    protected String urlString() {
        return host + "/rest/login";
    }

    @Override
    protected String body() {
        return "{\"password\": \"admin\",\"username\": \"admin\"}";
    }

    @Override
    protected boolean parse(String response) {
        // Any non-empty reply is accepted verbatim, without JSON parsing. The token is stored both
        // here and on the shared KnxSynchronizationManager instance, where other code reaches it
        // through sharedInstance().
        if (response != null && response.length() > 0) {
            result = new Result();
            result.token = response;
            KnxSynchronizationManager.sharedInstance().token = response;
            return true;
        }
        return false;
    }
}
