/*
 * Reads or sets the Sonos network settings on a host through /zapi/sonos/net. A GET turns the JSON
 * reply into a Result holding an ip and a upnp flag, while a PUT or POST sends sonosIp.
 */
package ch.feller.common.communication.sonos;

import android.util.Log;

import ch.feller.common.CommonApplication;
import ch.feller.common.communication.WebService;

import com.google.gson.Gson;

public class SonosNetWebService extends WebService {

    public static class Result {
        public String ip;
        public boolean upnp;

        @Override
        public String toString() {
            return "SonosNetWebService result: ip=" + ip + ", upnp=" + upnp;
        }
    }

    public SonosNetWebService(String host, String key) {
        super(host, key);
    }

    public Result result;
    /**
     * Used only in the PUT or POST body; null is sent as an empty string.
     */
    public String sonosIp;

    @Override
    protected String urlString() {
        return host + "/zapi/sonos/net";
    }

    @Override
    protected String body() {
        if (method!=null && (method.equals("PUT") || method.equals("POST"))) {
            // upnp is always sent as false. If sonosIp is null, the body is {"ip":"",
            // "upnp":false}.
            return "{\"ip\":\"" + (sonosIp!=null ? sonosIp : "") + "\", \"upnp\":false}";
        } else {
            return null;
        }
    }

    @Override
    protected boolean parse(String response) {

        boolean res = true;
        if (method!=null) {
            if (method.equals("GET")) {
                try {
                    result = new Gson().fromJson(response, Result.class);
                } catch (Exception e) {
                    Log.e(CommonApplication.LOG_TAG, "SonosNetWebService: parsing JSON caused " + e.getMessage());
                }
                // A Gson exception or an empty response leaves result null, so the call fails.
                if (result == null) {
                    res = false;
                }
            }
        }

        // Non-GET methods succeed without reading the response.
        return res;
    }

    @Override
    protected int getMaxRetries() {
        return 1;
    }
}
