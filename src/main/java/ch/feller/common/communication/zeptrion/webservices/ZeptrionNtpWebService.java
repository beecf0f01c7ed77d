/*
 * Reads time-server settings from "zrap/ntp". Parse fills a Result with a url string and an int
 * per from the "ntp" element, and on any exception it logs and returns false.
 */
package ch.feller.common.communication.zeptrion.webservices;

import android.util.Log;

import ch.feller.common.CommonApplication;
import ch.feller.common.communication.WebService;
import ch.feller.common.utils.data.XmlUtils;

public class ZeptrionNtpWebService extends WebService {

    public static class Result
    {
        public String url;
        /**
         * Declared int, so it is 0 when the reply does not set it.
         */
        public int per;

        @Override
        public String toString()
        {
            return  "NTP result: url=" + url + ", per=" + per;
        }
    }

    public Result result;


    public ZeptrionNtpWebService(String host, String key)
    {
        super(host, key);
    }

    @Override
    protected String urlString()
    {
        return host + "/zrap/ntp";
    }

    @Override
    protected boolean parse(String data)
    {
        try
        {
            // Created before the fill, so a failed parse still leaves a non-null result.
            result = new Result();
            XmlUtils.fillObjectFromXMLString(result, data, "ntp");
            return true;
        }
        catch (Exception e)
        {
            Log.e(CommonApplication.LOG_TAG, "XML Error while parsing zrap/ntp: " + e.toString());
        }

        return false;
    }

    @Override
    protected String body()
    {
        // No body is sent for this read.
        return null;
    }

    @Override
    protected int getMaxRetries() {
        return 1;
    }
}
