/*
 * Asks the device for "zrap/chnotify" and parses the reply into the same ZeptrionChannelScans type
 * as the parent scan service. It reuses the parent's result and body fields.
 */
package ch.feller.common.communication.zeptrion.webservices;

import android.util.Log;

import ch.feller.common.CommonApplication;
import ch.feller.common.utils.data.XmlUtils;

public class ZeptrionChannelNotifyWebService extends ZeptrionChannelScanWebService {

    public ZeptrionChannelNotifyWebService(String host, String key) {
        super(host, key);
    }

    @Override
    protected String urlString() {
        // The inherited channel field is ignored, so the path never gets a channel suffix.
        return this.host + "/zrap/chnotify";
    }

    @Override
    protected boolean parse(String data) {
        try {
            this.result = new ZeptrionChannelScanWebService.ZeptrionChannelScans();
            XmlUtils.fillObjectFromXMLString(this.result, data, "chnotify");
            return true;
        } catch (Exception e) {
            Log.e(CommonApplication.LOG_TAG, "XML Error while parsing zrap/chnotify: " + e.toString());
        }
        return false;
    }

    @Override
    protected int getMaxRetries() {
        // Returns 0, where the parent scan service returns 1.
        return 0;
    }
}
