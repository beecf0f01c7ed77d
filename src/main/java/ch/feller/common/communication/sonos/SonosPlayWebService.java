package ch.feller.common.communication.sonos;

import ch.feller.common.communication.WebService;

public class SonosPlayWebService extends WebService {

    public static int PORT = 1400;
    public static String PATH = "/MediaRenderer/AVTransport/Control";

    public static String PLAY_HEADER = "SOAPACTION: urn:schemas-upnp-org:service:AVTransport:1#Play" + "\r\n";
    public static String PLAY_BODY = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:Play xmlns:u=\"urn:schemas-upnp-org:service:AVTransport:1\"><InstanceID>0</InstanceID><Speed>1</Speed></u:Play></s:Body></s:Envelope>";

    public SonosPlayWebService(String host, String key) {
        super(host, key);
    }

    @Override
    protected String urlString() {
        return host + ":" + PORT + PATH;
    }

    @Override
    protected String body() {
        return PLAY_BODY;
    }

    @Override
    protected Header[] headers() {
        Header h = new Header();
        h.name = "SOAPACTION";
        h.value = "urn:schemas-upnp-org:service:AVTransport:1#Play";
        return new Header[]{h};
    }

    @Override
    protected boolean parse(String response) {
        return true;
    }
}
