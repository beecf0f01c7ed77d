/*
 * Gson model holding the integer read from the JSON key "BusConnectionState"; it stays 0 when the
 * key is absent.
 */
package ch.feller.common.communication;

import com.google.gson.annotations.SerializedName;

public class BusConnectionStateData {

    @SerializedName("BusConnectionState")
    int busConnectionState;

    public int getBusConnectionState() {
        return busConnectionState;
    }

    public void setBusConnectionState(int busConnectionState) {
        this.busConnectionState = busConnectionState;
    }
}
