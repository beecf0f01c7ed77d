/*
 * Gson model of a dynamic data reply: the "Result" flag, the item list under "Data" and the
 * "Error" text. Fields missing from the JSON stay false or null, so getData may return null.
 */
package ch.feller.common.communication.discovery.json.dynamic;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class KnxJsonDynamicDataResponse {

    @SerializedName("Result")
    private boolean result;

    @SerializedName("Data")
    private List<KnxJsonDynamicDataResponseItem> data;

    @SerializedName("Error")
    private String error;

    public boolean isResult() {
        return result;
    }

    public List<KnxJsonDynamicDataResponseItem> getData() {
        return data;
    }

    public String getError() {
        return error;
    }
}
