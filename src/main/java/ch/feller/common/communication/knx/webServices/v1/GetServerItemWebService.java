/*
 * Requests a fixed range of server items from the gateway's BAOS endpoint. The JSON reply is
 * deserialized with Gson into the KnxJsonServerDetailsResponse held in result.
 */
package ch.feller.common.communication.knx.webServices.v1;

import android.util.Log;

import ch.feller.common.CommonApplication;
import ch.feller.common.communication.WebService;
import ch.feller.common.communication.discovery.json.KnxJsonServerDetailsResponse;

import com.google.gson.Gson;

public class GetServerItemWebService extends WebService {

    public static class Result {
        public String token;

        @Override
        public String toString() {
            return  "GetServerItemWebService.Result: " +
                    "token=" + token;
        }
    }

    public KnxJsonServerDetailsResponse result;

    public GetServerItemWebService(String host, String name) {
        super(host, name);
    }

    @Override
    protected String urlString() {
        if (host.startsWith("http://")) {
            return host + "/baos/GetServerItem?ItemStart=1&ItemCount=18";
        } else {
            return "http://" + host + "/baos/GetServerItem?ItemStart=1&ItemCount=18";
        }
    }

    @Override
    protected String body() {
        return null;
    }

    /**
     * Null or empty input returns false without parsing. A Gson failure is logged under the
     * application tag and also returns false, which leaves result as any earlier call set it.
     */
    @Override
    protected boolean parse(String response) {
        if (response != null && response.length() > 0) {
            try {
                result = new Gson().fromJson(response, KnxJsonServerDetailsResponse.class);
            } catch (Exception e) {
                Log.e(CommonApplication.LOG_TAG, "GetServerItemWebService: parsing JSON caused " + e.getMessage());
                return false;
            }
            return true;
        }
        return false;
    }
}
