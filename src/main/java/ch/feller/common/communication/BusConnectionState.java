/*
 * Gson model whose single field maps the JSON key "Data" to the nested connection-state object.
 */
package ch.feller.common.communication;

import com.google.gson.annotations.SerializedName;

public class BusConnectionState {

    @SerializedName("Data")
    private BusConnectionStateData data;

    public BusConnectionStateData getData() {
        return data;
    }

    public void setData(BusConnectionStateData data) {
        this.data = data;
    }
}
