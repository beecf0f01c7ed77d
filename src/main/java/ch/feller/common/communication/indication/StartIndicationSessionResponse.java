/*
 * Gson model of the reply to starting an indication session; "Data" maps to
 * StartIndicationSessionResponseData, null if absent.
 */
package ch.feller.common.communication.indication;

import com.google.gson.annotations.SerializedName;

public class StartIndicationSessionResponse {

    @SerializedName("Data")
    private StartIndicationSessionResponseData data;

    public StartIndicationSessionResponseData getData() {
        return data;
    }
}
