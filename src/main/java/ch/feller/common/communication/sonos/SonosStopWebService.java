/*
 * Sends a UPnP AVTransport Stop SOAP request to port 1400 of a host, which
 * SonosManager.sendCommand supplies as an IP. Any response counts as success.
 */
package ch.feller.common.communication.sonos;

import ch.feller.common.communication.WebService;

public class SonosStopWebService extends WebService {

    public static int PORT = 1400;
    public static String PATH = "/MediaRenderer/AVTransport/Control";

    public static String STOP_HEADER = "SOAPACTION: urn:schemas-upnp-org:service:AVTransport:1#Stop" + "\r\n";
    /**
     * InstanceID 0 addresses the player's transport instance.
     */
    public static String STOP_BODY = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:Stop xmlns:u=\"urn:schemas-upnp-org:service:AVTransport:1\"><InstanceID>0</InstanceID><Speed>1</Speed></u:Stop></s:Body></s:Envelope>";

    public SonosStopWebService(String host, String key) {
        super(host, key);
    }

    @Override
    protected String urlString() {
        // For example, the host given plus ":1400/MediaRenderer/AVTransport/Control".
        return host + ":" + PORT + PATH;
    }

    @Override
    protected String body() {
        return STOP_BODY;
    }

    @Override
    protected Header[] headers() {
        // The SOAP action header names the Stop operation, matching the body.
        Header h = new Header();
        h.name = "SOAPACTION";
        h.value = "urn:schemas-upnp-org:service:AVTransport:1#Stop";
        return new Header[]{h};
    }

    @Override
    protected boolean parse(String response) {
        return true;
    }
}
