/*
 * Gson model for a reply that carries one SessionId integer. An absent key leaves it at 0.
 */
package ch.feller.common.communication.indication;

import com.google.gson.annotations.SerializedName;

public class StartIndicationSessionResponseData {
    @SerializedName("SessionId")
    int sessionId;

    public int getSessionId() {
        return sessionId;
    }

    public void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }
}
