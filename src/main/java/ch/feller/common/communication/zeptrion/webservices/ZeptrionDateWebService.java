/*
 * Reads the device date from "zrap/date" without a request body. It copies the XML fields under
 * the "date" element into a Result made of three raw string fields, which are not converted
 * further. Parse errors are logged, and parse returns false.
 */
package ch.feller.common.communication.zeptrion.webservices;

import android.util.Log;

import ch.feller.common.CommonApplication;
import ch.feller.common.communication.WebService;
import ch.feller.common.utils.data.XmlUtils;

public class ZeptrionDateWebService extends WebService {

    public static class Result
    {
        public String rfc1123;
        public String tz;
        public String dst;

        @Override
        public String toString()
        {
            return  "ZeptrionNetInfoResult: " +
                    "rfc1123=" + rfc1123 +
                    ", tz=" + tz +
                    ", dst=" + dst ;
        }
    }

    public Result result;


    public ZeptrionDateWebService(String host, String key)
    {
        super(host, key);
    }

    @Override
    protected String urlString()
    {
        return host + "/zrap/date";
    }

    @Override
    protected boolean parse(String data)
    {
        try
        {
            // Result is replaced before the fill, so even a failed parse leaves a new, non-null
            // object here.
            result = new Result();
            XmlUtils.fillObjectFromXMLString(result, data, "date");
            return true;
        }
        catch (Exception e)
        {
            Log.e(CommonApplication.LOG_TAG, "XML Error while parsing zrap/date: " + e.toString());
        }

        return false;
    }

    @Override
    protected String body()
    {
        // Always null, unlike the channel services, whose body is set by the caller.
        return null;
    }

    @Override
    protected int getMaxRetries() {
        return 1;
    }
}
