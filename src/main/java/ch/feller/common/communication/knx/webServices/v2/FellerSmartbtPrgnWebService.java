/*
 * Queries the smartbt prgn endpoint on port 7005 without a body and reads the prg string from the
 * JSON reply into result.
 */
package ch.feller.common.communication.knx.webServices.v2;

import android.util.Log;

import ch.feller.common.CommonApplication;
import ch.feller.common.communication.WebService;

import com.google.gson.Gson;

public class FellerSmartbtPrgnWebService extends WebService {

    public static class Result {
        public String prg;

        @Override
        public String toString() {
            return  "FellerSmartbtPrgnWebService.Result: " +
                    "prg=" + prg;
        }
    }

    public Result result;

    public FellerSmartbtPrgnWebService(String host, String name) {
        super(host, name);
    }

    @Override
    protected String urlString() {
        return host + ":7005/rest/feller/smartbt/prgn";
    }

    @Override
    protected String body() {
        return null;
    }

    @Override
    protected boolean parse(String response) {
        // A Gson failure is logged and swallowed. The method returns true only when result is
        // non-null, and null or empty input deserializes to null.
        try {
            result = new Gson().fromJson(response, Result.class);
        } catch (Exception e) {
            Log.e(CommonApplication.LOG_TAG, "FellerSmartbtPrgnWebService: parsing JSON caused " + e.getMessage());
        }
        return result != null;
    }
}
