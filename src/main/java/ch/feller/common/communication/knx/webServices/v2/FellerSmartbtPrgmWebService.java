/*
 * Sends the smartbt prgm request on port 7005 with a JSON body built from the on and ntm fields.
 * The reply is parsed into a status string plus data that carries on and ntm.
 */
package ch.feller.common.communication.knx.webServices.v2;

import android.util.Log;

import ch.feller.common.CommonApplication;
import ch.feller.common.communication.WebService;

import com.google.gson.Gson;

public class FellerSmartbtPrgmWebService extends WebService {

    public static class ResultData {
        public boolean on;
        public int ntm;

        @Override
        public String toString() {
            return  "\nFellerSmartbtPrgmWebService.ResultData: " +
                    "on=" + on +
                    ", ntm=" + ntm;
        }
    }

    public static class Result {
        public String status;
        public ResultData data;

        @Override
        public String toString() {
            return  "FellerSmartbtPrgmWebService.Result: " +
                    "local=" + status +
                    ", data=" + data;
        }
    }

    public Result result;

    public boolean on;
    public int  ntm;

    public FellerSmartbtPrgmWebService(String host, String name) {
        super(host, name);
    }

    @Override
    protected String urlString() {
        return host + ":7005/rest/feller/smartbt/prgm";
    }

    @Override
    protected String body() {
        String string;

        // ntm is included only when it is positive. on=true with ntm=5 gives { "on": true, "ntm":
        // 5 }, while an ntm of 0 or less gives { "on": true }.
        if (ntm > 0) {
            string = "{ \"on\": " + on + ", \"ntm\": " + ntm + " }";
        } else {
            string = "{ \"on\": " + on + " }";
        }
        return string;
    }

    @Override
    protected boolean parse(String response) {
        // Parse errors are logged. Success means result is non-null, so on a reused instance the
        // value can come from an earlier call.
        try {
            result = new Gson().fromJson(response, Result.class);
        } catch (Exception e) {
            Log.e(CommonApplication.LOG_TAG, "FellerSmartbtPrgmWebService: parsing JSON caused " + e.getMessage());
        }
        return result != null;
    }
}
