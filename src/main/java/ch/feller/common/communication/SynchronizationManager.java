package ch.feller.common.communication;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import ch.feller.common.ApplicationDataService;
import ch.feller.common.CommonApplication;
import ch.feller.common.communication.discovery.callbacks.DiscoveryFinishedCallback;
import ch.feller.common.communication.knx.KnxSynchronizationManager;
import ch.feller.common.communication.zeptrion.ZeptrionSynchronizationManager;
import ch.feller.common.data.Action;
import ch.feller.common.data.Entity;
import ch.feller.common.data.Gateway;
import ch.feller.common.data.Scene;
import ch.feller.common.data.Scheduler;
import ch.feller.common.data.Site;
import ch.feller.common.data.Switch;
import ch.feller.common.listeners.CompletionListener;
import ch.feller.common.utils.data.ContextUtils;
import ch.feller.common.utils.data.StringUtils;
import ch.feller.common.utils.network.NetworkUtils;
import ch.feller.common.widget.AppWidgetLarge;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Base class for the Zeptrion and KNX synchronization managers. It holds the shared constants, the
 * process-wide instance, the broadcast receiver that starts and stops indication sessions, and
 * default behaviour for requests that subclasses may override.
 */
public abstract class SynchronizationManager {

    // error codes
    public static final String SynchronizationErrorDomain = "";
    public static final int SynchronizationErrorNoDiscovery = 1;
    public static final int SynchronizationErrorAuthorization = 2;
    public static final int SynchronizationErrorNoWiFi = 3;
    public static final int SynchronizationErrorWrongSsid = 4;
    public static final int SynchronizationErrorInvalid = -1;
    public static final int SynchronizationWarningGatewayIsAccessPoint = 5;
    public static final int SynchronizationTftpMaxRetriesReached = 6;
    public static final int SynchronizationWarningFirmwareNeedsUpdate = 7;
    public static final int SynchronizationServerError = 8;
    public static final int SynchronizationTermsNotAccepted = 9;
    
    // NTP server
    public static final String NTP_SERVER = "ntp.metas.ch";

    // port number
    public static final int PORT_NUMBER = 51235;
    
    // indication debounce time
    public static final int INDICATION_DEBOUNCE_TIME = 2;

    // max number of scheduler events per job
    public static final int MAX_SCHEDULER_EVENT_JOB = 24;
    
    // firmware notification constants
    public static final float MIN_BATTERY_LEVEL_FOR_FIRMWARE_UPDATE = 0.3f;
    public static final String FIRMWARE_UPDATE_IS_RUNNING = "FirmwareUpdateIsRunning";
    public static final int FIRMWARE_UPDATE_IS_RUNNING_ACTIVE = 1;
    public static final int FIRMWARE_UPDATE_IS_RUNNING_REBOOT = 2;
    public static final int TIME_BETWEEN_ASKING_FOR_FIRMWARE_UPDATE = 60 * 60 * 24 * 1000;    // one day
    public static final String LAST_NEEDS_FIRMWARE_UPDATE_PROMPT_TIME = "LastNeedsFirmwareUpdatePromptTime";

    // preference key of the password stored for a ssid
    public static final String SSID_PASSWORD_KEY = "SsidPasswordFor_%s";
    
    // switch types
    public static final int SwitchTypeUnused = -1;
    public static final int SwitchTypeUnknown = 0;
    public static final int SwitchTypeLights = 1;
    public static final int SwitchTypePlugs = 2;
    public static final int SwitchTypeDimLights = 3;
    public static final int SwitchTypeRGBLights = 4;
    public static final int SwitchTypeBlinds = 5;
    public static final int SwitchTypeShutters = 6;
    public static final int SwitchTypeScenes = 7;
    public static final int SwitchTypeValues = 8;
    public static final int SwitchTypePriorityControl = 9;
    public static final int SwitchTypeThermostat = 10;
    public static final int SwitchTypeWindows = 11;
    public static final int SwitchTypeDoors = 12;
    public static final int SwitchTypeRain = 13;
    public static final int SwitchTypeMovement = 14;
    public static final int SwitchTypeSmoke = 15;
    public static final int SwitchTypeAutomation = 100;
    public static final int SwitchTypePresenceSimulation = 110;
    public static final int SwitchTypeSonos = 120;
    
    // buttons
    public static final int BUTTON_ON = 1;
    public static final int BUTTON_OFF = 2;
    public static final int BUTTON_UP = 3;
    public static final int BUTTON_DOWN = 4;
    public static final int BUTTON_AUTO = 5;
    public static final int BUTTON_S1 = 6;
    public static final int BUTTON_S2 = 7;
    public static final int BUTTON_OPEN = 8;
    public static final int BUTTON_CLOSE = 9;
    public static final int BUTTON_STEP_UP = 10;
    public static final int BUTTON_STEP_DOWN = 11;
    public static final int BUTTON_TOGGLE = 12;
    
    // commands
    public static final int CommandStop = 0;
    public static final int CommandOn = 1;
    public static final int CommandOff = 2;
    public static final int CommandToggle = 3;
    public static final int CommandDim = 7;
    public static final int CommandUp = 5;
    public static final int CommandDown = 6;
    public static final int CommandSelectOn = 8;
    public static final int CommandSelectOff = 9;
    public static final int CommandLongFrame = 15;
    public static final int CommandIdle = -1;

    public static final int CommandReserved1 = 10;
    public static final int CommandReserved2 = 11;
    public static final int CommandReserved3 = 12;
    public static final int CommandReserved4 = 13;
    public static final int CommandReserved5 = 14;

    public static final int CommandRecallScene1 = 16;
    public static final int CommandRecallScene2 = 17;
    public static final int CommandRecallScene3 = 18;
    public static final int CommandRecallScene4 = 19;
    public static final int CommandRecallScene5 = 20;
    public static final int CommandRecallScene6 = 21;
    public static final int CommandRecallScene7 = 22;
    public static final int CommandRecallScene8 = 23;
    public static final int CommandRecallScene9 = 24;
    public static final int CommandRecallScene10 = 25;
    public static final int CommandRecallScene11 = 26;
    public static final int CommandRecallScene12 = 27;
    public static final int CommandRecallScene13 = 28;
    public static final int CommandRecallScene14 = 29;
    public static final int CommandRecallScene15 = 30;
    public static final int CommandRecallScene16 = 31;

    public static final int CommandStoreScene1 = 32;
    public static final int CommandStoreScene2 = 33;
    public static final int CommandStoreScene3 = 34;
    public static final int CommandStoreScene4 = 35;
    public static final int CommandStoreScene5 = 36;
    public static final int CommandStoreScene6 = 37;
    public static final int CommandStoreScene7 = 38;
    public static final int CommandStoreScene8 = 39;
    public static final int CommandStoreScene9 = 40;
    public static final int CommandStoreScene10 = 41;
    public static final int CommandStoreScene11 = 42;
    public static final int CommandStoreScene12 = 43;
    public static final int CommandStoreScene13 = 44;
    public static final int CommandStoreScene14 = 45;
    public static final int CommandStoreScene15 = 46;
    public static final int CommandStoreScene16 = 47;
    
    public static final int CommandDeleteScene1 = 48;
    public static final int CommandDeleteScene2 = 49;
    public static final int CommandDeleteScene3 = 50;
    public static final int CommandDeleteScene4 = 51;
    public static final int CommandDeleteScene5 = 52;
    public static final int CommandDeleteScene6 = 53;
    public static final int CommandDeleteScene7 = 54;
    public static final int CommandDeleteScene8 = 55;
    public static final int CommandDeleteScene9 = 56;
    public static final int CommandDeleteScene10 = 57;
    public static final int CommandDeleteScene11 = 58;
    public static final int CommandDeleteScene12 = 59;
    public static final int CommandDeleteScene13 = 60;
    public static final int CommandDeleteScene14 = 61;
    public static final int CommandDeleteScene15 = 62;
    public static final int CommandDeleteScene16 = 63;    

    public static final int CommandBlindsUp = 257;
    public static final int CommandBlindsDown = 258;
    public static final int CommandBlindsStepUp = 261;
    public static final int CommandBlindsStepDown = 262;

    public static final int CommandClimateTemp = 2001;
    public static final int CommandClimateMode = 2002;

    public static final int CommandClimateComfort = 2003;
    public static final int CommandClimateStandby = 2004;
    public static final int CommandClimateNight = 2005;
    public static final int CommandClimateProtection = 2006;

    public static final int CommandRgbDim = 3000;
    public static final int CommandAuto = 9000;

    public static final int CommandTargetValues = 1000;

    public static final int CommandChangeTitle = 10000;
    public static final int CommandChangeGroup = 10001;
    public static final int CommandChangeType = 10002;
    public static final int CommandChangeSymbol = 10003;
    
    public static final int CommandStoreScene = 7001;
    public static final int CommandRecallScene = 7000;
    
    public static final int CommandSonosStop = 12000;
    public static final int CommandSonosPlay = 12001;

    public static final int CommandAutomationOff = 11000;
    public static final int CommandAutomationOn = 11001;
    public static final int CommandPresenceSimulationOff = 11002;
    public static final int CommandPresenceSimulationOn = 11003;
    
    // defines the invalid rssi
    public static final int INVALID_RSSI = -1000;
    
    // defines the size of the knx parsing
    public static final int KNX_PARSING_TOTAL_BASE = 1;
    public static final int KNX_PARSING_TOTAL_SIZE = 5488;
    public static final int KNX_PARSING_TOTAL_SIZE_V2 = 11652;
    public static final int KNX_PARSING_COMM_OBJECT_COUNT = 6;

    // thermostat modes
    public static final int ThermostatModeMask = 0x0F;

    public static final int ThermostatModeComfort = 1;
    public static final int ThermostatModeStandby = 2;
    public static final int ThermostatModeNight = 4;
    public static final int ThermostatModeProtection = 8;

    public static final int ThermostatModeHeating = 32;

    protected static SynchronizationManager sharedInstance;

    /**
     * contains the date of the last command for swtiches
     */
    protected HashMap<Long, Long> dateOfLastCommandForSwitches = new HashMap<Long, Long>();

    /**
     * contains the context
     */
    protected Context context;

    /**
     * Defines wether local data should be overwritten by discovered data
     */
    protected boolean overwriteLocalData;
    
    /**
     * Web Services
     */
    protected WebServices webServices;
    
    /**
     * Is there a network available
     */
    protected boolean isNetworkAvailable = true;
    
    /**
     * Is the screen on
     */
    protected boolean isScreenOn = true;

    /**
     * is there a indication session running
     */
    protected boolean isIndicationSessionRunning = false;
    
    /**
     * is the app in the foreground
     */
    protected boolean isAppInForeground = true;
    
    /**
     * currently it is only possible to discover once at a time
     */
    protected boolean discoveryInProgress = false;
    
    /**
     * if true discovery will be called
     */
    protected boolean shouldDiscover = true;
    
    /**
     * whether a warning is shown when the discovery failed
     */
    protected boolean showWarningWhenDiscoveryFailed = false;

    /**
     * used to avoid discovery on the network change
     */
    protected boolean avoidDiscoveryOnNetworkChange = false;

    /**
     * constructor for SynchronizationManager
     */
    public SynchronizationManager(Context c) {
        this.context = c;
    }

    /**
     * returns a shared instance of the Synchronization Manager
     * 
     * @param context
     *            Context
     * @return shared synchronization manager
     */
    public static SynchronizationManager sharedInstance(Context context) {
        // The first call with a context fixes the subclass for the whole process. Later calls
        // return the same instance, whatever context they pass, and the product check only runs
        // once.
        if (sharedInstance == null) {
            if (CommonApplication.isZeptrion()) {
                sharedInstance = new ZeptrionSynchronizationManager(context);
            } else {
            	sharedInstance = new KnxSynchronizationManager(context);
            }
        }
        return sharedInstance;
    }

    /**
     * returns a shared instance of the Synchronization Manager
     * 
     * @return shared synchronization manager
     */
    public static SynchronizationManager sharedInstance() {
        // This returns null until sharedInstance(Context) has been called at least once, so
        // callers must not rely on it earlier.
        return sharedInstance;
    }
    
    /**
     * returns the default timeout for a web request
     * @return timeout in MS
     */
    public static int getDefaultTimeout() {
        // Zeptrion gateways get a much shorter default timeout (3 s) than KNX (15 s).
        if (CommonApplication.isZeptrion()) {
            return 3000; //3s
        } else {
            return 15000; //15s
        }
    }
    
    /**
     * returns the long timeout for a web request
     * @return timeout in MS
     */
    public static int getLongTimeout() {
        // Over a VPN the long timeout is raised to 20 s. Otherwise it is the same 15 s as the KNX
        // default timeout.
        boolean isVpnConnected = NetworkUtils.isVpnConnected();
        if (isVpnConnected) {
            return 20000; //20s
        }
        return 15000; //15s
    }

    /**
     * initialize the SynchronizationManager
     */
    public void init() {
        // The receiver listens for screen, network and app foreground/background changes, plus
        // widget changes. Every one of these makes the receiver re-check whether an indication
        // session should run.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        intentFilter.addAction("ch.feller.common.onAppBackground");
        intentFilter.addAction("ch.feller.common.onAppForeground");
        intentFilter.addAction("ch.feller.common.onWidgetsChanged");
        // This registration must be balanced by uninit(), which unregisters the same receiver.
        // Calling uninit() without init() first, or calling it twice, makes unregisterReceiver
        // throw.
        context.registerReceiver(broadcastReceiver, intentFilter);
        
        webServices = new WebServices(this.context);
        // This is a first guess at network availability, based only on whether an IP address
        // exists. The receiver later applies a stricter rule that also requires Wi-Fi, a VPN or a
        // panel device.
        isNetworkAvailable = (NetworkUtils.getIPAddress(true) != null);
    }

    /**
     * uninit the SynchronizationManager
     */
    public void uninit() {
        context.unregisterReceiver(broadcastReceiver);
    }

    /**
     * loads all objects for a site
     * 
     * @param callHybridCallbackSuccess
     *            boolean
     * @param forceUpdate
     *            boolean
     * @param forIndication
     *            boolean
     */
    public abstract void loadSiteData(boolean callHybridCallbackSuccess, boolean forceUpdate, boolean forIndication);

    /**
     * discovers all Gateways in the network
     * 
     * @param discoveryFinished discoveryFinished
     */
    public abstract void discover(boolean discoveryFinished);

    /**
     * discovers all Gateways in the network
     * 
     * @param discoveryFinished discoveryFinished
     * @param callback callback
     */
    public abstract void discover(boolean discoveryFinished, DiscoveryFinishedCallback callback);

    /**
     * discovers the given ip address
     * 
     * @param ipAddress
     *            String
     */
    public abstract void discoverIp(String ipAddress);

    /**
     * cancels the discovery
     */
    public abstract void cancel();

    // /////////////////////////////////////////////////////////////////////////
    /**
     * generic request that is related to a single switch
     * 
     * @param switchObject
     *            switchObject
     */
    public void pushCommand(Switch switchObject) {
        // do nothing
    }

    /**
     * pushes a command for the action
     * 
     * @param action
     *            Action
     */
    public void pushCommand(final Action action) {
        
        // switch object of the action
        final Switch switchObject = action.getActionObject();
        // Float.MAX_VALUE in the action's values means "not set". Only values that are set
        // overwrite the switch's target, second target and displayed value before the
        // command-specific rules below run.
        int command = action.getCommand();

        // set the target, disabled for rgb dimming
        if (action.getTargetValue() != Float.MAX_VALUE && command != CommandRgbDim) {
            switchObject.setTargetValue(action.getTargetValue());
        }
        
        if (action.getTargetValue2() != Float.MAX_VALUE) {
            switchObject.setTargetValue2(action.getTargetValue2());
        }
        
        if (action.getDisplayedValue() != Float.MAX_VALUE) {
            switchObject.setDisplayedValue(action.getDisplayedValue());
        }

        // set the target value
        if (command == CommandOn) {
            switchObject.setTargetValue(1);
        } else if (command == CommandOff) {
            switchObject.setTargetValue(0);
        } else if (command == CommandToggle) {
            // Toggle flips between fully off and fully on. Any target above 0 counts as on and
            // becomes 0.
            switchObject.setTargetValue(switchObject.getTargetValue() > 0 ? 0.0f : 1.0f);
        } else if (command == CommandRgbDim) {
            // This keeps the upper 24 bits of the current integer target value and replaces the
            // low byte with the dim level. For example, an action value of 0.5 gives (int)(0.5 *
            // 255) = 127 in the low byte.
            switchObject.setTargetValue(((int) switchObject.getTargetValue() & 0xFFFFFF00) | ((int) (action.getTargetValue() * 255)));
        } else if (command == CommandDown) {
            // When moving down, a non-zero target becomes 0.01 rather than 0. This leaves the
            // target just above 0 while upDown records the direction.
            switchObject.setUpDown(-1);
            if (switchObject.getTargetValue() > 0.0f) {
                switchObject.setTargetValue(0.01f);
            }
        } else if (command == CommandUp) {
            switchObject.setUpDown(1);
            switchObject.setTargetValue(1);
        } else if (command == CommandBlindsDown) {
            // The blinds commands use the opposite position convention to Up/Down: blinds down
            // targets 1 and blinds up targets 0.
            switchObject.setUpDown(-1);
            switchObject.setTargetValue(1);
        } else if (command == CommandBlindsUp) {
            switchObject.setUpDown(1);
            switchObject.setTargetValue(0);
        } else if (command == CommandStop || command == CommandBlindsStepDown || command == CommandBlindsStepUp) {
            // A stop, or a blinds step, freezes the target at the current position, so the
            // simulation timer below has nothing left to move.
            if (switchObject.getType() == SwitchTypeBlinds || switchObject.getType() == SwitchTypeShutters) {
                switchObject.setTargetValue(switchObject.getPosition());
            }
            switchObject.setUpDown(0);
        } else if (command == CommandClimateTemp) {
            switchObject.setDisplayedValue(switchObject.displayedTemperatureForTargetTemperature(switchObject.getTargetValue()));
        } else if (command == CommandClimateComfort) {
            // Each comfort, standby, night or protection command sets the mode bit, combined with
            // the heating bit, in the second target value. The lower four bits are the ones
            // covered by ThermostatModeMask. For example, comfort gives 1 | 32 = 33.
            switchObject.setTargetValue2(ThermostatModeComfort | ThermostatModeHeating);
            switchObject.setDisplayedValue(switchObject.displayedTemperatureForTargetTemperature(switchObject.getTargetValue()));
        } else if (command == CommandClimateStandby) {
            switchObject.setTargetValue2(ThermostatModeStandby | ThermostatModeHeating);
            switchObject.setDisplayedValue(switchObject.displayedTemperatureForTargetTemperature(switchObject.getTargetValue()));
        } else if (command == CommandClimateNight) {
            switchObject.setTargetValue2(ThermostatModeNight | ThermostatModeHeating);
            switchObject.setDisplayedValue(switchObject.displayedTemperatureForTargetTemperature(switchObject.getTargetValue()));
        } else if (command == CommandClimateProtection) {
            switchObject.setTargetValue2(ThermostatModeProtection | ThermostatModeHeating);
            switchObject.setDisplayedValue(switchObject.displayedTemperatureForTargetTemperature(switchObject.getTargetValue()));
        } else if (command == CommandAuto) {
            // Auto sets the target to the midpoint, 0.5.
            switchObject.setTargetValue(0.5f);
        }

        // On KNX, the timers below animate the position locally toward the new target. On
        // Zeptrion, they only end a movement after a fixed time.
        if (!CommonApplication.isZeptrion()) {
            // A thermostat animates only when the displayed temperature differs from its current
            // position. Any running timer on the switch is removed first, so only one animation
            // per switch runs at a time.
            if ((switchObject.getType() == SwitchTypeThermostat) && (switchObject.getDisplayedValue() != switchObject.getPosition())) {
                
                // remove other timers
                switchObject.removeTimer();

                // A displayed value of Float.MAX_VALUE means no temperature is known, so no
                // animation is started.
                if (switchObject.getDisplayedValue() != Float.MAX_VALUE) {
                    // use a timer to simulate the temperature, one step per second
                    Timer temperatureTimer = new Timer();
                    
                    // create new timer
                    temperatureTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
    
                            // Once the position reaches the displayed value, the timer removes
                            // itself from the switch. The broadcast is still sent on every tick.
                            if (switchObject.getPosition() != switchObject.getDisplayedValue()) {
                                if (switchObject.getPosition() > switchObject.getDisplayedValue()) {
                                    // decrease position
                                    switchObject.increaseDecreasePositionValue(false);
                                    // This clamp is needed because one increment can step past a
                                    // target that is not a whole number of increments away.
                                    if (switchObject.getPosition() < switchObject.getDisplayedValue()) {
                                        switchObject.setPosition(switchObject.getDisplayedValue());
                                    }
    
                                } else {
                                    // increase position
                                    switchObject.increaseDecreasePositionValue(true);
                                    if (switchObject.getPosition() > switchObject.getDisplayedValue()) {
                                        switchObject.setPosition(switchObject.getDisplayedValue());
                                    }
                                }
                                
                                ApplicationDataService.getInstance().updateSwitch(switchObject);
                            } else {
                                switchObject.removeTimer();
                            }
                            
                            // use local broadcast to post the data locally
                            Context c = CommonApplication.getContext();
                            ContextUtils.sendLocalBroadcastForObject("ch.feller.common.onDataChanged", "Switch", 
                                    switchObject.getId(), c);
                        }
                    }, 500, 1000);
                    
                    // add timer to switch
                    switchObject.addTimer(temperatureTimer);
                }
            }

            // Blinds and shutters animate toward the target value at 10 steps per second, starting
            // after 500 ms. Unlike the thermostat, they broadcast only once, when the target is
            // reached.
            if (((switchObject.getType() == SwitchTypeBlinds) || switchObject.getType() == SwitchTypeShutters)
                    && (switchObject.getPosition() != switchObject.getTargetValue())) {
                
                // remove all other timers
                switchObject.removeTimer();

                // A target of Float.MAX_VALUE means no position is known, so nothing is animated.
                if (switchObject.getTargetValue() != Float.MAX_VALUE) {
                    // use a timer to simulate the position of the blinds (10 steps per second) 
                    Timer simulationTimer = new Timer();

                    // create new timer
                    simulationTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
    
                            // Each tick also writes the switch through ApplicationDataService. The
                            // final tick only removes the timer and broadcasts.
                            if (switchObject.getPosition() != switchObject.getTargetValue()) {
                                if (switchObject.getPosition() > switchObject.getTargetValue()) {
                                    // decrease position
                                    switchObject.increaseDecreasePositionValue(false);
                                    if (switchObject.getPosition() < switchObject.getTargetValue()) {
                                        switchObject.setPosition(switchObject.getTargetValue());
                                    }
                                } else {
                                    // increase position
                                    switchObject.increaseDecreasePositionValue(true);
                                    if (switchObject.getPosition() > switchObject.getTargetValue()) {
                                        switchObject.setPosition(switchObject.getTargetValue());
                                    }
                                }
                                
                                ApplicationDataService.getInstance().updateSwitch(switchObject);
                            } else {
                                switchObject.removeTimer();
                                
                                // use local broadcast to post the data locally
                                Context c = CommonApplication.getContext();
                                ContextUtils.sendLocalBroadcastForObject("ch.feller.common.onDataChanged", "Switch", 
                                        switchObject.getId(), c);
                            }
                        }
                    }, 500, 100);
    
                    // add timer to switch
                    switchObject.addTimer(simulationTimer);
                }
            }
        } else {
            // On Zeptrion, blinds keep no simulated position. upDown and a target of 1 mean
            // "moving", and a one-shot timer resets both to 0 when the movement should be over.
            if ((switchObject.getType() == SwitchTypeBlinds) || switchObject.getType() == SwitchTypeShutters) {
            
                // remove all other timers
                switchObject.removeTimer();
                // The default movement time is 300 ms, which the step commands keep. An interval
                // of 0 means stop now, with no timer.
                long interval = 300;
                
                // reset to default command
                if (command == CommandStop) {
                    switchObject.setUpDown(0);
                    switchObject.setTargetValue(0);
                    interval = 0;
                } else {
                    // stop current command, start new command
                    if ((switchObject.isUpDown() == 1) && (command != CommandOn) && (command != CommandUp)) {
                        switchObject.setUpDown(0);
                        switchObject.setTargetValue(0);
                        interval = 0;
                    } else if ((switchObject.isUpDown() == -1) && (command != CommandOff) && (command != CommandDown)) {
                        switchObject.setUpDown(0);
                        switchObject.setTargetValue(0);
                        interval = 0;
                    } else if ((command == CommandOn) || (command == CommandUp)) {
                        switchObject.setUpDown(1);
                        switchObject.setTargetValue(1);
                        if (command == CommandUp) {
                            // Up and Down run a full movement, allowed 60 s. On and Off are
                            // allowed 5 s.
                            interval = 60000;
                        } else {
                            interval = 5000;
                        }
                    } else if ((command == CommandOff) || (command == CommandDown)) {
                        switchObject.setUpDown(-1);
                        switchObject.setTargetValue(1);
                        if (command == CommandDown) {
                            interval = 60000;
                        } else {
                            interval = 5000;
                        }
                    } else if (command == CommandBlindsStepUp) {
                        switchObject.setUpDown(1);
                        switchObject.setTargetValue(1);
                    } else if (command == CommandBlindsStepDown) {
                        switchObject.setUpDown(-1);
                        switchObject.setTargetValue(1);
                    } else {
                        interval = 0;
                    }
                }
                
                // start a timer
                if (interval > 0) {
                    // use a timer to stop the movement after the interval
                    Timer stopTimer = new Timer();

                    // create new timer
                    stopTimer.schedule(new TimerTask() {
                        // When the time is up, the movement is reset to idle and the UI is
                        // notified. Because any previous timer was removed above, only the latest
                        // command's timer can fire.
                        @Override
                        public void run() {
                            switchObject.setUpDown(0);
                            switchObject.setTargetValue(0);
                            ApplicationDataService.getInstance().updateSwitch(switchObject);
                            ContextUtils.sendLocalBroadcastForObject("ch.feller.common.onDataChanged", "Switch", 
                                                                switchObject.getId(), context);
                        }
                    }, interval);

                    // add timer to switch
                    switchObject.addTimer(stopTimer);
                }
            }
        }
        
        // update the switch, send the local broadcast
        ApplicationDataService.getInstance().updateSwitch(switchObject);
        
        // use local broadcast to post the data locally
        ContextUtils.sendLocalBroadcastForObject("ch.feller.common.onDataChanged", "Switch", switchObject.getId(), 
                                                context);
    }

    /**
     * tells wether a switch is ready to be sent This code assumes that there is only one gateway sending data.
     * 
     * @param switchId
     *            long
     * @return true if the switch is ready to be sent
     */
    public boolean isSwitchReady(long switchId) {
        // Commands to the same switch are throttled to at least 300 ms apart. A switch that has
        // never sent a command, which is stored as 0, is always ready. This assumes a single
        // gateway is sending.
        long dateOfLastCommand = getDateOfLastCommandForSwitch(switchId);
        long difference = (System.currentTimeMillis() - dateOfLastCommand);
        return (dateOfLastCommand == 0) || (difference >= 300);
    }

    /**
     * update the timestamp of the last command for switch
     * 
     * @param switchId
     *            long
     * @param lastCommandTimestamp
     *            long
     */
    public void setDateOfLastCommandForSwitch(long switchId, long lastCommandTimestamp) {
        dateOfLastCommandForSwitches.put(switchId, lastCommandTimestamp);
    }

    /**
     * returns the date of last command for a specific switch
     * 
     * @param switchId
     *            long
     * @return date of last command in MS
     */
    public long getDateOfLastCommandForSwitch(long switchId) {
        // An unknown switch id reads as 0, which isSwitchReady treats as "never sent".
        if (dateOfLastCommandForSwitches.containsKey((Long) switchId)) {
            return dateOfLastCommandForSwitches.get(switchId);
        }
        return 0;
    }

    /**
     * returns true if local data should be overwritten by discovered data
     * 
     * @return true if local data should be overwritten
     */
    public boolean isOverwriteLocalData() {
        return overwriteLocalData;
    }

    /**
     * set to true if local data should be overwritten by discovered
     * 
     * @param overwriteLocalData
     *            boolean
     */
    public void setOverwriteLocalData(boolean overwriteLocalData) {
        this.overwriteLocalData = overwriteLocalData;
    }

    /**
     * tells wether we should stay connected or not
     * 
     * @return boolean
     */
    public boolean shouldStayConnected() {

        // Returns true when the active site has at least one gateway whose reachable flag is 1.
        // With no active site, it returns false.
        Site site = ApplicationDataService.getInstance().getActiveSite();
        if (site != null) {
            for (Gateway gateway: ApplicationDataService.getInstance().getAvailableGateways(ApplicationDataService.getInstance().getActiveSite())) {
                if (gateway.getReachable() == 1) {
                    return true;
                }
            }
        }
        return false;
    }

    // generic method in which the application can send / receive messages //////////////////////

    /**
     * delete a scene and all associated actions from the gateway. Triggers UI refresh on completion
     * @param scene Scene
     */
    public void requestDeleteScene(final Scene scene) {
    }

    /**
     * run a scene
     * @param scene Scene
     */
    public void requestRunScene(final Scene scene) {
    }

    /**
     * update scheduler mode
     * @param schedulerMode int
     */
    public void requestSchedulerMode(final int schedulerMode) {

        // use a timer to simulate immediate response
        new Handler().postDelayed(new Runnable() {
            // The base class has no gateway to talk to, so it answers with sync info 21 after 1 s,
            // as if the request had succeeded. Subclasses that really send the request override
            // this.
            public void run() {
                ContextUtils.sendLocalBroadcastForSyncInfo(21, context);
            }
        }, 1000);
    }

    /**
     * update scheduler
     * 
     * @param scheduler
     *            Scheduler
     */
    public void requestUpdateScheduler(final Scheduler scheduler) {
        // This delegates with justOn set to false. The base implementation ignores justOn and only
        // sends the delayed sync info.
        requestUpdateScheduler(scheduler, false);
    }

    /**
     * update the scheduler
     * 
     * @param scheduler
     *            Scheduler
     * @param justOn
     *            boolean
     */
    public void requestUpdateScheduler(final Scheduler scheduler, boolean justOn) {

        // use a timer to simulate immediate response
        new Handler().postDelayed(new Runnable() {
            public void run() {
                ContextUtils.sendLocalBroadcastForSyncInfo(21, context);
            }
        }, 1000);
    }

    /**
     * delete a scheduler. Triggers UI refresh on completion
     * @param scheduler Scheduler
     */
    public void requestDeleteScheduler(final Scheduler scheduler) {
    }

    /**
     * calls the callback for retrieving all scenes for a site. Triggers UI refresh on completion
     * 
     */
    public void requestGetAllScenes() {

        // use a timer to simulate immediate response
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // The base implementation only posts sync info 3 after 1 s, without fetching
                // anything.
                ContextUtils.sendLocalBroadcastForSyncInfo(3, context);
            }
        }, 1000);
    }

    /**
     * calls the callback for updating a scene
     * 
     * @param scene
     *            Scene
     */
    public void requestUpdateScene(final Scene scene) {

        // use a timer to simulate immediate response
        new Handler().postDelayed(new Runnable() {
            public void run() {
                ContextUtils.sendLocalBroadcastForSyncInfo(21, context);
            }
        }, 1000);
    }

    /**
     * calls the callback for retrieving all schedulers for a site
     */
    public void requestGetAllSchedulers(final Site site) {

        // use a timer to simulate immediate response
        new Handler().postDelayed(new Runnable() {
            public void run() {
                ContextUtils.sendLocalBroadcastForSyncInfo(3, context);
            }
        }, 1000);    
    }

    /**
     * retrieves all schedulers for the site of the switch
     * 
     * @param s
     *            Switch
     */
    public void requestGetAllSchedulers(Switch s) {
        // Requires the switch to have a gateway, and that gateway to have a site.
        requestGetAllSchedulers(s.getGateway().getSite());
    }

    /**
     * retrieves gateway details for the specified gateway. Triggers a UI refresh on completion
     * 
     * @param g Gateway
     */
    public void requestGatewayDetailsForGateway(final Gateway g) {

        // use a timer to simulate immediate response
        new Handler().postDelayed(new Runnable() {
            public void run() {

                // format date
                DateFormat sdfDateTime = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL);
                String dateString = sdfDateTime.format(new Date());
                g.setDate(dateString);

                ApplicationDataService.getInstance().updateGateway(g);
            }
        }, 1000);
    }

    /**
     * requests the smart fron id for the given Gateway
     *
     * @param gateway gateway to request led for
     * @param completionListener completionListener to be called on completion
     */
    public void requestSmartFrontIdForGateway(final Gateway gateway, final CompletionListener completionListener) {
        // do nothing
    }

    /**
     * Request the cylic update on the smart front led for the gateway
     *
     * @param gateway Gateawy
     */
    public void requestSmartFrontLed(final Gateway gateway) {
        // do nothing
    }

    /**
     * Request request stop updating on the smart front led for the gateway
     *
     * @param gateway Gateway
     */
    public void requestSetSmartFrontLedForGateway(Gateway gateway) {
        // do nothing
    }

    /**
     * requests recording or playback on presence simulation
     *
     * @param updateRecording updateRecording
     */
    public void requestUpdatePresence(final boolean updateRecording) {
        // do nothing
    }

    /**
     * update firmware for gateway. return true is request is supported and sent, false otherwise
     *
     * @param gateway Gateway
     * @return true if update in progress
     */
    public boolean requestUpdateFirmwareForGateway(final Gateway gateway) {
        // The base implementation does not support firmware updates, so it always reports that no
        // update was started.
        return false;
    }

    /**
     * call the smart button notification callback
     *
     * @param gatewayIds List<Integer>
     */
    public void requestSmartButtonNotification(List<Integer> gatewayIds) {
        // do nothing
    }

    /**
     * request the smart button
     * @param site Site
     * @param store boolean
     */
    public void requestSmartButtonProgram(Site site, boolean store) {
        // do nothing
    }

    /**
     * store to the smart button a particular scene for a particular gateway
     * 
     * @param gw
     *            Gateway
     * @param sc
     *            Scene
     */
    public void requestSmartButtonStore(Gateway gw, Scene sc) {
        // do nothing
    }

    /**
     * resume operation
     */
    public void resume() {
    }

    /**
     * pause operation
     */
    public void pause() {
    }

    /**
     * start indications
     */
    public void startIndications() {
        startIndicationSessionForActiveSite();
    }

    /**
     * stop indications
     */
    public void stopIndications() {
        stopIndicationSessionForActiveSite();
    }

    /**
     * update the site after it was discovered
     * 
     * @param discoveredGateways
     *            List (of Gateway)
     * @param addedGateways
     *            List (of Gateway)
     */
    public void updateSiteAfterDiscovery(List<Gateway> discoveredGateways, List<Gateway> addedGateways) {
        
        // retrieve data to store
        Site site = null;
        // The ssid of the last discovered gateway is the one used for the whole site assignment
        // below. All discovered gateways are marked reachable first.
        String ssid = null;

        // create or retrieve existing site
        for (Gateway gateway : discoveredGateways) {
            gateway.setReachable(1);
            ApplicationDataService.getInstance().updateGateway(gateway);
            ssid = gateway.getSsid();
        }
        
        // if we are connected with a vpn asign a site of the given name to the gateways
        if (!CommonApplication.isZeptrion() && NetworkUtils.isVpnConnected()) {
            Site newSite = null;
            for (Gateway gateway : discoveredGateways) {
                if (gateway.getSite() == null) {
                    newSite = new Site();
                    newSite.setTitle(gateway.getTitle());
                    newSite.addSsid(ssid);
                    ApplicationDataService.getInstance().insertSite(newSite);
                    ApplicationDataService.getInstance().fillDefaultValuesToSite(newSite);
                    gateway.setSiteId(newSite.getId());
                    ApplicationDataService.getInstance().updateGateway(gateway);
                }
            }
            if (newSite != null) {
                ApplicationDataService.getInstance().setActiveSite(newSite);
            }
        } else if (discoveredGateways.size() != 0 && ssid != null && ssid.length() != 0 && !NetworkUtils.isVpnConnected()) {
    
            // check here if there is a site which is assigned to the gateway and if multiple sites regard
            // only sites with ssid or already existing sites
            HashSet<Site> availableSites = new HashSet<Site>();
            // Only Zeptrion gateways outside an access-point ssid let their existing site take
            // part in the choice. In every other case, availableSites stays empty and the site is
            // found by ssid or created.
            boolean isSsidPreferredGateway = false;
            
            // only zeptrion gateways outside of an access point ssid keep their existing sites
            if (CommonApplication.isZeptrion() && !NetworkUtils.isAccessPointSsid(ssid)) {
                isSsidPreferredGateway = true;
            }
            
            // check available sites
            for (Gateway g : discoveredGateways) {
                Site s = g.getSite();
                // Sites whose ssid is an access-point ssid are never reused for the choice.
                if (s != null && !NetworkUtils.isAccessPointSsid(s.getSsid())) { 

                    // we use that site for all gateways
                    if (isSsidPreferredGateway) {
                        availableSites.add(s);
                    }
                }
            }
    
            // if no site is defined by the existing gateways regard the existing sites or create it
            if (availableSites.size() == 0) {
                // With no usable site from the gateways, the site stored for this ssid is used. If
                // there is none, a new one is created. The placeholder "<unknown ssid>" is titled
                // "Home".
                site = ApplicationDataService.getInstance().siteForSsid(ssid);
                if (site == null) {
                    site = new Site();
                    site.setTitle(ssid.equals("<unknown ssid>") ? "Home" : ssid);
                    site.addSsid(ssid);
                    ApplicationDataService.getInstance().insertSite(site);
                    ApplicationDataService.getInstance().fillDefaultValuesToSite(site);
                    ContextUtils.sendLocalBroadcastForObject("ch.feller.common.onDataChanged", Entity.SITE.getValue(), site.getId(), context);
                }
            } else if (availableSites.size() == 1) {
                // if a site is defined select it
                Iterator<Site> it = availableSites.iterator();
                site = it.next();
            } else {
    
                // regard the site that was created last
                long lastCreationDate = System.currentTimeMillis();
                for (Site s : availableSites) {
                    if ((s.getCreationDate() - lastCreationDate <= 0)
                            && !NetworkUtils.isAccessPointSsid(s.getSsid())) {
                        lastCreationDate = s.getCreationDate();
                        site = s;
                    }
                }
            }
    
            // return in this case
            if (site == null) {
                // Returning here also skips the cleanup of empty sites and unassigned gateways.
                return;
            }
    
            // assign ssid to site
            site.addSsid(ssid);
            String[] ssids = site.getSsids();
            // A site with more than one ssid drops its access-point ssids, so the current network
            // ssid stays bound to the site. If the current ssid is itself an access-point ssid, it
            // is dropped too.
            if (ssids.length > 1) {
                ArrayList<String> newSsids = new ArrayList<String>();
                for (String s : ssids) {
                    if (!NetworkUtils.isAccessPointSsid(s)) {
                        newSsids.add(s);
                    }
                }
                site.setSsids(newSsids.toArray(new String[newSsids.size()]));
            }
            // A site still titled with an access-point ssid is renamed after the current network.
            if (NetworkUtils.isAccessPointSsid(site.getTitle())) {
                site.setTitle(ssid.equals("<unknown ssid>") ? "Home" : ssid);
            }
            ApplicationDataService.getInstance().updateSite(site);
    
            // use existing site
            ApplicationDataService.getInstance().setActiveSite(site);
    
            // assign the site to the gateways
            for (Gateway g : discoveredGateways) {
                // A gateway is written only when its site actually changes.
                if (g.getSite() == null || g.getSiteId() != site.getId()) {
                    g.setSiteId(site.getId());
                    ApplicationDataService.getInstance().updateGateway(g);
                }
            }
        }
        
        // remove all sites which have no gateways
        boolean siteDeleted = false;
        // This cleanup runs for every path that reaches it, including the VPN path. It deletes
        // sites left without gateways and then deletes gateways that have no site. A single
        // broadcast with id 0 covers all deleted sites.
        for (Site site2 : ApplicationDataService.getInstance().getEmptySites()) {
            ApplicationDataService.getInstance().deleteSite(site2);
            siteDeleted = true;
        }
        if (siteDeleted) {
            ContextUtils.sendLocalBroadcastForObject("ch.feller.common.onDataChanged", Entity.SITE.getValue(), 0, context);
        }

        // remove all available gateways which are not assigned to sites
        for (Gateway gateway: ApplicationDataService.getInstance().getAvailableGateways()) {
            if (gateway.getSite() == null) {
                ApplicationDataService.getInstance().deleteGateway(gateway);
            }
        }
    }
    
    /**
     * requests the ntp for a gateway
     * 
     * @param gateway gateway
     * @param completionListener CompletionListener
     */
    public void requestNtpForGateway(Gateway gateway, final CompletionListener completionListener) {
        Log.d(CommonApplication.LOG_TAG, "request Ntp for " + gateway.getTitle());
        
        // send back a success on completion listener
        if (completionListener != null) {
            // Without a gateway to query, the base implementation reports success after 100 ms.
            // With a null listener it only logs.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    completionListener.onCompletion(true, null);                
                }
            }, 100);
        }
    }
    
    /**
     * overwrite the local model with detected data
     * @param discoveredGateways List (of Gateway)
     */
    public abstract void overwriteLocalData(List<Gateway> discoveredGateways);
    
    /**
     * returns the context
     * @return Context
     */
    public Context getContext() {
        return context;
    }

    /**
     * returns the web services object
     * @return WebServices
     */
    public WebServices getWebServices() {
        return webServices;
    }

    /**
     * start receiving indications for this gateway if connected
     * 
     */
    public abstract void startIndicationSessionForActiveSite();

    /**
     * discovery in progress
     * 
     * @return discovery in progress
     */
    public boolean isDiscoveryInProgress() {
        return discoveryInProgress;
    }

    /**
     * returns show warning when discovery failed
     * 
     * @return flag showWarningWhenDiscoveryFailed
     */
    public boolean isShowWarningWhenDiscoveryFailed() {
        return showWarningWhenDiscoveryFailed;
    }

    /**
     * sets show warning when discovery failed
     * 
     * @param showWarningWhenDiscoveryFailed flag showWarningWhenDiscoveryFailed
     */
    public void setShowWarningWhenDiscoveryFailed(boolean showWarningWhenDiscoveryFailed) {
        this.showWarningWhenDiscoveryFailed = showWarningWhenDiscoveryFailed;
    }

    /**
     * gets flag avoidDiscoveryOnNetworkChange
     * 
     * @return the avoidDiscoveryOnNetworkChange
     */
    public boolean isAvoidDiscoveryOnNetworkChange() {
        return avoidDiscoveryOnNetworkChange;
    }

    /**
     * sets flag avoidDiscoveryOnNetworkChange
     * 
     * @param avoidDiscoveryOnNetworkChange avoidDiscoveryOnNetworkChange
     */
    public void setAvoidDiscoveryOnNetworkChange(boolean avoidDiscoveryOnNetworkChange) {
        this.avoidDiscoveryOnNetworkChange = avoidDiscoveryOnNetworkChange;
    }

    /**
     * gets flag shoulDiscover
     * 
     * @return the shouldDiscover
     */
    public boolean isShouldDiscover() {
        return shouldDiscover;
    }

    /**
     * should discover
     * 
     * @param shouldDiscover boolean
     */
    public void setShouldDiscover(boolean shouldDiscover) {
        this.shouldDiscover = shouldDiscover;
    }

    /**
     * returns true if there is a indication session running
     * @return boolean
     */
    public boolean isIndicationSessionRunning() {
        return isIndicationSessionRunning;
    }

    /**
     * stop receiving indications for this gateway if connected
     * 
     */
    public abstract void stopIndicationSessionForActiveSite();
    
    // broadcast for screen, app state and network changes
    protected BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent intent) {
    
            // The first four branches only record state. Network changes also re-evaluate
            // availability and may request a new discovery. All events then fall through to the
            // indication check below.
            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                isScreenOn = true;
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                isScreenOn = false;
            } else if (intent.getAction().equals("ch.feller.common.onAppForeground")) {
                isAppInForeground = true;   
            } else if (intent.getAction().equals("ch.feller.common.onAppBackground")) {
                isAppInForeground = false;
            } else if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                    || intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                // The network counts as available only with an IP address and also Wi-Fi, a VPN or
                // a panel device.
                isNetworkAvailable = ((NetworkUtils.getIPAddress(true) != null) && (NetworkUtils.isPanel() || NetworkUtils.checkWiFiConnection(context) || NetworkUtils.isVpnConnected()));
                // A new discovery is requested only on Wi-Fi without a VPN, and only when it has
                // not been suppressed through avoidDiscoveryOnNetworkChange.
                if (NetworkUtils.checkWiFiConnection(context) && !NetworkUtils.isVpnConnected() && !avoidDiscoveryOnNetworkChange) {
                    shouldDiscover = true;
                }
            }
            
            // start the indication session
            boolean isConsumer = checkConsumerWidgets(context);
            boolean isPanelDevice = NetworkUtils.isPanel();
            // Indications run while the screen is on and the network is available, and either the
            // app is in the foreground or a panel device shows a large widget with a switch. A
            // session is started or stopped only when the wanted state differs from the running
            // one.
            boolean wantsIndication = isScreenOn && isNetworkAvailable && 
                    (isAppInForeground || (isConsumer && isPanelDevice));
            if (!isIndicationSessionRunning && wantsIndication) {
                startIndicationSessionForActiveSite();
            } else if (isIndicationSessionRunning && !wantsIndication) {
                stopIndicationSessionForActiveSite();
            }
        }
    };
    
    /**
     * checks if there is a large widget showing an existing switch
     * 
     * @param context Context
     * @return true or false
     */
    private boolean checkConsumerWidgets(Context context) {
        boolean isConsumer = false;
        // Widget settings are read per widget id from the scene widget preferences. A widget
        // counts only if its entity is a switch and that switch still exists.
        SharedPreferences prefs = context.getSharedPreferences("ch.feller.common.widget.SceneAppWidget", 0);

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Get all ids
        ComponentName thisWidget = new ComponentName(context, AppWidgetLarge.class);
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        for (int i = 0; i < allWidgetIds.length; i++) {
            String entity = prefs.getString("widget_entity_" + allWidgetIds[i], null);
            long itemId = prefs.getLong("widget_item_id_" + allWidgetIds[i], 0);
            if ((entity != null) && entity.equals(Entity.SWITCH.getValue())
                    && (ApplicationDataService.getInstance().getSwitchById(itemId) != null)) {
                isConsumer = true;
                break;
            }
        }
        
        return isConsumer;
    }
    
    /**
     * returns the version of the firmware that is alerted
     * @return version 
     */
    public String alertWhenFirmwareVersionOlderThan() {
        return null;
    }

    /**
     * returns the current firmware version
     * @return version 
     */
    public String currentFirmwareVersion() {
        return null;
    }
    
    /**
     * checks if there is a outdated firmware version
     * 
     * @param gateways gateways
     */
    protected void checkFirmwareVersion(List<Gateway> gateways) {
        boolean alertUpdate = false;
        for (Gateway gw: gateways) {
            if (gw.getFirmware() != null) {
                // versionCompare returning -1 marks a gateway firmware older than the threshold.
                // Gateways with no firmware string are skipped.
                boolean foundOlderFirmware = (StringUtils.versionCompare(gw.getFirmware(), 
                        SynchronizationManager.sharedInstance().alertWhenFirmwareVersionOlderThan()) == -1);
                alertUpdate |= foundOlderFirmware;
            }
        }
        
        // prompt for the firmware update at most once a day
        if (alertUpdate) {
            // Over a VPN, no firmware prompt is shown.
            if (!NetworkUtils.isVpnConnected()) {
                long lastAlertDate = 
                        PreferenceManager.getDefaultSharedPreferences(context).getLong(LAST_NEEDS_FIRMWARE_UPDATE_PROMPT_TIME, 0);
                // The prompt, sync info 20, is sent if it was never shown or if more than a day
                // has passed. For example, last shown 25 h ago gives last - now = -25 h, which is
                // below -24 h. The time is then stored so the next day's check works.
                if (lastAlertDate == 0 || lastAlertDate - System.currentTimeMillis() < -TIME_BETWEEN_ASKING_FOR_FIRMWARE_UPDATE) {
                    ContextUtils.sendLocalBroadcastForSyncInfo(20, context);
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(
                            LAST_NEEDS_FIRMWARE_UPDATE_PROMPT_TIME, System.currentTimeMillis()).apply();
                }
            }
        }
    }
}
