/*
 * Reads identification data from a device's "zrap/id" resource and copies the reply's "id" element
 * into a Result of seven string fields. No request body is sent. Parse reports success as a
 * boolean and logs XML errors, so result is only meaningful after parse has returned true.
 */
package ch.feller.common.communication.zeptrion.webservices;

import android.util.Log;

import ch.feller.common.CommonApplication;
import ch.feller.common.communication.WebService;
import ch.feller.common.utils.data.XmlUtils;

public class ZeptrionIdWebService extends WebService {

    public static class Result
    {
        public String hw;
        public String sn;
        public String sys;
        public String type;
        public String oen;
        public String sw;
        public String boot;

        @Override
        public String toString()
        {
            return  "ZeptrionNetInfoResult: " +
                    "hw=" + hw +
                    ", sn=" + sn +
                    ", sys=" + sys +
                    ", type=" + type +
                    ", oen=" + oen +
                    ", sw=" + sw +
                    ", boot=" + boot ;
        }
    }

    public Result result;


    public ZeptrionIdWebService(String host, String key)
    {
        super(host, key);
    }

    @Override
    protected String urlString()
    {
        return host + "/zrap/id";
    }

    @Override
    protected boolean parse(String data)
    {
        try
        {
            // Assigned before the fill, so on failure result is a new object, not the earlier
            // reply.
            result = new Result();
            XmlUtils.fillObjectFromXMLString(result, data, "id");
            return true;
        }
        catch (Exception e)
        {
            Log.e(CommonApplication.LOG_TAG, "XML Error while parsing zrap/id: " + e.toString());
        }

        return false;
    }

    @Override
    protected String body()
    {
        // Always null, so this request supplies no body.
        return null;
    }

    @Override
    protected int getMaxRetries() {
        // Returns 1, the same value as the other read-only zrap services here except rssi, which
        // keeps the inherited count.
        return 1;
    }
}
