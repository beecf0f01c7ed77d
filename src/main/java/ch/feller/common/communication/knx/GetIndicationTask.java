/*
 * Runnable that performs one blocking GET on the given URL, with a 33-second timeout, on whichever
 * thread runs it. It then posts the response text to the main thread. There the gateway is looked
 * up by id, and the callback receives the text and the gateway. The running flag is true while the
 * request is outstanding.
 */
package ch.feller.common.communication.knx;

import android.os.Handler;
import android.os.Looper;

import ch.feller.common.ApplicationDataService;
import ch.feller.common.communication.RestClient;
import ch.feller.common.communication.indication.callbacks.IndicationDataReceivedCallback;
import ch.feller.common.data.Gateway;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketException;

public class GetIndicationTask implements Runnable {
    private boolean running = false;
    private IndicationDataReceivedCallback dataReceivedCallback;
    private String connectionUrl;
    private long gatewayId;

    public GetIndicationTask(IndicationDataReceivedCallback cb, String url, long gatewayId) {
        dataReceivedCallback = cb;
        this.connectionUrl = url;
        this.gatewayId = gatewayId;
    }

    @Override
    public void run() {
        running = true;

        // This stays empty if the URL is malformed or the request fails with another IOException,
        // so the callback still fires with an empty string.
        String res = "";
        try {
            res = RestClient.getRestResult(connectionUrl, null, 33000, true).getResponse();
        } catch (MalformedURLException e) {
        } catch (IOException e) {
            // A "closed" socket error ends the run here without clearing running and without
            // notifying the callback.
            if (e instanceof SocketException && e.getMessage().contains("closed")) {
                return;
            }
        }

        running = false;

        final String result = res;

        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The gateway is looked up at delivery time. If it no longer exists, the result is
                // dropped.
                Gateway gateway = ApplicationDataService.getInstance().getGatewayById(gatewayId);
                if (gateway != null) {
                    dataReceivedCallback.onDataReceived(result, gateway);
                }
            }
        });
    }

    public void stop() {

    }

    public long getGatewayId() {
        return gatewayId;
    }

    public boolean isRunning() {
        return running;
    }

}
