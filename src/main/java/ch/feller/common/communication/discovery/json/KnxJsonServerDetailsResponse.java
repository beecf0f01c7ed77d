/*
 * Gson model of a server details reply; "Data" maps to KnxJsonServerDetailsResponseData, null if
 * absent.
 */
package ch.feller.common.communication.discovery.json;

import com.google.gson.annotations.SerializedName;

public class KnxJsonServerDetailsResponse {

    @SerializedName("Data")
    private KnxJsonServerDetailsResponseData data;

    public KnxJsonServerDetailsResponseData getData() {
        return data;
    }
}
