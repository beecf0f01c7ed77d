package ch.feller.common.data;

import ch.feller.common.ApplicationDataService;
import ch.feller.common.CommonApplication;
import ch.feller.common.R;
import ch.feller.common.communication.SynchronizationManager;
import ch.feller.common.utils.data.ContextUtils;
import ch.feller.common.utils.data.StringUtils;
import ch.feller.common.utils.settings.SettingsManager;

import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import nl.qbusict.cupboard.annotation.Ignore;

/**
 * Data for gateway devices.
 *
 */
@SuppressWarnings({"unused", "RedundantSuppression"})
public class Gateway extends DataObject implements Comparable<Gateway> {

    public static final int GATEWAY_INACTIVE = 0;
    public static final int GATEWAY_ACTIVE = 1;
    public static final int GATEWAY_ACTIVITY_UNKNOWN = -1;

    public static final int GATEWAY_REACHABLE_FAIL = 0;
    public static final int GATEWAY_REACHABLE_OK = 1;

    /**
     * family unset
     */
    public static final int GATEWAY_FAMILY_UNSET = 0;

    /**
     * The Zeptrion family
     */
    public static final int GATEWAY_FAMILY_ZEPTRION = 11;

    /**
     * The Knx V1.0 Gateway Family
     */
    public static final int GATEWAY_FAMILY_KNX_V1 = 21;

    /**
     * The Knx V2.0 Gateway Family
     */
    public static final int GATEWAY_FAMILY_KNX_V2 = 22;

    /**
     * The Sonos gateway
     */
    public static final int GATEWAY_FAMILY_SONOS = 100;

    /**
     * No firmware update
     */
    public static final int GATEWAY_FIRMWARE_STATUS_OK = 0;

    /**
     * Temporary firmware update ready
     */
    public static final int GATEWAY_FIRMWARE_STATUS_TEMPORARY_UPDATE_READY = 1;

    /**
     * Permanent firmware upgrade ready
     */
    public static final int GATEWAY_FIRMWARE_STATUS_PERMANENT_UPDATE_READY = 2;

    /**
     * Device is currently upgrading firmware
     */
    public static final int GATEWAY_FIRMWARE_STATUS_UPGRADE = 3;

    /**
     * Last firmware upgrade failed
     */
    public static final int GATEWAY_FIRMWARE_STATUS_UPGRADE_FAILED = 4;

    /**
     * Symbol.
     */
    private String symbol;

    /**
     * MAC address.
     */
    private String macAddress;

    /**
     * Serial number.
     */
    private String serialNumber;

    /**
     * Order.
     */
    @SerializedName("order")
    private int sortOrder;

    /**
     * Firmware version.
     */
    private String firmware;

    /**
     * Bootloader version.
     */
    private String bootloader;

    /**
     * Hardware type.
     */
    private String hardwareType;

    /**
     * Title.
     */
    private String title;

    /**
     * WiFi mode.
     */
    private int mode;

    /**
     * Use AutoIP.
     */
    private int useAutoIp;

    /**
     * Site ID.
     */
    private long siteId;

    /**
     * URL.
     */
    private String url;

    /**
     * Address.
     */
    private String address;

    /**
     * Stored username.
     */
    private String username;

    /**
     * Stored password.
     */
    private String password;

    /**
     * Store credentials.
     */
    private int storeCredentials;

    /**
     * Session ID.
     */
    private int sessionId;

    /**
     * Is gateway reachable?
     */
    private int reachable;

    /**
     * Received signal strength indication of WiFi connection.
     */
    private int rssi = -1000;

    /**
     * Don't show in UI.
     */
    private boolean hidden;

    /**
     * Progress of the firmware update in percent
     */
    private int progress = -1;

    /**
     * Date column
     */
    private String date;

    /**
     * Color value
     */
    private int color;

    /**
     * The intensity
     */
    private int intensity;

    /**
     * the frontSet of the module
     */
    private String frontSet;

    /**
     * The status of the firmware as one of the GATEWAY_FIRMWARE_STATUS_* constants
     */
    private int firmwareStatus;

    /**
     * The activity indicating if the gateway is inactive or active. {@link ch.feller.common.data.Gateway#GATEWAY_INACTIVE} = 0, {@link ch.feller.common.data.Gateway#GATEWAY_ACTIVE} = 1 or {@link ch.feller.common.data.Gateway#GATEWAY_ACTIVITY_UNKNOWN} = -1
     */
    private int active = GATEWAY_ACTIVE;

    /**
     * The ntp column
     */
    private String ntp;

    /**
     * The ssid column
     */
    private String ssid;

    /**
     * The bssid column
     */
    private String bssid;

    /**
     * The status light column
     */
    private String statusLight;

    /**
     * The gateway family as one of the GATEWAY_FAMILY_* constants
     */
    private int family;

    /**
     * Sonos ID
     */
    private long sonosId;

    /**
     * Access level.
     */
    private int accessLevel;

    /**
     * Whether this is a recorder module.
     */
    private boolean recording;

    /**
     * Memory-only association with WiFi networks.
     */
    @Ignore
    private List<Network> networks;

    /**
     * Memory-only association with the switches that use this gateway.
     */
    @Ignore
    private List<Switch> switches;

    /**
     * Memory-only URI of the site that this gateway is in.
     */
    @Ignore
    private String siteUri;

    /**
     * Maps the JSON field named "class"
     */
    @SerializedName("class")
    @Ignore
    private String classname;

    /**
     * Get Address.
     *
     * @return Address.
     */
    public String getAddress() {
        return address;
    }

    /**
     * Set address.
     *
     * @param address Address to be set.
     */
    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * Get MAC address.
     *
     * @return MAC address.
     */
    public String getMacAddress() {
        return (macAddress == null) ? "" : macAddress;
    }

    /**
     * Set MAC address.
     *
     * @param macAddress MAC address to be set.
     */
    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    /**
     * Get Access Point Mode.
     *
     * @return Access Point Mode.
     */
    public int getMode() {
        return mode;
    }

    /**
     * Set Access Point Mode.
     *
     * @param mode Access Point Mode to be set.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Get Order in Site.
     *
     * @return Order in Site.
     */
    public int getOrder() {
        return sortOrder;
    }

    /**
     * Set Order in Site.
     *
     * @param order Order in Site to be set.
     */
    public void setOrder(int order) {
        this.sortOrder = order;
    }

    /**
     * Get Site ID.
     *
     * @return Site ID.
     */
    public long getSiteId() {
        return siteId;
    }

    /**
     * Set Site ID.
     *
     * @param siteId Site ID to be set.
     */
    public void setSiteId(long siteId) {
        this.siteId = siteId;
    }

    /**
     * Get Password.
     *
     * @return Password.
     */
    public String getPassword() {
        return password;
    }

    /**
     * Set Password
     *
     * @param password Password to be set.
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Get Serial Number.
     *
     * @return Serial Number.
     */
    public String getSerialNumber() {
        return serialNumber;
    }

    /**
     * Set Serial Number.
     *
     * @param serialNumber Serial Number to be set.
     */
    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    /**
     * Get Session ID.
     *
     * @return Session ID.
     */
    public int getSessionId() {
        return sessionId;
    }

    /**
     * Set Session ID.
     *
     * @param sessionId Session ID.
     */
    public void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * Get store credentials value.
     *
     * @return Store credentials.
     */
    public int getStoreCredentials() {
        return storeCredentials;
    }

    /**
     * Store credentials value.
     *
     * @param storeCredentials Store credentials to be set.
     */
    public void setStoreCredentials(int storeCredentials) {
        this.storeCredentials = storeCredentials;
    }

    /**
     * @return The current firmware version
     */
    public static String firmwareVersion() {
        // A stored temporary firmware takes precedence over the synchronized version only while
        // its validity timestamp, in epoch milliseconds, is still in the future; once it expires,
        // or if it was never set, the current version from SynchronizationManager is returned.
        if (SettingsManager.getInstance().getLongForKey("TemporaryFirmwareValidity") - System.currentTimeMillis() > 0) {
            return SettingsManager.getInstance().getStringForKey("TemporaryFirmwareVersion");
        } else {
            return SynchronizationManager.sharedInstance().currentFirmwareVersion();
        }
    }

    /**
     * Get the symbol font name for the gateway UI
     *
     * @return The symbol font name to display, or null to not display a symbol (on Zeptrion only; other gateways always get the full reception symbol)
     */
    public String getSymbol() {
        if (CommonApplication.isZeptrion()) {
            // The UPGRADE and UPGRADE_FAILED statuses both show the configuration symbol and take
            // precedence over reception; this relies on those two being the highest status values.
            if (firmwareStatus >= GATEWAY_FIRMWARE_STATUS_UPGRADE) {
                return "1658_Konfiguration";
            } else if (reachable == GATEWAY_REACHABLE_OK) {
                // Only a reachable Zeptrion shows reception bars. An unreachable one falls through
                // and returns null, and so does an rssi still at its -1000 default, because
                // symbolForRssi returns null for it.
                return Network.symbolForRssi(rssi);
            }
        } else {
            // Non-Zeptrion gateways always show the full four-bar symbol, whatever their reachable
            // or rssi values.
            return "1662_Empfang_4";
        }

        return null;
    }

    /**
     * Get subtitle
     *
     * @return Subtitle field
     */
    public String getSubtitle() {
        if (CommonApplication.isZeptrion()) {
            // list switch names in gateway
            StringBuilder builder = new StringBuilder();
            // The list returned by getAvailableSwitches is sorted in place, so whatever the data
            // service handed out is reordered as well.
            List<Switch> switches = ApplicationDataService.getInstance().getAvailableSwitches(this);

            // order by title
            Collections.sort(switches, new Comparator<Switch>() {
                // Switches with a null title sort after all titled ones. Two null titles compare
                // as 1 both ways, which breaks the Comparator contract; sorting mainly null-titled
                // lists can therefore give an unstable order or throw.
                public int compare(Switch lhs, Switch rhs) {
                    if (lhs.getTitle() == null) return 1;
                    else if (rhs.getTitle() == null) return -1;
                    else return lhs.getTitle().compareTo(rhs.getTitle());
                }
            });

            // The separator starts empty so the first listed title has no leading comma. For
            // example, switches "A", "B" and "C" with C's type 0 produce "A, B".
            String commaAndSpace = "";
            for (Switch switchX : switches) {
                // only show available & connected channels
                if (switchX.getType() > 0) {
                    builder.append(commaAndSpace).append(switchX.getTitle());
                    commaAndSpace = ", ";
                }
            }

            return builder.toString();
        } else {
            // Only GATEWAY_ACTIVE counts as active; GATEWAY_ACTIVITY_UNKNOWN (-1) is shown with
            // the inactive text.
            String activeText = CommonApplication.getContext().getString((getActive() == GATEWAY_ACTIVE) ? R.string.str_active : R.string.str_inactive);

            // check for username availability
            if (getUsername() != null && getUsername().length() > 0) {
                return activeText + " - " + getUsername();
            } else {
                return activeText;
            }
        }
    }

    /**
     * Set the symbol font name for the gateway UI
     *
     * @param symbol The symbol font name to set
     */
    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    /**
     * Get Title.
     *
     * @return Title.
     */
    public String getTitle() {
        return title;
    }

    /**
     * Set Title.
     *
     * @param title Title to be set.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Get URL.
     *
     * @return URL.
     */
    public String getUrl() {
        return (url != null) ? url.replaceAll("/$", "") : null;
    }

    /**
     * Set URL.
     *
     * @param url URL to be set.
     */
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Get use AutoIP setting.
     *
     * @return useAutoIP setting on or off.
     */
    public int getUseAutoIp() {
        return useAutoIp;
    }

    /**
     * Set use AutoIP.
     *
     * @param useAutoIp Toggles AutoIP on or off.
     */
    public void setUseAutoIp(int useAutoIp) {
        this.useAutoIp = useAutoIp;
    }

    /**
     * Get Username.
     *
     * @return Username.
     */
    public String getUsername() {
        return (username == null) ? "" : username;
    }

    /**
     * Set Username.
     *
     * @param username Username to be set.
     */
    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * Get reachable.
     *
     * @return Whether the Zeptrion link is marked as reachable.
     */
    public int getReachable() {
        return reachable;
    }

    /**
     * Set reachable.
     *
     * @param reachable Whether the Zeptrion is reachable.
     */
    public void setReachable(int reachable) {
        this.reachable = reachable;
    }

    /**
     * Set reachable, store the gateway and notify listeners if the value changed.
     *
     * @param reachable Whether the Zeptrion is reachable.
     */
    public void setReachableAndNotify(int reachable) {
        // The change is detected before the field is overwritten. The gateway is persisted on
        // every call, but broadcasts are sent only when the value actually changed.
        boolean changed = (this.reachable != reachable);
        this.reachable = reachable;
        ApplicationDataService.getInstance().updateGateway(this);

        if (changed) {
            List<Switch> switches = ApplicationDataService.getInstance().getAvailableSwitches(this);
            for (Switch switchX : switches) {
                // Each switch on this gateway is notified first, because its displayed state
                // depends on gateway reachability; the gateway itself is notified last.
                ContextUtils.sendLocalBroadcastForObject("ch.feller.common.onDataChanged", "Switch", switchX.getId(), CommonApplication.getInstance());
            }
            ContextUtils.sendLocalBroadcastForObject("ch.feller.common.onDataChanged", "Gateway", getId(), CommonApplication.getInstance());
        }
    }

    /**
     * Get Received Signal Strength Indication.
     *
     * @return RSSI.
     */
    public int getRssi() {
        return rssi;
    }

    /**
     * Set Received Signal Strength Indication.
     *
     * @param rssi RSSI to be set.
     */
    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    /**
     * Compares the gateway firmware version with the provided version
     *
     * @param version Version to compare with
     * @return returns true if the gateway has the provided version number or a higher one
     */
    public boolean firmwareHigherSameThan(String version) {
        if (getFirmware() != null) {
            // Any result other than -1 counts as equal or newer. A null firmware always counts as
            // older, so version-gated features stay disabled until the firmware is known.
            return StringUtils.versionCompare(getFirmware(), version) != -1;
        } else {
            return false;
        }
    }

    /**
     * Checks whether the gateway firmware is behind the current firmware version
     *
     * @return True only if the gateway firmware needs an update
     */
    public boolean firmwareNeedsUpdate() {
        // The status is refreshed on every call, so this reads settings and synchronization state
        // and may change firmwareStatus as a side effect.
        updateFirmwareStatus();

        // The UPGRADE and UPGRADE_FAILED statuses also count as needing an update.
        return (firmwareStatus > GATEWAY_FIRMWARE_STATUS_OK);
    }

    /**
     * Checks whether the gateway is upgrading
     *
     * @return True only if the gateway firmware is upgrading
     */
    public boolean firmwareIsUpgrading() {
        return (firmwareStatus == GATEWAY_FIRMWARE_STATUS_UPGRADE);
    }

    /**
     * Updates the firmware status
     */
    public void updateFirmwareStatus() {
        // While an upgrade is running or has failed, the status is left alone so settings do not
        // overwrite it; only setFirmwareStatus can clear it.
        if (firmwareStatus < GATEWAY_FIRMWARE_STATUS_UPGRADE) {
            int permanentFirmwareUpgradeFlag = SettingsManager.getInstance().getFirmwareUpgradeFlag();
            long temporaryFirmwareValidity = SettingsManager.getInstance().getLongForKey("TemporaryFirmwareValidity");

            // The permanent upgrade flag wins over a temporary firmware. A valid temporary
            // firmware applies only to modules whose hardwareType appears in the stored module
            // string, by substring match, so "v1" also matches inside "v10".
            if (permanentFirmwareUpgradeFlag == 1) {
                firmwareStatus = GATEWAY_FIRMWARE_STATUS_PERMANENT_UPDATE_READY;
            } else if (temporaryFirmwareValidity - System.currentTimeMillis() > 0) {
                String temporaryFirmwareModules = SettingsManager.getInstance().getStringForKey("TemporaryFirmwareModules");
                firmwareStatus = (hardwareType != null && temporaryFirmwareModules.contains(hardwareType)) ? GATEWAY_FIRMWARE_STATUS_TEMPORARY_UPDATE_READY : GATEWAY_FIRMWARE_STATUS_OK;
            } else {
                // With no known firmware and no flag or temporary firmware, the previous status is
                // kept unchanged.
                if (getFirmware() != null) {
                    firmwareStatus = (StringUtils.versionCompare(getFirmware(), SynchronizationManager.sharedInstance().currentFirmwareVersion()) != -1) ? GATEWAY_FIRMWARE_STATUS_OK : GATEWAY_FIRMWARE_STATUS_PERMANENT_UPDATE_READY;
                }
            }
        }
    }

    /**
     * Checks whether the gateway is using a version which has a certain bug regarding invalid character input on keyboards
     *
     * @return True only if the gateway is using a version which has the bug regarding the keyboards
     */
    public boolean needsInvalidCharactersWorkaround() {
        // Firmware below 01.07.00, or unknown firmware, needs the workaround.
        return !firmwareHigherSameThan("01.07.00");
    }

    /**
     * Determines if this is a v1 hardware module (a missing hardware type counts as v1)
     *
     * @return True if this is a v1 hardware module
     */
    public boolean isV1() {
        // A null hardwareType counts as v1 and never as v2, so isV1 and isV2 cannot both be true.
        // A value other than "v1" or "v2" makes both false.
        return (hardwareType == null || hardwareType.equals("v1"));
    }

    /**
     * Determines if this is a v2 hardware module
     *
     * @return True if this is a v2 hardware module
     */
    public boolean isV2() {
        return (hardwareType != null && hardwareType.equals("v2"));
    }

    /**
     * Get networks.
     *
     * @return Networks.
     */
    public List<Network> getNetworks() {
        return networks;
    }

    /**
     * Set networks.
     *
     * @param networks Networks to be set.
     */
    public void setNetworks(List<Network> networks) {
        this.networks = networks;
    }

    /**
     * Get site.
     *
     * @return Site.
     */
    public Site getSite() {
        return ApplicationDataService.getInstance().getSiteById(siteId);
    }

    /**
     * Set site.
     *
     * @param site Site to be set.
     */
    public void setSite(Site site) {
        // The site must be non-null and should already have its id, because only that id is kept.
        // Call getSite afterwards to look the site up again.
        this.siteId = site.getId();
    }

    /**
     * Get switches.
     *
     * @return Switches.
     */
    public List<Switch> getSwitches() {
        return switches;
    }

    /**
     * Set switches.
     *
     * @param switches Switches to be set.
     */
    public void setSwitches(List<Switch> switches) {
        this.switches = switches;
    }

    /**
     * Get class name.
     *
     * @return Class name.
     */
    public String getClassname() {
        return classname;
    }

    /**
     * Set class name.
     *
     * @param classname Class name to be set.
     */
    public void setClassname(String classname) {
        this.classname = classname;
    }

    /**
     * Get firmware version.
     *
     * @return Firmware version.
     */
    public String getFirmware() {
        return firmware;
    }

    /**
     * Set firmware version.
     *
     * @param firmware Firmware version to be set.
     */
    public void setFirmware(String firmware) {
        this.firmware = firmware;
    }

    /**
     * Get bootloader version.
     *
     * @return Bootloader version.
     */
    public String getBootloader() {
        return bootloader;
    }

    /**
     * Set bootloader version.
     *
     * @param bootloader Bootloader version to be set.
     */
    public void setBootloader(String bootloader) {
        this.bootloader = bootloader;
    }

    /**
     * Get site URL.
     *
     * @return Site URL.
     */
    public String getSiteUri() {
        return siteUri;
    }

    /**
     * Set site URL.
     *
     * @param siteUri Site URL to be set.
     */
    public void setSiteUri(String siteUri) {
        this.siteUri = siteUri;
    }

    public String getHardwareType() {
        return hardwareType;
    }

    public void setHardwareType(String hardwareType) {
        this.hardwareType = hardwareType;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getIntensity() {
        return intensity;
    }

    public void setIntensity(int intensity) {
        this.intensity = intensity;
    }

    public String getFrontSet() {
        return frontSet;
    }

    public void setFrontSet(String frontSet) {
        this.frontSet = frontSet;
    }

    public int getFirmwareStatus() {
        return firmwareStatus;
    }

    public void setFirmwareStatus(int firmwareStatus) {
        this.firmwareStatus = firmwareStatus;
    }

    public int getActive() {
        return active;
    }

    public void setActive(int active) {
        this.active = active;
    }

    public String getNtp() {
        return ntp;
    }

    public void setNtp(String ntp) {
        this.ntp = ntp;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getBssid() {
        return bssid;
    }

    public void setBssid(String bssid) {
        this.bssid = bssid;
    }

    public String getStatusLight() {
        return statusLight;
    }

    public void setStatusLight(String statusLight) {
        this.statusLight = statusLight;
    }

    public int getFamily() {
        return family;
    }

    public void setFamily(int family) {
        this.family = family;
    }

    public long getSonosId() {
        return sonosId;
    }

    public void setSonosId(long sonosId) {
        this.sonosId = sonosId;
    }

    public int getAccessLevel() {
        return accessLevel;
    }

    public void setAccessLevel(int accessLevel) {
        this.accessLevel = accessLevel;
    }

    public boolean isRecording() {
        return recording;
    }

    public void setRecording(boolean recording) {
        this.recording = recording;
    }

    @Override
    public int compareTo(Gateway another) {
        if (CommonApplication.isZeptrion()) {
            // Zeptrion gateways are ordered by title, and a null title on this gateway throws.
            // Other gateways are ordered by the numeric order field, with no overflow risk because
            // it uses comparisons rather than subtraction.
            return getTitle().compareTo(another.getTitle());
        } else {
            return (getOrder() < another.getOrder()) ? -1 : (getOrder() == another.getOrder()) ? 0 : 1;
        }
    }
}
