/*
 * Fetches a device's description from the LOCATION URL found during discovery, so host is the full
 * URL. It then pulls friendlyName, UDN and roomName out by plain text search rather than XML
 * parsing.
 */
package ch.feller.common.communication.sonos;

import android.util.Log;

import ch.feller.common.CommonApplication;
import ch.feller.common.communication.WebService;

public class SonosWebService extends WebService {

    public static class Result {
        public String friendlyName;
        public String serialNumber;
        public String roomName;

        @Override
        public String toString() {
            return "Sonos result: friendlyName=" + friendlyName;
        }
    }

    public SonosWebService(String host, String key) {
        super(host, key);
    }

    public Result result;

    @Override
    protected String urlString() {
        return host;
    }

    @Override
    protected boolean parse(String response) {

        boolean res = false;

        try {
            // A new Result is made on every call, so it may hold some fields even when parse
            // returns false.
            result = new Result();
            // 14 is the length of "<friendlyName>", so idx points at the value. For example,
            // "<friendlyName>Kitchen</friendlyName>" at position 0 gives idx 14 and idx2 21, which
            // yields "Kitchen".
            int idx = response.indexOf("<friendlyName>")+14;
            int idx2 = response.indexOf("</friendlyName>", idx);
            if (idx>0 && idx2>idx) {
                result.friendlyName = response.substring(idx, idx2);
            }
            // 5 is the length of "<UDN>". The UDN text is stored as the serial number unchanged.
            idx = response.indexOf("<UDN>")+5;
            idx2 = response.indexOf("</UDN>", idx);
            if (idx>0 && idx2>idx) {
                result.serialNumber = response.substring(idx, idx2);
            }
            // 10 is the length of "<roomName>".
            idx = response.indexOf("<roomName>")+10;
            idx2 = response.indexOf("</roomName>", idx);
            if (idx>0 && idx2>idx) {
                result.roomName = response.substring(idx, idx2);
            }
            // Success needs all three values; SonosManager copies them only then.
            if (result.friendlyName != null && result.serialNumber != null && result.roomName != null) {
                res = true;
            }

        } catch (Exception e) {
            // For example, a null response throws here, and parse returns false.
            Log.e(CommonApplication.LOG_TAG, "Error while parsing Sonos webservice: " + e.toString());
        }

        return res;
    }

    @Override
    protected String body() {
        // No body, as for a plain fetch of the description.
        return null;
    }
}
