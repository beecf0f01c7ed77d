/*
 * Reads device information from the host's /rest/device endpoint and maps the JSON onto Result,
 * whose nested device carries build_version and name.
 */
package ch.feller.common.communication.knx.webServices.v2;

import android.util.Log;

import ch.feller.common.CommonApplication;
import ch.feller.common.communication.WebService;

import com.google.gson.Gson;

public class DeviceWebService extends WebService {

    public static class Result {
        public ResultDevice device;

        @Override
        public String toString() {
            return  "DeviceWebService.Result: " +
                    "device=" + device;
        }
    }

    public static class ResultDevice {
        public String build_version;
        public String name;

        @Override
        public String toString() {
            return  "DeviceWebService.ResultDevice: " +
                    "build_version=" + build_version +
                    ", name=" + name;
        }
    }

    public Result result;

    public DeviceWebService(String host, String name) {
        super(host, name);
    }

    @Override
    protected String urlString() {
        return host + "/rest/device";
    }

    @Override
    protected String body() {
        return null;
    }

    @Override
    protected boolean parse(String response) {
        // Gson exceptions are logged and swallowed, and success is judged only by result being
        // non-null. Null or empty input, which Gson maps to null, returns false on a fresh
        // instance, and a failed parse keeps any result from an earlier call.
        try {
            result = new Gson().fromJson(response, Result.class);
        } catch (Exception e) {
            Log.e(CommonApplication.LOG_TAG, "DeviceWebService: parsing JSON caused " + e.getMessage());
        }
        return result != null;
    }
}
