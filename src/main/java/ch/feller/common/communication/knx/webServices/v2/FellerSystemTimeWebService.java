/*
 * Reads the gateway's system time from the systemtime endpoint on port 7005 and keeps the local
 * field of the JSON reply as a string in result.
 */
package ch.feller.common.communication.knx.webServices.v2;

import android.util.Log;

import ch.feller.common.CommonApplication;
import ch.feller.common.communication.WebService;

import com.google.gson.Gson;

public class FellerSystemTimeWebService extends WebService {

    public static class Result {
        public String local;

        @Override
        public String toString() {
            return  "FellerSystemTimeWebService.Result: " +
                    "local=" + local;
        }
    }

    public Result result;

    public FellerSystemTimeWebService(String host, String name) {
        super(host, name);
    }

    @Override
    protected String urlString() {
        return host + ":7005/rest/feller/systemtime";
    }

    @Override
    protected String body() {
        return null;
    }

    @Override
    protected boolean parse(String response) {
        // Errors are logged, and the call counts as successful only if result ends up non-null;
        // null or empty input yields null.
        try {
            result = new Gson().fromJson(response, Result.class);
        } catch (Exception e) {
            Log.e(CommonApplication.LOG_TAG, "FellerSystemTimeWebService: parsing JSON caused " + e.getMessage());
        }
        return result != null;
    }
}
