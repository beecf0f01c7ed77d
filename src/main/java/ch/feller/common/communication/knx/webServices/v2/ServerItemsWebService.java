/*
 * Fetches all server item values from /rest/serveritems/values and deserializes them with Gson
 * into a list of entries, each with an id, a name, a value as text and a read_only flag.
 */
package ch.feller.common.communication.knx.webServices.v2;

import android.util.Log;

import ch.feller.common.CommonApplication;
import ch.feller.common.communication.WebService;

import com.google.gson.Gson;

import java.util.List;

public class ServerItemsWebService extends WebService {

    /**
     * One server item. value is kept as a string, so callers convert it as needed.
     */
    public static class ResultServerItem {
        public int id;
        public String name;
        public String value;
        public boolean read_only;

        @Override
        public String toString() {
            return  "\nServerItemsWebService.ResultServerItem: " +
                    "id=" + id +
                    ", name=" + name +
                    ", value=" + value +
                    ", read_only=" + read_only;
        }
    }

    public static class Result {
        public List<ResultServerItem> serveritems_values;

        @Override
        public String toString() {
            return  "ServerItemsWebService.Result: " +
                    "serveritems_values=" + serveritems_values;
        }
    }

    public Result result;

    public ServerItemsWebService(String host, String name) {
        super(host, name);
    }

    @Override
    protected String urlString() {
        return host + "/rest/serveritems/values";
    }

    @Override
    protected String body() {
        return null;
    }

    @Override
    protected boolean parse(String response) {
        // Errors are logged, not thrown. The method returns true only when result is non-null, and
        // a result from an earlier call survives a later failed parse.
        try {
            result = new Gson().fromJson(response, Result.class);
        } catch (Exception e) {
            Log.e(CommonApplication.LOG_TAG, "ServerItemsWebService: parsing JSON caused " + e.getMessage());
        }
        return result != null;
    }
}
