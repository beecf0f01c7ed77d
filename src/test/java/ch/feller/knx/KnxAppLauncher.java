package ch.feller.knx;

import ch.feller.zeptrion.AppLauncher;

/** Starts the KNX build; run with: mvn test -Dtest=KnxAppLauncher -DskipZeptrion */
public class KnxAppLauncher extends AppLauncher {
}
