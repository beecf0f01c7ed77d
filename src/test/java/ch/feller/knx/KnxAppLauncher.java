/*
 * Runs AppLauncher's launch with CommonApplication.UDP_HOST_SEND taken from the knxGateway
 * property, defaulting to 127.0.0.9.
 */
package ch.feller.knx;

import org.junit.Before;

import ch.feller.common.CommonApplication;
import ch.feller.zeptrion.AppLauncher;

/** Starts the KNX build; run with: mvn test -Dtest=KnxAppLauncher -DskipZeptrion [-DknxGateway=127.0.0.9] */
public class KnxAppLauncher extends AppLauncher {
    @Before
    public void searchOnThisMachine() {
        CommonApplication.UDP_HOST_SEND = System.getProperty("knxGateway", "127.0.0.9");
    }
}
