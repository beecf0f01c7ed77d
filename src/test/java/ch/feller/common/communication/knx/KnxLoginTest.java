/*
 * Starts a gateway with login switched on and queues a version request to it through the shared
 * synchronization manager. The test then waits for the completion callback and expects it to
 * report failure.
 */
package ch.feller.common.communication.knx;

import static org.junit.Assert.assertFalse;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ch.feller.common.AppTestSupport;
import ch.feller.common.communication.SynchronizationManager;
import ch.feller.common.communication.WebServiceListener;
import ch.feller.common.communication.knx.webServices.v2.FellerVersionWebService;
import stubs.KnxGatewayStandIn;

@RunWith(RobolectricTestRunner.class)
public class KnxLoginTest {
    private final KnxGatewayStandIn gateway = new KnxGatewayStandIn("--login", "on");

    @After
    public void stop() throws Exception {
        gateway.stop();
        AppTestSupport.reset();
    }

    @Test
    public void requestEndsAsFailedWhenTheGatewayRefusesTheLoginItAsksFor() throws Exception {
        gateway.start();
        AppTestSupport.start();
        FellerVersionWebService version = new FellerVersionWebService("http://" + gateway.flag("addr", "127.0.0.9"), "version");
        // A one-element array lets the anonymous listener store the result; null means the
        // callback has not run yet, which is what the wait below polls for.
        Boolean[] success = {null};
        version.listener = new WebServiceListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onCompletion(boolean ok, Error error) {
                success[0] = ok;
            }
        };
        // The listener is set before the request is queued, so the completion cannot be missed;
        // the wait then allows up to 30 seconds.
        SynchronizationManager.sharedInstance().getWebServices().addWebService(version);
        AppTestSupport.waitFor(() -> success[0] != null, 30000);
        assertFalse(success[0]);
    }
}
