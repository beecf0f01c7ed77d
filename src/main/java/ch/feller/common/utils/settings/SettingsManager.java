/*
 * Stores and reads the app's preferences through one SharedPreferences instance held in a static
 * field, which the singleton and the static password helpers share. getInstance(Context) must run
 * first: it builds the singleton, sets prefs, and on first creation converts boolean and
 * button-count settings that older installs saved as strings. Typed getters supply fixed defaults,
 * getKeyOperationMode turns a function number into a button count, and the current site is saved
 * as both id and title so it can be found again later. Passwords are AES-encrypted, hex-encoded
 * and stored under a service/account key, and symbol titles come from a JSON asset that is loaded
 * once and then cached.
 */
package ch.feller.common.utils.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import ch.feller.common.ApplicationDataService;
import ch.feller.common.CommonApplication;
import ch.feller.common.data.Site;
import ch.feller.common.utils.data.JsonUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class SettingsManager {

    public static final String TEMPORARY_FIRMWARE_VALIDITY = "TemporaryFirmwareValidity";
    public static final String TEMPORARY_FIRMWARE_VERSION = "TemporaryFirmwareVersion";
    public static final String TEMPORARY_FIRMWARE_MODULES = "TemporaryFirmwareModules";

    public static final String CURRENT_SITE_ID_SETTINGS_KEY = "CurrentSiteIdSettingsKey";
    public static final String CURRENT_SITE_SETTINGS_KEY = "CurrentSiteSettingsKey";

    public static final String CONFIGURATION_PASSWORD = "configurationPassword";

    public static final String FIRMWARE_UPGRADE_FLAG = "firmwareUpgradeFlag";
    public static final String SETTINGS_LAST_VERSION_CODE = "LastVersionCode";
    public static final String SETTINGS_DEMO_SITE_SHOWN = "DemoSiteShown";
    public static final String SETTINGS_NUMBER_OF_BUTTONS_FOR_SWITCHABLE_LIGHTS = "NumberOfButtonsForSwitchableLights";
    public static final String SETTINGS_NUMBER_OF_BUTTONS_FOR_DIMMABLE_LIGHTS = "NumberOfButtonsForForDimmableLights";
    public static final String SETTINGS_NUMBER_OF_BUTTONS_FOR_BLINDS = "NumberOfButtonsForBlinds";
    public static final String SETTINGS_GESTURE_CONTROL_ACTIVE = "GestureControlActive";
    public static final String SETTINGS_LARGE_CELL_FOR_BLINDS = "LargeCellForBlinds";
    public static final String SETTINGS_SHOW_PASSWORDS = "showPasswords";
    public static final String SSID_PASSWORD_KEY = "SsidPassword";

    public static final String DISCOVERY_DISABLED = "DiscoveryDisabled";
    public static final String SETTINGS_LICENCE_AGREEMENT = "licence_agreement";
    public static final String DEVELOPER_MODE = "developerMode";

    /**
     * Encryption key
     */
    static final byte[] rawKey = new byte[]{(byte) 0x00, (byte) 0x01, (byte) 0x02, (byte) 0x03, (byte) 0x04,
            (byte) 0x05, (byte) 0x06, (byte) 0x07, (byte) 0x08, (byte) 0x09, (byte) 0x0a, (byte) 0x0b, (byte) 0x0c,
            (byte) 0x0d, (byte) 0x0e, (byte) 0x0f};


    private static SettingsManager instance;
    /**
     * Static, so it outlives any one instance. It stays null until the constructor runs, and the
     * static password methods fail until then.
     */
    protected static SharedPreferences prefs;

    /**
     * Null until the first getArrayWithAllSymbols call fills it. After that the same list is
     * returned for the rest of the instance's life.
     */
    private List<JsonObject> arrayWithAllSymbols = null;

    private Context context;

    /**
     * Only the first call's context is kept. Later calls ignore their argument and return the
     * existing instance, so checkSettings runs once per process.
     */
    public static SettingsManager getInstance(Context context) {
        if (instance == null) {
            instance = new SettingsManager(context);
            instance.checkSettings();
        }

        return instance;
    }

    /**
     * Returns null if getInstance(Context) has not been called yet.
     */
    public static SettingsManager getInstance() {
        return instance;
    }

    // Converts settings that older versions stored as strings into booleans and ints
    private void checkSettings() {
        // A fresh install reads 0 and passes the check below. Nothing is changed then, because
        // each conversion first needs prefs.contains to find the key.
        int lastVersionCode = getLastVersionCode();

        // Conversion runs only when the stored version code is at or below 119 (if isZeptrion) or
        // 123 (otherwise).
        if ((CommonApplication.isZeptrion() && lastVersionCode <= 119) || !CommonApplication.isZeptrion() && lastVersionCode <= 123) {
            String[] booleanSettings = { SettingsManager.SETTINGS_GESTURE_CONTROL_ACTIVE,
                    SettingsManager.SETTINGS_LARGE_CELL_FOR_BLINDS, SettingsManager.SETTINGS_SHOW_PASSWORDS,
                    SettingsManager.SETTINGS_DEMO_SITE_SHOWN, DISCOVERY_DISABLED };

            for (String booleanSetting : booleanSettings) {
                if (prefs.contains(booleanSetting)) {
                    try {
                        if (prefs.getString(booleanSetting, "").equals("false")) {
                            // The string is removed before the boolean is written. Each edit is
                            // applied on its own, and the key ends holding the typed value.
                            // Strings other than "true" or "false" are left untouched.
                            prefs.edit().remove(booleanSetting).apply();
                            prefs.edit().putBoolean(booleanSetting, false).apply();
                        } else if (prefs.getString(booleanSetting, "").equals("true")) {
                            prefs.edit().remove(booleanSetting).apply();
                            prefs.edit().putBoolean(booleanSetting, true).apply();
                        }
                    } catch (ClassCastException exception) {
                        // do nothing as the value is already an boolean if this was the case
                    }
                }
            }

            String[] numberOfButtonsSettings = { SettingsManager.SETTINGS_NUMBER_OF_BUTTONS_FOR_SWITCHABLE_LIGHTS,
                    SettingsManager.SETTINGS_NUMBER_OF_BUTTONS_FOR_DIMMABLE_LIGHTS,
                    SettingsManager.SETTINGS_NUMBER_OF_BUTTONS_FOR_BLINDS };

            for (String numberOfButtonsSetting : numberOfButtonsSettings) {
                if (prefs.contains(numberOfButtonsSetting)) {
                    try {
                        // For example, a stored "4" becomes the int 4. If getString throws
                        // ClassCastException, the key already holds an int and is skipped.
                        int value = Integer.valueOf(prefs.getString(numberOfButtonsSetting, "0"));
                        prefs.edit().remove(numberOfButtonsSetting).apply();
                        prefs.edit().putInt(numberOfButtonsSetting, value).apply();
                    } catch (ClassCastException exception) {
                        // do nothing as the value is already an int if this was the case
                    }
                }
            }
        }
    }

    protected SettingsManager(Context context) {
        this.context = context;
        // The first constructor sets prefs, and later instances reuse it.
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
        }
    }

    public void setLastVersionCode(int lastVersion) {
        prefs.edit().putInt(SETTINGS_LAST_VERSION_CODE, lastVersion).apply();
    }

    public int getLastVersionCode() {
        return prefs.getInt(SETTINGS_LAST_VERSION_CODE, 0);
    }

    public boolean isDemoSiteShown() {
        // Defaults to true when the key was never written.
        return prefs.getBoolean(SETTINGS_DEMO_SITE_SHOWN, true);
    }

    public void setDeveloperMode(boolean on) {
        prefs.edit().putBoolean(DEVELOPER_MODE, on).apply();
    }

    public void acceptLicenceAgreement() {
        prefs.edit().putBoolean(SETTINGS_LICENCE_AGREEMENT, true).apply();
    }

    public boolean isLicenceAgreementAccepted() {
        return prefs.getBoolean(SETTINGS_LICENCE_AGREEMENT, false);
    }

    public boolean getGestureControlUsed() {
        return prefs.getBoolean(SETTINGS_GESTURE_CONTROL_ACTIVE, true);
    }

    private boolean getFourKeyOperationUsed() {
        return prefs.getBoolean(SETTINGS_LARGE_CELL_FOR_BLINDS, false);
    }

    public boolean getShowPasswords() {
        return prefs.getBoolean(SETTINGS_SHOW_PASSWORDS, false);
    }

    public boolean isDiscoveryDisabled() {
        // Defaults to true, so discovery counts as disabled until someone stores false.
        return prefs.getBoolean(DISCOVERY_DISABLED, true);
    }

    public int getFirmwareUpgradeFlag() {
        return prefs.getInt(FIRMWARE_UPGRADE_FLAG, 0);
    }

    public String getConfigurationPassword() {
        return prefs.getString(CONFIGURATION_PASSWORD, null);
    }

    /**
     * Returns the number of buttons used for a function number. Worked cases: when isZeptrion is
     * true, function 5 or 6 reads the blinds setting (default 2) and function 1 reads the
     * switchable-lights setting. Otherwise, function 5 gives 4 if the large-cell flag is set and 2
     * if not, and function 10 gives 2. Any function not listed gives 1.
     */
    public int getKeyOperationMode(int function) {
        int keyOperationMode = 1;

        // Zeptrion will auto-detect and will therefore pick from the shared preferences depending on function
        // AppLogic is currently hard-coded and doesn't use shared preferences
        if (CommonApplication.isZeptrion()) {
            switch (function) {
                case 1: {
                    keyOperationMode = prefs.getInt(SETTINGS_NUMBER_OF_BUTTONS_FOR_SWITCHABLE_LIGHTS, 2);
                    break;
                }
                case 3: {
                    keyOperationMode = prefs.getInt(SETTINGS_NUMBER_OF_BUTTONS_FOR_DIMMABLE_LIGHTS, 2);
                    break;
                }
                case 5:
                case 6: {
                    keyOperationMode = prefs.getInt(SETTINGS_NUMBER_OF_BUTTONS_FOR_BLINDS, 2);
                    break;
                }
            }
        } else {
            switch (function) {
                case 5:
                case 6: {
                    if (getFourKeyOperationUsed()) {
                        // Returns at once, skipping the default of 1 and the break below.
                        return 4;
                    } else {
                        keyOperationMode = 2;
                    }
                    break;
                }
                case 10: {
                    keyOperationMode = 2;
                    break;
                }
            }
        }

        return keyOperationMode;
    }

    /**
     * Title and id are stored together and cleared together, so getCurrentSite can fall back to
     * the title. A null site clears both keys.
     */
    public void setCurrentSite(Site currentSite, Context context) {
        if (currentSite != null) {
            PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit()
                    .putString(CURRENT_SITE_SETTINGS_KEY, currentSite.getTitle()).apply();
            PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit()
                    .putLong(CURRENT_SITE_ID_SETTINGS_KEY, currentSite.getId()).apply();
        } else {
            PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit().remove(CURRENT_SITE_SETTINGS_KEY).apply();
            PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit().remove(CURRENT_SITE_ID_SETTINGS_KEY).apply();
        }
    }

    public Site getCurrentSite(Context context){
        long siteId = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getLong(CURRENT_SITE_ID_SETTINGS_KEY, 0);
        String siteName = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getString(CURRENT_SITE_SETTINGS_KEY, null);

        Site currentSite = null;
        // An id of 0 means none was stored, so the lookup by id is skipped.
        if (siteId > 0) {
            currentSite = ApplicationDataService.getInstance().getSiteById(siteId);
        }

        // Runs when no id was stored or no site matches it. For example, if id 7 no longer exists
        // but the title "Home" was stored, the first site titled "Home" is returned. With no match
        // at all the result is null.
        if (currentSite == null && siteName != null) {
            List<Site> sites = ApplicationDataService.getInstance().getAllSites();
            for (Site site : sites) {
                if (site.getTitle().equals(siteName)) {
                    currentSite = site;
                    break;
                }
            }
        }

        return currentSite;

    }

    /**
     * Returns null when the key is absent. getLongForKey returns 0 in that case.
     */
    public String getStringForKey(String key){
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getString(key, null);
    }

    public void setStringForKey(String value, String key){
        PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit()
                .putString(key, value).apply();
    }

    public long getLongForKey(String key){
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getLong(key, 0);
    }

    public void setLongForKey(long value, String key){
        PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit()
                .putLong(key, value).apply();
    }

    public void removeForKey(String key){
        PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit().remove(key).apply();
    }

    public void resetSettings() {
        // Keys in this list survive a reset. Every other key is removed, including stored
        // passwords, the current site and the configuration password.
        List<String> blackList = Arrays.asList(SETTINGS_LAST_VERSION_CODE, "DidMigrationToDataService11", "navigation_drawer_learned", SETTINGS_LICENCE_AGREEMENT);
        Map<String, ?> map = prefs.getAll();
        for (String key : map.keySet()) {
            if(!blackList.contains(key)) {
                prefs.edit().remove(key).apply();
            }
        }
    }

    /**
     * Gets the password for a specific service/account pair.
     *
     * @param service name of the service
     * @param account account name for the service
     * @return String containing the password, if it was found and could successfully be decrypted, otherwise null
     */
    public static String getPasswordForService(final String service, final String account) {
        if (service != null && account != null) {
            // For example, service "wifi" and account "home" give the key "wifi:::home".
            // setPassword builds the same form.
            String passwordKey = service + ":::" + account;
            String encryptedPassword = prefs.getString(passwordKey, null);
            if (encryptedPassword != null) {
                try {
                    return decrypt(encryptedPassword);
                } catch (Exception e) {
                    Log.e(CommonApplication.LOG_TAG, "Exception while decrypting a stored password: " + e.toString());
                    // A value that cannot be decrypted is deleted, so later calls return null
                    // straight away instead of failing again.
                    prefs.edit().remove(passwordKey).apply();
                }
            }
        }
        return null;
    }

    /**
     * Sets or removes the encrypted password for a specific service/account pair.
     *
     * @param password value of the password, if null is provided, the old value will be removed
     * @param service  name of the service
     * @param account  account name for the service
     */
    public static void setPassword(final String password, final String service, final String account) {
        // A null service or account makes this do nothing. Nothing is stored and nothing is
        // removed.
        if (service != null && account != null) {
            String passwordKey = service + ":::" + account;
            try {
                if (password == null) {
                    prefs.edit().remove(passwordKey).apply();
                } else {
                    String encryptedValue = encrypt(password);
                    prefs.edit().putString(passwordKey, encryptedValue).apply();
                }
            } catch (Exception e) {
                // If encryption fails, any value already stored under the key is left as it was.
                Log.e(CommonApplication.LOG_TAG, "Exception while encrypting a password for storage: " + e.toString());
            }
        }
    }

    public static String encrypt(String cleartext) throws Exception {
        // The cleartext is turned to bytes with the platform default charset. decrypt rebuilds the
        // string with the same charset, so the two calls form a round trip.
        byte[] result = encrypt(rawKey, cleartext.getBytes());
        return toHex(result);
    }

    public static String decrypt(String encrypted) throws Exception {
        // The hex text from toHex is turned back into cipher bytes before decryption. Input that
        // is not valid ciphertext makes doFinal throw, and callers catch that.
        byte[] enc = SettingsManager.toByte(encrypted);
        byte[] result = decrypt(rawKey, enc);
        return new String(result);
    }

    private static byte[] encrypt(byte[] raw, byte[] clear) throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        // The plain "AES" transformation takes the provider's default mode and padding. encrypt
        // and decrypt must keep using the same string, or stored values can no longer be read.
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        byte[] encrypted = cipher.doFinal(clear);
        return encrypted;
    }

    private static byte[] decrypt(byte[] raw, byte[] encrypted) throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
        byte[] decrypted = cipher.doFinal(encrypted);
        return decrypted;
    }

    public static byte[] toByte(String hexString) {
        // Each pair of hex characters becomes one byte, for example "3A" becomes 58. An odd
        // trailing character is dropped by the integer division.
        int len = hexString.length() / 2;
        byte[] result = new byte[len];
        for (int i = 0; i < len; i++) {
            result[i] = Integer.valueOf(hexString.substring(2 * i, 2 * i + 2), 16).byteValue();
        }
        return result;
    }

    public static String toHex(byte[] buf) {
        // A null buffer gives an empty string rather than throwing.
        if (buf == null) {
            return "";
        }
        StringBuffer result = new StringBuffer(2 * buf.length);
        for (int i = 0; i < buf.length; i++) {
            appendHex(result, buf[i]);
        }
        return result.toString();
    }

    private final static String HEX = "0123456789ABCDEF";

    private static void appendHex(StringBuffer sb, byte b) {
        // The mask after the shift undoes sign extension. For byte -1 (0xFF), b >> 4 is -1, and &
        // 0x0f gives 15, so "FF" is appended. Output is always uppercase, two characters per byte.
        sb.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
    }

    public List<JsonObject> getArrayWithAllSymbols() {
        if (arrayWithAllSymbols == null) {
            arrayWithAllSymbols = new ArrayList<>();

            // The asset is expected to be a JSON array of groups. The cast fails if the top level
            // is anything else.
            JsonArray symbols = (JsonArray) JsonUtils.loadJsonFromAssets("Symbols");

            for (JsonElement iconGroup : symbols) {
                // The "items" arrays of all groups are flattened into one list, in asset order.
                for (JsonElement icon : iconGroup.getAsJsonObject().getAsJsonArray("items")) {
                    JsonObject iconObject = icon.getAsJsonObject();
                    arrayWithAllSymbols.add(iconObject);
                }
            }
        }

        return arrayWithAllSymbols;
    }

    public String titleForSymbol(final String symbolString) {
        // A linear search that returns the title of the first entry whose "symbol" equals the
        // argument, or null if none matches.
        for (JsonObject jsonObject : getArrayWithAllSymbols()) {
            if (jsonObject.get("symbol").getAsString().equals(symbolString)) {
                return jsonObject.get("title").getAsString();
            }
        }
        return null;
    }
}
