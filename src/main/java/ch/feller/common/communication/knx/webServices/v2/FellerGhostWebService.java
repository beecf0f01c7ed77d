/*
 * Reads or sets the recording flag at the feller ghost endpoint on port 7005, using GET or PUT
 * according to variant. The reply is parsed into Result.recording.
 */
package ch.feller.common.communication.knx.webServices.v2;

import android.util.Log;

import ch.feller.common.CommonApplication;
import ch.feller.common.communication.WebService;

import com.google.gson.Gson;

public class FellerGhostWebService extends WebService {

    public enum Variant {
        getGhost,
        putGhost
    }

    public static class Result {
        public Boolean recording;

        @Override
        public String toString() {
            return  "FellerGhostWebService.Result: " +
                    "recording=" + recording;
        }
    }

    public Result result;

    public Variant variant;
    public Boolean recording;

    public FellerGhostWebService(String host, String name) {
        super(host, name);
    }

    @Override
    protected String urlString() {
        String typeStr = "";
        // variant must be set before this runs, because a switch on null throws
        // NullPointerException. This method also sets the inherited HTTP method, so it has to be
        // called before anything relies on that field.
        switch (variant) {
            case getGhost:
                typeStr = "ghost";
                method = "GET";
                break;

            case putGhost:
                typeStr = "ghost";
                method = "PUT";
                break;
        }
        return host + ":7005/rest/feller/" + typeStr;
    }

    @Override
    protected String body() {
        String result = null;
        if (variant == Variant.putGhost) {
            // Only putGhost sends a body. With recording true it is {"recording": true}, and a
            // null recording is written as null.
            result = "{\"recording\": " + recording + "}";
        }
        return result;
    }

    @Override
    protected boolean parse(String response) {
        try {
            result = new Gson().fromJson(response, Result.class);
        } catch (Exception e) {
            Log.e(CommonApplication.LOG_TAG, "FellerGhostWebService: parsing JSON caused " + e.getMessage());
        }
        return result != null;
    }
}
