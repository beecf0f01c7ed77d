/*
 * Handles the feller timers REST resource on port 7005. variant selects the path and HTTP method,
 * and timerId fills the id-based paths. The body is either a serialized RequestTimer or, when no
 * request is set, a bare value flag taken from on. Only postTimers and getTimersValues replies are
 * parsed, into status and result respectively. The nested classes mirror the timer JSON: a timer
 * holds a configuration with a trigger and jobs, and each job's parameters hold the datapoint
 * values shared with the scenes service.
 */
package ch.feller.common.communication.knx.webServices.v2;

import android.util.Log;

import ch.feller.common.CommonApplication;
import ch.feller.common.communication.WebService;
import ch.feller.common.communication.discovery.json.dynamic.KnxJsonDynamicDataResponseItemValue;
import ch.feller.common.communication.discovery.json.dynamic.KnxJsonDynamicDataResponseItemValueDeserializer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.List;

public class FellerTimersWebService extends WebService {

    public enum Variant {
        getTimers,
        getTimersValues,
        getTimersId,

        postTimers,
        putTimersId,
        deleteTimersId,
        deleteTimers
    }

    // Responses
    public static class ResultData {
        public int command;
        public String value;

        @Override
        public String toString() {
            return  "\n                FellerTimersWebService.ResultParameter.: " +
                    "command=" + command +
                    ", value=" + value;
        }
    }

    public static class ResultParameter {
        public List<FellerScenesWebService.DatapointValue> values;

        @Override
        public String toString() {
            return  "\n            FellerTimersWebService.ResultParameter: " +
                    "values=" + values;
        }
    }

    public static class ResultJob {
        public String url;
        public String call;
        public ResultParameter parameters;

        @Override
        public String toString() {
            return  "\n        FellerTimersWebService.ResultJob: " +
                    "url=" + url +
                    ", call=" + call +
                    ", parameters=" + parameters;
        }
    }

    public static class ResultTrigger {
        public String every;
        public String at;

        @Override
        public String toString() {
            return  "\n        FellerTimersWebService.ResultTrigger: " +
                    "every=" + every +
                    ", at=" + at;
        }
    }

    public static class ResultConfiguration {
        public String description;
        public ResultTrigger trigger;
        public List<ResultJob> jobs;

        @Override
        public String toString() {
            return  "\n    FellerTimersWebService.ResultTimer: " +
                    "description=" + description +
                    ", trigger=" + trigger +
                    ", jobs=" + jobs;
        }
    }

    /**
     * A timer as the gateway returns it. value is a boolean under the same key the on-only request
     * body writes, and configuration holds the description, trigger and jobs.
     */
    public static class ResultTimer {
        public String id;
        public boolean value;
        public String event;
        public String key;
        public ResultConfiguration configuration;

        @Override
        public String toString() {
            return  "\nFellerTimersWebService.ResultTimer: " +
                    "id=" + id +
                    ", value=" + value +
                    ", configuration=" + configuration;
        }
    }

    /**
     * Body for postTimers and putTimersId. It has no id or value field, so the timer id travels
     * only in the path.
     */
    public static class RequestTimer {
        public String event;
        public String key;
        public ResultConfiguration configuration;

        @Override
        public String toString() {
            return  "\nFellerTimersWebService.RequestTimer: " +
                    "configuration=" + configuration;
        }
    }

    /**
     * Envelope for the postTimers reply: status text, message, and the timer in data.
     */
    public static class StatusResult {
        public String status;
        public String message;
        public ResultTimer data;

        @Override
        public String toString() {
            return  "FellerTimersWebService.StatusResult: " +
                    "status=" + status +
                    ", message=" + message +
                    ", data=" + data;
        }
    }

    public static class Result {
        public List<ResultTimer> timers_values;

        @Override
        public String toString() {
            return  "FellerTimersWebService.Result: " +
                    "timers=" + timers_values;
        }
    }

    /**
     * status is filled only for postTimers and result only for getTimersValues; neither is cleared
     * between calls.
     */
    public StatusResult status;
    public Result result;

    public RequestTimer request;

    // URL parameters
    public Variant variant;
    /**
     * Placed in the path as is, so deleteTimersId with timerId "3" gives timers/3, and a null id
     * gives timers/null.
     */
    public String timerId;

    /**
     * Used only when request is null, producing the body { "value": true } or { "value": false }.
     */
    public boolean on;

    /**
     * Shared by body and parse, with a custom adapter registered for
     * KnxJsonDynamicDataResponseItemValue, the type of the datapoint values inside job parameters.
     */
    Gson customGson = new GsonBuilder()
            .registerTypeAdapter(KnxJsonDynamicDataResponseItemValue.class, new KnxJsonDynamicDataResponseItemValueDeserializer())
            .create();

    public FellerTimersWebService(String host, String name) {
        super(host, name);
    }

    @Override
    protected String urlString() {
        String typeStr = "";
        // This switch sets the inherited HTTP method as well as the path, so it must run before
        // the method is read. variant must not be null, or the switch throws NullPointerException.
        switch (variant) {
            case getTimers:
                typeStr = "timers";
                method = "GET";
                break;
            case getTimersValues:
                typeStr = "timers/values";
                method = "GET";
                break;
            case getTimersId:
                typeStr = "timers/" + timerId;
                method = "GET";
                break;

            case postTimers:
                typeStr = "timers";
                method = "POST";
                break;
            case putTimersId:
                typeStr = "timers/" + timerId;
                method = "PUT";
                break;
            case deleteTimersId:
                typeStr = "timers/" + timerId;
                method = "DELETE";
                break;
            case deleteTimers:
                typeStr = "timers";
                method = "DELETE";
                break;
        }
        return host + ":7005/rest/feller/" + typeStr;
    }

    @Override
    protected String body() {
        String bodyStr = null;
        // Only postTimers and putTimersId carry a body. A set request takes precedence over the on
        // flag, so leave request null to send only the value.
        switch (variant) {
            case postTimers:
            case putTimersId:
                if (request != null) {
                    bodyStr = customGson.toJson(request);
                }
                else {
                    bodyStr = "{ \"value\": " + on + " }";
                }
                break;
        }

        return bodyStr;
    }

    @Override
    protected boolean parse(String response) {
        try {
            // Other variants parse nothing, so the return below reflects only fields left by an
            // earlier call and is false on a fresh instance.
            if (variant == Variant.postTimers) {
                status = customGson.fromJson(response, StatusResult.class);
            }
            else if (variant == Variant.getTimersValues) {
                result = customGson.fromJson(response, Result.class);
            }
        } catch (Exception e) {
            Log.e(CommonApplication.LOG_TAG, "FellerTimersWebService: parsing JSON caused " + e.getMessage());
        }
        return result != null || status != null;
    }
}
