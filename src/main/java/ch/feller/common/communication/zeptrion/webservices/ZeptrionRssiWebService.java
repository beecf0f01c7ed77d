/*
 * Reads signal strength from "zrap/rssi" and fills a Result with a single int dbm taken from the
 * "rssi" element of the XML reply. Unlike the sibling services it does not override getMaxRetries,
 * so the base class's retry count applies.
 */
package ch.feller.common.communication.zeptrion.webservices;

import android.util.Log;

import ch.feller.common.CommonApplication;
import ch.feller.common.communication.WebService;
import ch.feller.common.utils.data.XmlUtils;

public class ZeptrionRssiWebService extends WebService {

    public static class Result
    {
        public int dbm;

        @Override
        public String toString()
        {
            return  "Rssi result: dbm=" + dbm;
        }
    }

    public Result result;


    public ZeptrionRssiWebService(String host, String key)
    {
        super(host, key);
    }

    @Override
    protected String urlString()
    {
        return host + "/zrap/rssi";
    }

    @Override
    protected boolean parse(String data)
    {
        try
        {
            // Replaced before the fill; on failure result is new, and dbm is 0 unless the fill set
            // it.
            result = new Result();
            XmlUtils.fillObjectFromXMLString(result, data, "rssi");
            return true;
        }
        catch (Exception e)
        {
            Log.e(CommonApplication.LOG_TAG, "XML Error while parsing zrap/rssi: " + e.toString());
        }

        return false;
    }

    @Override
    protected String body()
    {
        return null;
    }
}
