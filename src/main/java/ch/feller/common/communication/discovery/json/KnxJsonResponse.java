/*
 * Gson model of a reply whose "Data" field holds raw bytes.
 */
package ch.feller.common.communication.discovery.json;

import com.google.gson.annotations.SerializedName;

public class KnxJsonResponse {

    @SerializedName("Data")
    private byte[] data;

    public byte[] getData() {
        return data;
    }
}
