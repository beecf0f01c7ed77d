/*
 * Reads channel states from a device's "zrap/chscan" resource, for one channel or for all four,
 * and maps the XML reply onto ZeptrionChannelScans. Callers set channel and body, the base class
 * builds the request from urlString and body, and parse stores the reply in result. The notify
 * service extends this class and replaces only the URL, the parse root element and the retry
 * count.
 */
package ch.feller.common.communication.zeptrion.webservices;

import android.util.Log;

import ch.feller.common.CommonApplication;
import ch.feller.common.communication.WebService;
import ch.feller.common.utils.data.XmlUtils;

public class ZeptrionChannelScanWebService extends WebService {

    public static class ZeptrionChannel
    {
        public String state;
        public String val;

        @Override
        public String toString()
        {
            // Only val is printed; state is left out.
            return  "ZeptrionChannelScan: " +
                    "val=" + val;
        }
    }


    public static class ZeptrionChannelScans
    {
        public ZeptrionChannel ch1;
        public ZeptrionChannel ch2;
        public ZeptrionChannel ch3;
        public ZeptrionChannel ch4;

        @Override
        public String toString()
        {
            return  "ZeptrionChannels:\n" +
                    "  ch1:" + ch1 +
                    "\n  ch2:" + ch2 +
                    "\n  ch3:" + ch3 +
                    "\n  ch4:" + ch4;
        }

        public ZeptrionChannel[] channels()
        {
            return new ZeptrionChannel[] { ch1, ch2, ch3, ch4 };
        }
    }

    public ZeptrionChannelScans result;

    /**
     * Follows the same rule as urlString below: 3 requests ".../zrap/chscan/ch3", and -1 omits the
     * suffix.
     */
    public int channel = -1;
    public String body = null;


    public ZeptrionChannelScanWebService(String host, String key)
    {
        super(host, key);
    }

    @Override
    protected String urlString()
    {
        return (channel >= 0) ? host + "/zrap/chscan/ch" + channel : host + "/zrap/chscan";
    }

    @Override
    protected String body()
    {
        return body;
    }

    @Override
    protected boolean parse(String data)
    {
        try
        {
            // Replaced before the fill, so a failed parse leaves a new object here rather than the
            // previous reply.
            result = new ZeptrionChannelScans();
            XmlUtils.fillObjectFromXMLString(result, data, "chscan");
            return true;
        }
        catch (Exception e)
        {
            Log.e(CommonApplication.LOG_TAG, "XML Error while parsing zrap/chscan: " + e.toString());
        }

        return false;
    }

    @Override
    protected int getMaxRetries() {
        return 1;
    }
}
