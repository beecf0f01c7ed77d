/*
 * Fetches channel descriptions from a device's "zrap/chdes" resource, either for one channel or
 * for all of them, and turns the XML reply into ZeptrionChannelDescriptions. Callers set channel
 * and body before the request. The WebService base uses the urlString and body overrides, and
 * parse stores the parsed reply in the public result field.
 */
package ch.feller.common.communication.zeptrion.webservices;

import android.util.Log;

import ch.feller.common.CommonApplication;
import ch.feller.common.communication.WebService;
import ch.feller.common.utils.data.XmlUtils;

public class ZeptrionChannelDescriptionWebService extends WebService {

    public ZeptrionChannelDescriptions result;

    /**
     * Selects the resource. Any value of 0 or above appends "/ch" plus the number, so 2 gives host
     * + "/zrap/chdes/ch2". The default -1 leaves the suffix off.
     */
    public int channel = -1;
    /**
     * Returned unchanged by body(), and null unless a caller sets it.
     */
    public String body = null;


    public ZeptrionChannelDescriptionWebService(String host, String key)
    {
        super(host, key);
    }

    @Override
    protected String urlString()
    {
        return (channel >= 0) ? host + "/zrap/chdes/ch" + channel : host + "/zrap/chdes";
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
            // A new object replaces result before the fill, so after a failed parse result is a
            // fresh object, not the earlier reply.
            result = new ZeptrionChannelDescriptions();
            // Fills the public fields from the XML under the "chdes" element. Any exception is
            // logged below, and parse then returns false.
            XmlUtils.fillObjectFromXMLString(result, data, "chdes");
            return true;
        }
        catch (Exception e)
        {
            Log.e(CommonApplication.LOG_TAG, "XML Error while parsing zrap/chdes: " + e.toString());
        }

        return false;
    }

    @Override
    protected int getMaxRetries() {
        return 1;
    }


    public static class ZeptrionChannelDescription
    {
        public String name;
        public String group;
        public String icon;
        public String type;
        public String cat;

        @Override
        public String toString()
        {
            return  "ZeptrionChannelDescription: " +
                    "name="   + name +
                    ", group=" + group +
                    ", icon="  + icon +
                    ", type="  + type +
                    ", cat="   + cat;
        }
    }


    public static class ZeptrionChannelDescriptions
    {
        public ZeptrionChannelDescription ch1;
        public ZeptrionChannelDescription ch2;
        public ZeptrionChannelDescription ch3;
        public ZeptrionChannelDescription ch4;

        @Override
        public String toString()
        {
            return  "ZeptrionChannelDescriptions:\n" +
                    "  ch1:" + ch1 +
                    "\n  ch2:" + ch2 +
                    "\n  ch3:" + ch3 +
                    "\n  ch4:" + ch4;
        }

        public ZeptrionChannelDescription[] channels()
        {
            // Order is ch1 to ch4. A field that was never set stays null here.
            return new ZeptrionChannelDescription[] { ch1, ch2, ch3, ch4 };
        }

        protected int getMaxRetries() {
            return 1;
        }
    }
}
