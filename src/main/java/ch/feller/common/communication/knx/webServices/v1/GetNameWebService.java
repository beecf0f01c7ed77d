/*
 * Fetches the page at the host address and pulls the gateway name out of its HTML title element.
 * The request has no body, and the URL is the host itself.
 */
package ch.feller.common.communication.knx.webServices.v1;

import ch.feller.common.communication.WebService;

public class GetNameWebService extends WebService {

    public static final int GATEWAY_NAME_MAX_LENGTH        = 30;

    public static class Result {
        public String name;

        @Override
        public String toString() {
            return  "GetNameWebService.Result: " +
                    "name=" + name;
        }
    }

    public Result result;

    public GetNameWebService(String host, String name) {
        super(host, name);
    }

    @Override
    protected String urlString() {
        return host;
    }

    @Override
    protected String body() {
        return null;
    }

    @Override
    protected boolean parse(String response) {
        if (response != null && response.length() > 0) {
            // Start points just past the opening tag, and end is capped so that at most
            // GATEWAY_NAME_MAX_LENGTH characters are taken before trimming. Example:
            // "<html><title>Gateway</title>" gives start 13 and end min(20, 43) = 20, so the name
            // is "Gateway".
            int start = response.indexOf("<title>") + 7;
            int end = response.indexOf("</title>");
            end = Math.min(end, start + GATEWAY_NAME_MAX_LENGTH);
            if (start > 0 && end > start) {
                if (result == null) {
                    result = new Result();
                }
                result.name = response.substring(start, end).trim();
                return true;
            }
        }
        return false;
    }
}
