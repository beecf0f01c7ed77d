/*
 * Switches the Sonos control state on a host through the /zapi/sonos/ctrl endpoint: a PUT or POST
 * sends the current value of the on field as JSON, and a GET reads the host's state into result.
 */
package ch.feller.common.communication.sonos;

import android.util.Log;

import ch.feller.common.CommonApplication;
import ch.feller.common.communication.WebService;

import com.google.gson.Gson;

public class SonosControlWebService extends WebService {

    public static class Result {
        public boolean on;

        @Override
        public String toString() {
            return "SonosNetWebService result: on=" + on;
        }
    }

    public SonosControlWebService(String host, String key) {
        super(host, key);
    }

    /**
     * Filled only after a GET whose JSON Gson could turn into a Result.
     */
    public Result result;
    /**
     * Value written by a PUT or POST; a GET ignores it.
     */
    public boolean on;

    @Override
    protected String urlString() {
        return host + "/zapi/sonos/ctrl";
    }

    @Override
    protected String body() {
        // Other methods send no body. For example, on set to true gives the body {"on":true}.
        if (method!=null && (method.equals("PUT") || method.equals("POST"))) {
            return "{\"on\":" + on + "}";
        } else {
            return null;
        }
    }

    @Override
    protected boolean parse(String response) {

        boolean res = true;
        if (method!=null) {
            if (method.equals("GET")) {
                try {
                    result = new Gson().fromJson(response, Result.class);
                } catch (Exception e) {
                    Log.e(CommonApplication.LOG_TAG, "SonosControlWebService: parsing JSON caused " + e.getMessage());
                }
                // result stays null when Gson throws, or when it returns null for an empty
                // response, so parse reports failure.
                if (result == null) {
                    res = false;
                }
            }
        }

        // Other methods always succeed and never read the response.
        return res;
    }

    @Override
    protected int getMaxRetries() {
        return 1;
    }
}
