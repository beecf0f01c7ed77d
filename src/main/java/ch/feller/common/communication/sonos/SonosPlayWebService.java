/*
 * Sends the Play request by reusing the Stop service's header and body with the action name
 * swapped.
 */
package ch.feller.common.communication.sonos;

/**
 * The Play twin of SonosStopWebService.
 */
public class SonosPlayWebService extends SonosStopWebService {

    /**
     * Built once at class load from the Stop constants.
     */
    public static String PLAY_HEADER = STOP_HEADER.replace("#Stop", "#Play");
    public static String PLAY_BODY = STOP_BODY.replace("u:Stop", "u:Play");

    public SonosPlayWebService(String host, String key) {
        super(host, key);
    }

    @Override
    protected String body() {
        return PLAY_BODY;
    }

    @Override
    protected Header[] headers() {
        Header[] headers = super.headers();
        // Only the first header's action is renamed.
        headers[0].value = headers[0].value.replace("#Stop", "#Play");
        return headers;
    }
}
