/*
 * Gson model of the stop-session reply, carrying only the "Result" flag, false when missing.
 */
package ch.feller.common.communication.indication;

import com.google.gson.annotations.SerializedName;

public class StopIndicationSessionResponse {

    @SerializedName("Result")
    private boolean result;

    public boolean isResult() {
        return result;
    }
}
