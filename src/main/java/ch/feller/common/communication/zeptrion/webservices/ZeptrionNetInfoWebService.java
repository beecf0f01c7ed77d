/*
 * Queries the device's network settings at "zrap/net" and copies the "net" element of the XML
 * reply into a Result. The text fields keep their values as received. mode and enc are declared
 * int, so they read 0 until the fill sets them. Any exception in the fill is logged, and parse
 * returns false.
 */
package ch.feller.common.communication.zeptrion.webservices;

import android.util.Log;

import ch.feller.common.CommonApplication;
import ch.feller.common.communication.WebService;
import ch.feller.common.utils.data.XmlUtils;

public class ZeptrionNetInfoWebService extends WebService {

    public static class Result
    {
        public String ssid;
        public String mac;
        /**
         * Stays 0 if the reply never sets it; the same holds for enc below.
         */
        public int mode;
        public int enc;
        public String ip;
        public String mask;
        public String gw;
        public String bssid;

        @Override
        public String toString()
        {
            return  "ZeptrionNetInfoResult: " +
                    "ssid=" + ssid +
                    ", mac=" + mac +
                    ", mode=" + mode +
                    ", enc=" + enc +
                    ", ip=" + ip +
                    ", mask=" + mask +
                    ", gw=" + gw +
                    ", bssid=" + bssid ;
        }
    }

    public Result result;


    public ZeptrionNetInfoWebService(String host, String key)
    {
        super(host, key);
    }

    @Override
    protected String urlString()
    {
        return host + "/zrap/net";
    }

    @Override
    protected boolean parse(String data)
    {
        try
        {
            // Replaced before the fill, so after a failure result holds a fresh object rather than
            // the last good reply.
            result = new Result();
            XmlUtils.fillObjectFromXMLString(result, data, "net");
            return true;
        }
        catch (Exception e)
        {
            Log.e(CommonApplication.LOG_TAG, "XML Error while parsing zrap/net: " + e.toString());
        }

        return false;
    }

    @Override
    protected String body()
    {
        return null;
    }

    @Override
    protected int getMaxRetries() {
        return 1;
    }
}
