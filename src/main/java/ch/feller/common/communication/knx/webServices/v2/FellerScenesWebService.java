/*
 * Covers the feller scenes REST resource on port 7005. variant picks the path and HTTP method,
 * sceneId fills the id-based paths, and request supplies the JSON body for create and update.
 * parse stores either the list of scene values in result or a single status reply in status. Both
 * directions go through customGson, which has an adapter registered for
 * KnxJsonDynamicDataResponseItemValue. Callers set variant, plus sceneId or request where needed,
 * before the request is built.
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

public class FellerScenesWebService extends WebService {

    public enum Variant {
        getScenes,
        getScenesValues,
        getScenesId,
        getScenesIdRun,
        postScenes,
        putScenesId,
        deleteScenesId,
        deleteScenes
    }

    // Responses

    public static class DatapointValue {
        /**
         * Pairs a datapoint id with its value, which is read through customGson's registered
         * adapter.
         */
        public int id;
        public KnxJsonDynamicDataResponseItemValue value;

        @Override
        public String toString() {
            return  "\n                FellerTimersWebService.DatapointValue: " +
                    "id=" + id +
                    ", value=" + value;
        }
    }

    public static class ResultBody {
        public int command;
        public String value;
        public List<DatapointValue> datapoints_values;

        @Override
        public String toString() {
            return  "\n                FellerTimersWebService.ResultBody: " +
                    "command=" + command +
                    ", value=" + value +
                    ", datapoints_values=" + datapoints_values;
        }
    }

    /**
     * One step of a scene, filled from the JSON keys of the same names; bdy holds the command, the
     * value and the datapoint values.
     */
    public static class ResultScene {
        public String pth;
        public String req;
        public ResultBody bdy;


        @Override
        public String toString() {
            return  "\n        FellerScenesWebService.ResultScene: " +
                    "pth=" + pth +
                    ", req=" + req +
                    ", bdy=" + bdy;
        }
    }

    public static class SceneValue {
        public String id;
        public List<ResultScene> scene;
        public String description;
        public String icon;
        public String key;

        @Override
        public String toString() {
            return  "\nFellerScenesWebService.ResultTimer: " +
                    "id=" + id +
                    ", scene=" + scene +
                    ", description=" + description +
                    ", icon=" + icon;
        }
    }

    /**
     * Envelope of single-scene replies: status and message text, with the scene in data.
     */
    public static class StatusResult {
        public String status;
        public String message;
        public SceneValue data;

        @Override
        public String toString() {
            return  "FellerTimersWebService.StatusResult: " +
                    "status=" + status +
                    ", message=" + message +
                    ", data=" + data;
        }
    }

    public static class Result {
        public List<SceneValue> scenes_values;

        @Override
        public String toString() {
            return  "FellerTimersWebService.Result: " +
                    "scenes=" + scenes_values;
        }
    }

    /**
     * status is filled for every variant except getScenesValues, and result only for
     * getScenesValues; whichever field is not assigned keeps its previous value.
     */
    public StatusResult status;
    public Result result;

    // Requests
    public SceneValue request;

    // URL parameters
    public Variant variant;
    /**
     * Inserted into the path as is, so getScenesIdRun with sceneId "7" gives the path
     * scenes/7/run, and a null id becomes the text "null".
     */
    public String sceneId;

    /**
     * Shared by body and parse, with a custom adapter registered for
     * KnxJsonDynamicDataResponseItemValue.
     */
    Gson customGson = new GsonBuilder()
            .registerTypeAdapter(KnxJsonDynamicDataResponseItemValue.class, new KnxJsonDynamicDataResponseItemValueDeserializer())
            .create();

    public FellerScenesWebService(String host, String name) {
        super(host,name);
    }

    @Override
    protected String urlString() {
        String typeStr = "";
        // Also sets the inherited HTTP method, so this must run before the method field is used. A
        // null variant throws NullPointerException here.
        switch (variant) {
            case getScenes:
                typeStr = "scenes";
                method = "GET";
                break;
            case getScenesValues:
                typeStr = "scenes/values";
                method = "GET";
                break;
            case getScenesId:
                typeStr = "scenes/" + sceneId;
                method = "GET";
                break;
            case getScenesIdRun:
                typeStr = "scenes/" + sceneId + "/run";
                method = "GET";
                break;

            case postScenes:
                typeStr = "scenes";
                method = "POST";
                break;
            case putScenesId:
                typeStr = "scenes/" + sceneId;
                method = "PUT";
                break;
            case deleteScenesId:
                typeStr = "scenes/" + sceneId;
                method = "DELETE";
                break;
            case deleteScenes:
                typeStr = "scenes";
                method = "DELETE";
                break;
        }
        return host + ":7005/rest/feller/" + typeStr;
    }

    @Override
    protected String body() {
        String bodyStr = null;
        // Only postScenes and putScenesId send a body, and only when request is set; every other
        // variant, or a missing request, sends none.
        switch (variant) {
            case postScenes:
            case putScenesId:
                if (request != null) {
                    bodyStr = customGson.toJson(request);
                }
                break;
        }

        return bodyStr;
    }

    @Override
    protected boolean parse(String response) {
        boolean result = false;
        try {
            if (variant == Variant.getScenesValues) {
                // The assignment inside the comparison stores the parsed value and tests it in one
                // step. Gson maps null or empty input to null, which yields false.
                result = (this.result = customGson.fromJson(response, Result.class)) != null;
            } else {
                result = (status = customGson.fromJson(response, StatusResult.class)) != null;
            }
        } catch (Exception e) {
            Log.e(CommonApplication.LOG_TAG, "FellerScenesWebService: parsing JSON caused " + e.getMessage());
        }
        return result;
    }
}
