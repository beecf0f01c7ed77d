/*
 * Reads the API version string from the version endpoint on port 7005 into result.api; no request
 * body is sent.
 */
package ch.feller.common.communication.knx.webServices.v2;

import android.util.Log;

import ch.feller.common.CommonApplication;
import ch.feller.common.communication.WebService;

import com.google.gson.Gson;

public class FellerVersionWebService extends WebService {

    public static class Result {
        public String api;

        @Override
        public String toString() {
            return  "FellerVersionWebService.Result: " +
                    "api=" + api;
        }
    }

    public Result result;

    public FellerVersionWebService(String host, String name) {
        super(host, name);
    }

    @Override
    protected String urlString() {
        return host + ":7005/rest/feller/version";
    }

    @Override
    protected String body() {
        return null;
    }

    @Override
    protected boolean parse(String response) {
        // Gson errors are logged and swallowed. Success means result is non-null, and null or
        // empty input parses to null. A reused instance keeps its previous result if a later parse
        // throws.
        try {
            result = new Gson().fromJson(response, Result.class);
        } catch (Exception e) {
            Log.e(CommonApplication.LOG_TAG, "FellerVersionWebService: parsing JSON caused " + e.getMessage());
        }
        return result != null;
    }
}
