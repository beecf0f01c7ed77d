/*
 * Holds the app-wide constants (asset paths, broadcast actions, bundle keys, status codes,
 * timeouts, icon names) and the Application subclass that starts the shared services. onCreate
 * first decides from the package name whether this is the Zeptrion or the KNX build, and
 * isZeptrion() and LOG_TAG depend on that. It then creates the data, settings, model and
 * synchronization singletons, loads data, and runs a migration when the installed version code
 * differs from the stored one. startActivityTransitionTimer and stopActivityTransitionTimer share
 * a handler, a runnable and the wasInBackground flag. Together they turn a gap of more than two
 * seconds between the two calls into background and foreground broadcasts.
 */
package ch.feller.common;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.Log;

import ch.feller.common.communication.SynchronizationManager;
import ch.feller.common.model.AppModel;
import ch.feller.common.utils.data.ContextUtils;
import ch.feller.common.utils.graphics.GraphicsUtils;
import ch.feller.common.utils.graphics.ViewUtils;
import ch.feller.common.utils.settings.SettingsManager;

import java.io.File;

/**
 * Main application class
 */
public class CommonApplication extends Application {

    public static final String FELLER_EXPORTS_DIR = "Feller_exports";

    public static final String LOG_TAG_KNX = "KNX";
    public static final String LOG_TAG_ZEPTRION = "ZEPTRION";
    /**
     * Not final: it starts as the KNX tag and is switched to the Zeptrion tag by setLogTag during
     * onCreate, so anything logged before onCreate uses "KNX".
     */
    public static String LOG_TAG = LOG_TAG_KNX;

    /**
     * Base URL for loading bundled assets; getHtmlBasePathForLanguage appends the html folder and
     * a language folder to it.
     */
    public static final String FILE_ASSET_BASE_PATH = "file:///android_asset/";
    public static final String FOLDER_ICON_ASSETS = "icons";
    public static final String FOLDER_LARGE_ICON_ASSETS = "icons_large";
    public static final String FOLDER_FONT_ASSETS = "fonts";
    public static final String FOLDER_JSON_ASSETS = "json";

    public static final String DB_NAME = "Feller.sqlite";

    /**
     * Request codes for activity results; the six values are all different, so one result handler
     * can tell them apart.
     */
    public static final int REQUEST_CODE_SETTINGS_RESET_CONFIRM_1 = 101;
    public static final int REQUEST_CODE_SETTINGS_RESET_CONFIRM_2 = 102;
    public static final int REQUEST_CODE_DEMO_SITE_RESET_CONFIRM = 103;
    public static final int REQUEST_CODE_PUSH_PASSWORD_ENTERED = 104;
    public static final int REQUEST_CODE_CONFIGURATION_SETTINGS = 108;
    public static final int REQUEST_CODE_CONFIGURATION_SETTINGS_AND_DISCOVER = 109;

    /**
     * Asset-relative paths built from the json folder and a file name; on Android the separator is
     * "/", so JSON_CATEGORIES is "json/Categories.json".
     */
    public static final String JSON_CATEGORIES = FOLDER_JSON_ASSETS + File.separator + "Categories.json";
    public static final String JSON_DEFAULT_SCENES = FOLDER_JSON_ASSETS + File.separator + "DefaultScenes.json";
    public static final String JSON_DEMO_SITES = FOLDER_JSON_ASSETS + File.separator + "DemoSites.json";
    public static final String JSON_FUNCTIONS_MENU = FOLDER_JSON_ASSETS + File.separator + "FunctionsMenu.json";
    public static final String JSON_MAIN_MENU = FOLDER_JSON_ASSETS + File.separator + "MainMenu.json";
    public static final String JSON_SETTINGS_MENU = FOLDER_JSON_ASSETS + File.separator + "SettingsMenu.json";
    public static final String JSON_SYMBOLS = FOLDER_JSON_ASSETS + File.separator + "Symbols.json";
    public static final String JSON_VIEW_CONTROLLER_IDENTIFIERS = FOLDER_JSON_ASSETS + File.separator + "ViewControllerIdentifiers.json";

    private static final String JSON_FILE_CATEGORIES = "Categories.json";
    private static final String JSON_FILE_DEFAULT_SCENES = "DefaultScenes.json";
    private static final String JSON_FILE_DEMO_SITES = "DemoSites.json";
    private static final String JSON_FILE_FUNCTION_TYPES = "FunctionTypes.json";
    private static final String JSON_FILE_FUNCTIONS_MENU = "FunctionsMenu.json";
    private static final String JSON_FILE_INFO_MENU = "InfoMenu.json";
    private static final String JSON_FILE_HELP_MENU = "HelpMenu.json";
    private static final String JSON_FILE_GATEWAY_CONFIGURATION_MENU = "GatewayConfigurationMenu.json";
    private static final String JSON_FILE_MAIN_MENU = "MainMenu.json";
    private static final String JSON_FILE_SITE_MENU = "SiteMenu.json";
    private static final String JSON_FILE_SETTINGS_MENU = "SettingsMenu.json";
    private static final String JSON_FILE_AUTHORIZATION_MENU = "AuthorizationMenu.json";
    private static final String JSON_FILE_SYMBOLS = "Symbols.json";
    private static final String JSON_FILE_SWITCH_TYPES = "SwitchTypes.json";
    private static final String JSON_FILE_VIEW_CONTROLLER_IDENTIFIERS = "ViewControllerIdentifiers.json";
    private static final String JSON_FILE_EDIT_NAME_AND_SYMBOL = "EditNameAndSymbol.json";
    private static final String JSON_FILE_EDIT_NAME_AND_FUNCTION = "EditNameAndFunction.json";

    /**
     * Broadcast action strings; the foreground and background actions are sent by the transition
     * timer methods at the end of this class.
     */
    public static final String INTENT_APP_FOREGROUND = "ch.feller.common.onAppForeground";
    public static final String INTENT_APP_BACKGROUND = "ch.feller.common.onAppBackground";
    public static final String INTENT_DATA_CHANGED = "ch.feller.common.onDataChanged";
    public static final String INTENT_SYNCHRONIZATION_INFO = "ch.feller.common.onSynchronizationInfo";
    public static final String INTENT_SETTINGS_CHANGED = "ch.feller.common.settingsChanged";
    public static final String INTENT_VIEW_PAGER_DATA_CHANGED = "ch.feller.common.onViewPagerDataChanged";
    public static final String INTENT_PAGER_CLICKED = "ch.feller.common.onPagerClicked";
    public static final String INTENT_WIDGETS_CHANGED = "ch.feller.common.onWidgetsChanged";
    public static final String INTENT_ACTIVE_SITE_CHANGED = "ch.feller.common.onActiveSiteChanged";

    public static final String BUNDLE_ENTITY = "entity";
    public static final String BUNDLE_KEY = "key";
    public static final String BUNDLE_PROGRESS = "progress";
    public static final String BUNDLE_DISCOVERED_GATEWAYS = "discoveredGateways";
    public static final String BUNDLE_ADDED_GATEWAYS = "addedGateways";
    public static final String BUNDLE_HOSTNAME = "hostname";
    public static final String BUNDLE_ITEM_ID = "itemId";
    public static final String BUNDLE_ITEM_IDS = "itemIds";
    public static final String BUNDLE_INFO_ID = "infoId";
    public static final String BUNDLE_INFO_TITLE = "bundleInfoTitle";
    public static final String BUNDLE_INFO_MESSAGE = "infoMessage";
    public static final String BUNDLE_INFO_FAIL_GATEWAYS = "infoFailGateways";
    public static final String BUNDLE_INFO_SUCCESS_GATEWAYS = "infoSuccessGateways";
    public static final String BUNDLE_IDENTIFIER = "identifier";
    public static final String BUNDLE_COMMAND = "command";

    public static final String BUNDLE_PARCELABLE_CLICKABLE_ITEM_TAG = "parcelableClickableItemTag";

    /**
     * Codes for discovery, synchronization and device events and errors; the values run 1 to 8,
     * then 10, then 20 to 27, with none repeated, so a receiver can switch on them.
     */
    public static final int BUNDLE_INFO_DISCOVERY_DID_START = 1;
    public static final int BUNDLE_INFO_DISCOVERY_DID_FINISH = 2;
    public static final int BUNDLE_INFO_SYNCHRONIZATION_DID_FINISH = 3;
    public static final int BUNDLE_ERROR_COMMUNICATION = 4;
    public static final int BUNDLE_ERROR_DISCOVERY_DID_TIMEOUT = 5;
    public static final int BUNDLE_ERROR_TERMS_NOT_ACCEPTED = 6;
    public static final int BUNDLE_ERROR_AUTHENTICATION_REQUIRED = 7;
    public static final int BUNDLE_INFO_DISCOVER_IP_DID_FINISH = 8;
    public static final int BUNDLE_WARNING_GATEWAY_IS_ACCESS_POINT = 10;
    public static final int BUNDLE_INFO_FIRMWARE_NEEDS_UPDATE = 20;
    public static final int BUNDLE_INFO_SCHEDULER_UPDATE_DID_FINISH = 21;
    public static final int BUNDLE_INFO_SET_DATE_DID_FINISH = 22;
    public static final int BUNDLE_INFO_SMART_BUTTON_PROGRAM_REQUESTED = 23;
    public static final int BUNDLE_INFO_SMART_BUTTON_PROGRAM_DID_FINISH = 24;
    public static final int BUNDLE_INFO_SMART_BUTTON_NOTIFICATION_DID_FINISH = 25;
    public static final int BUNDLE_INFO_SMART_BUTTON_STORE_DID_FINISH = 26;
    public static final int BUNDLE_INFO_GATEWAY_DETAILS_DID_FINISH = 27;

    public static final int KNX_DISCOVERY_TIMEOUT = 10000;
    public static String UDP_HOST_SEND = "224.0.23.12";
    public static final int UDP_PORT_SEND = 3671;
    public static final int UDP_PORT_RECEIVE = 51235;
    public static final int KNX_DISCOVERY_RESPONSE_SIZE = 0x54;
    public static final int KNX_DISCOVERY_FOLLOWER_TIMEOUT = 1000;
    public static final int LONG_CLICK_EVENT_TIME = 300;
    public static final int KNX_INDICATION_TIMEOUT = 28000;
    /**
     * Integer division of the millisecond value: 28000 / 1000 gives 28, and a base value not
     * divisible by 1000 would be truncated.
     */
    public static final int KNX_INDICATION_TIMEOUT_SECONDS = KNX_INDICATION_TIMEOUT / 1000;
    public static final int SMART_BUTTON_NOTIFICATION_TIMEOUT = 60000;

    public static final int SCHEDULER_CONNECTION_TIMEOUT = 30000;
    public static final int SCHEDULER_SHORT_CONNECTION_TIMEOUT = 10000;
    public static final boolean TFTP_FILL_ZERO_WORKAROUND = true;

    // minimum time between sending a request and then read another during request handling
    public static final long MIN_TIME_INTERVAL_FOR_SENDING_REQUESTS = 300;
    // minimum time between sending a request and then read another during request handling, when no replies have been received after the initial request
    public static final long MIN_TIME_INTERVAL_FOR_SENDING_REQUESTS_WITHOUT_RECEPTION = 2500;

    public static final String SYNC_TESTING_FILTER = ""; // CAREFUL - only for testing
    public static final boolean SYNC_TESTING_VERBOSE_MODE = false; // CAREFUL - only for testing
    public static final boolean SYNC_TESTING_MODE = false; // CAREFUL - only for testing
    public static final boolean DEBUG_PERFORMANCE = false; // CAREFUL - only for testing
    public static final boolean DEBUG_DISABLE_INDICATIONS = false; // CAREFUL - only for debugging
    public static final boolean DEBUG_DISABLE_FIRMWARE_PROMPT = false; // CAREFUL - only for debugging
    public static final boolean DEBUG_NOTIFICATIONS = false; // CAREFUL - only for debugging
    public static final boolean DEBUG_FRAGMENT_LIFECYCLE = false; // CAREFUL - only for debugging
    public static final boolean TESTING_MODE = false;

    public static final boolean ALWAYS_FAIL_WHEN_DOING_DISCOVERY = false;
    public static final boolean STOP_INDICATION_WHEN_IN_BACKGROUND = false;
    public static final boolean CONTINOUS_SENDING_MODE = true;

    public static final boolean USE_BITMAP_CACHE = true;

    public static final int MOTION_CONTROL_SENSITIVITY = 4;

    public static final int MAX_THERMOSTAT_VALUE = 35;
    public static final int MIN_THERMOSTAT_VALUE = 11;

    /**
     * Width in dp, converted to pixels by getSlidingMenuWidth for portrait orientation only.
     */
    private static final int TABLET_SLIDING_MENU_WIDTH = 250;

    public static final String UNKNOWN_SSID = "<unknown ssid>";

    /**
     * Starts true so that the first stopActivityTransitionTimer call after launch reports a
     * foreground transition; only the delayed runnable sets it back to true, and every stop call
     * sets it to false.
     */
    public boolean wasInBackground = true;
    /**
     * Handler and runnable are created together by startActivityTransitionTimer and cleared
     * together by both timer methods; both being null means no background check is pending.
     */
    private Handler backgroundDetectionHandler;
    private Runnable backgroundDetectionRunnable;

    /**
     * Delay before the pending background runnable runs; a stop call that arrives sooner cancels
     * it.
     */
    private final long MAX_ACTIVITY_TRANSITION_TIME_MS = 2000;

    /**
     * Populated in onCreate and null before it runs.
     */
    private static SettingsManager settingsManager;
    private static ApplicationDataService applicationDataService;
    private static AppModel appModel;
    /**
     * Assigned in onCreate, while instance below is assigned in the constructor, so getContext()
     * returns non-null earlier than getInstance() does.
     */
    private static CommonApplication sApplication;


    /**
     * Returns null until onCreate has run.
     */
    public static CommonApplication getInstance() {
        return sApplication;
    }

    public static boolean isZeptrion() {
        return isZeptrion;
    }

    /**
     * Derived in onCreate from the package name; it reads false before that.
     */
    private static boolean isZeptrion;


    public static final String ICON_ANGLE_CONTROLER = "1443_Auf_Ab";
    public static final String ICON_AUTO = "1655_Automatikbetrieb";
    public static final String ICON_BLINDS = "1465_Rolladen";
    public static final String ICON_BLINDS_OPEN = "1616_Endlage_Oben";
    public static final String ICON_BLINDS_CLOSE = "1617_Endlage_Unten";
    public static final String ICON_BLINDS_STEP_UP = "1437_Pfeil_Auf";
    public static final String ICON_BLINDS_STEP_DOWN = "1438_Pfeil_Ab";
    public static final String ICON_BLINDS_MOVE_OPEN = "1432_Pfeil_Auf";
    public static final String ICON_BLINDS_MOVE_CLOSE = "1433_Pfeil_Ab";
    public static final String ICON_CLIMATE_COMFORT = "1487_Anwesend";
    public static final String ICON_CLIMATE_PROTECTION = "1463_Frostschutz";
    public static final String ICON_CLIMATE_NIGHT = "1459_Nacht";
    public static final String ICON_CLIMATE_STANDBY = "1488_Abwesend";
    public static final String ICON_DAYS = "1458_Tag";
    public static final String ICON_DECREASE_DEFAULT = "1433_Pfeil_Ab";
    public static final String ICON_DECREASE_MINUS = "1404_Minus";
    public static final String ICON_DOOR_OPEN = "1648_Tuer_offen";
    public static final String ICON_DOOR_CLOSED = "1474_Tuer";
    public static final String ICON_CALENDAR = "1748_Kalender";
    public static final String ICON_FAVORITES = "1656_Favoriten";
    public static final String ICON_INCREASE_DEFAULT = "1432_Pfeil_Auf";
    public static final String ICON_INCREASE_PLUS = "1403_Plus";
    public static final String ICON_MANUAL = "1485_Handbetrieb";
    public static final String ICON_NEW_SCHEDULER = "1651_Zeitschaltuhr";
    public static final String ICON_NEW_SCENE = "1418_Szene_1";
    public static final String ICON_OFF = "1493_Aus";
    public static final String ICON_ON = "1492_Ein";
    public static final String ICON_PRESENCE_SIMULATION = "1652_Anwesenheitssimulation";
    public static final String ICON_RGB_COLOR_SAMPLER = "1410_Deckenleuchte";
    public static final String ICON_ROOM = "1474_Tuer";
    public static final String ICON_STORE_SCENE = "1640_Szene_Speichern";
    public static final String ICON_SWITCH = "1409_Licht";
    public static final String ICON_CONFIGURATION = "1658_Konfiguration";
    public static final String ICON_WINDOW_OPEN = "1650_Fenster_offen";
    public static final String ICON_WINDOW_CLOSED = "1649_Fenster_geschlossen";
    public static final String ICON_AUTOMATION = "1755_Zeitschaltuhr_Zentral";
    public static final String ICON_MOVEMENT = "1664_Bewegung";
    public static final String ICON_RAIN = "1613_Regen";
    public static final String ICON_GATEWAY = "1662_Empfang_4";
    public static final String ICON_SMOKE = "1665_Rauch";
    public static final String ICON_LETTER = "1668_Kontakt";


    /**
     * Records this object as soon as the framework constructs it, before onCreate, so getContext()
     * returns non-null from construction onward.
     */
    public CommonApplication() {
        instance = this;
    }

    private static CommonApplication instance;

    public static Context getContext() {
        return instance;
    }

    // get export filenames based on build type

    public static String getExportsFilenameBase() {
        // The export and file provider helpers all branch on isZeptrion(), so they return the KNX
        // values if called before onCreate.
        return isZeptrion() ? "ZeptrionSiteInfo_" : "KnxSiteInfo_";
    }

    public static String getExportsFilenameBaseGateway() {
        return isZeptrion() ? "ZeptrionGatewayInfo_" : "KnxGatewayInfo_";
    }

    public static String getExportsFilenameExtension() {
        return isZeptrion() ? "fezep" : "feknx";
    }

    public static String getFileProvider() {
        return isZeptrion() ? "ch.feller.zeptrion.fileprovider" : "ch.feller.knx.fileprovider";
    }

    public static String getHtmlBasePathForLanguage(String languageCode) {
        return FILE_ASSET_BASE_PATH + getHtmlFolderPath() + languageCode + "/";
    }

    /**
     * A null language or file name adds nothing to the path. ("de", "Help.html", true) gives
     * "html/de/help.html", (null, "Help.html", false) gives "html/Help.html", and two nulls give
     * "html/". Unlike getHtmlBasePathForLanguage, the result has no asset URL prefix.
     */
    public static String getHtmlTemplateHtmlPath(final String languageCode, final String filename, boolean makeLowerCase) {

        return getHtmlFolderPath() + (languageCode == null ? "" : languageCode + "/") + (filename == null ? "" : (makeLowerCase ? filename.toLowerCase() : filename));
    }

    private static String getHtmlFolderPath() {
        return "html/";
    }

    /**
     * In portrait the width is a fixed 250 dp, converted to pixels with the application context
     * rather than the given one. Otherwise it is a quarter of the screen width by integer
     * division, for example 1920 pixels gives 480.
     */
    public static final int getSlidingMenuWidth(Context context) {

        if (ViewUtils.isPortrait(context)) {
            return GraphicsUtils.getPixelsFromDp(CommonApplication.getContext(), TABLET_SLIDING_MENU_WIDTH);
        }
        else {
            return (GraphicsUtils.getScreenWidth(context) / 4);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Installs a VM policy built with no detections or penalties, which replaces any VM policy
        // set before it.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        // Must come before the package check, which reads the package name through getInstance().
        sApplication = this;
        // Get app package name to tell the Zeptrion build from the KNX build
        isZeptrion = getInstance().getPackageName().contains("zeptrion");
        // Runs after isZeptrion is known, since it only switches the tag when that flag is true.
        setLogTag();

        // The singletons are created here with a context; the migration further down then calls
        // ApplicationDataService.getInstance() without one.
        applicationDataService = ApplicationDataService.getInstance(getApplicationContext());
        settingsManager = SettingsManager.getInstance(getApplicationContext());
        appModel = AppModel.getInstance(this);

        SynchronizationManager.sharedInstance(getApplicationContext()).init();

        // Loading happens before the version check below, so a migration runs only after data has
        // been loaded for this launch.
        applicationDataService.loadData();

        // check if version has changed and migrate to new version
        PackageInfo pinfo = null;
        // If package info cannot be read, the exception is only logged and pinfo stays null. The
        // whole migration block is then skipped, and because the stored version code is not
        // updated, the check repeats on the next launch.
        try {
            pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        }
        catch (Exception e) {
            Log.e(LOG_TAG, " Getting package info caused exception " + e.getLocalizedMessage());
        }
        if (pinfo != null) {
            final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            int versionCode = pinfo.versionCode;
            int lastVersionCode = settingsManager.getLastVersionCode();
            // Any difference triggers migration, including a downgrade, not only an upgrade.
            if (versionCode != lastVersionCode) {
                // Only the Zeptrion build whose stored version code is below 70 sets
                // "firmwareUpgradeFlag" to 1 in the default shared preferences. For example,
                // upgrading from 65 sets it, while upgrading from 70 does not.
                if (isZeptrion() && lastVersionCode < 70) {
                    settings.edit().putInt("firmwareUpgradeFlag", 1).apply();
                }
                Log.i(LOG_TAG, "Migration from version " + lastVersionCode + " to version " + versionCode);
                ApplicationDataService.getInstance().migrate();
                // Stored only after migrate() returns, so if migrate throws, the stored code is
                // unchanged and migration is attempted again on the next launch.
                settingsManager.setLastVersionCode(versionCode);
            }
        }
    }

    /**
     * Cancels any pending check first, so that repeated calls keep only the latest one, then
     * schedules a new one. If stopActivityTransitionTimer does not run within 2000 ms, the
     * runnable marks the app as being in the background.
     */
    public void startActivityTransitionTimer() {
        if (backgroundDetectionHandler != null) {
            backgroundDetectionHandler.removeCallbacks(backgroundDetectionRunnable);
            backgroundDetectionHandler = null;
            backgroundDetectionRunnable = null;
        }
        // Bound to the main looper, so the runnable and its broadcasts run on the UI thread
        // whatever thread called this method.
        backgroundDetectionHandler = new Handler(Looper.getMainLooper());
        backgroundDetectionRunnable = new Runnable() {

            @Override
            public void run() {
                // Runs only if it was not cancelled in time. It sets the flag, pauses the model,
                // broadcasts INTENT_APP_BACKGROUND and refreshes the widgets, in that order.
                wasInBackground = true;
                Log.v(LOG_TAG, "App goes to background");
                AppModel.getInstance().onPause();
                ContextUtils.sendBroadcast(CommonApplication.INTENT_APP_BACKGROUND, CommonApplication.getContext());

                // update all widgets
                ApplicationDataService.getInstance().updateAllWidgets();
            }
        };

        backgroundDetectionHandler.postDelayed(backgroundDetectionRunnable, MAX_ACTIVITY_TRANSITION_TIME_MS);
    }

    /**
     * Reports a foreground transition only when wasInBackground is true, that is, on the first
     * call after launch or after the delayed runnable has fired. A call within 2000 ms of a start
     * call just cancels the pending runnable, with no broadcast.
     */
    public void stopActivityTransitionTimer() {

        // The broadcast goes out before the model's onResume, the reverse of the background path,
        // where onPause comes before the broadcast.
        if (wasInBackground) {
            Log.v(LOG_TAG, "App comes to foreground");
            ContextUtils.sendBroadcast(CommonApplication.INTENT_APP_FOREGROUND, CommonApplication.getContext());
            AppModel.getInstance().onResume();
        }

        if (backgroundDetectionHandler != null) {
            backgroundDetectionHandler.removeCallbacks(backgroundDetectionRunnable);
            backgroundDetectionHandler = null;
            backgroundDetectionRunnable = null;
        }
        // Cleared on every call, so repeated stop calls send the foreground broadcast at most once
        // until the runnable fires again.
        wasInBackground = false;
    }

    /**
     * Only ever switches to the Zeptrion tag and never resets it to KNX.
     */
    private void setLogTag() {
        if (isZeptrion) LOG_TAG = LOG_TAG_ZEPTRION;
    }
}
