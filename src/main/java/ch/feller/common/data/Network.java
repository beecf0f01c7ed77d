package ch.feller.common.data;

import androidx.core.content.ContextCompat;

import ch.feller.common.ApplicationDataService;
import ch.feller.common.CommonApplication;
import ch.feller.common.R;

import com.google.gson.annotations.SerializedName;

/**
 * Network data.
 *
 */
@SuppressWarnings("unused")
public class Network extends DataObject implements Comparable<Network> {

    /**
     * No encryption
     */
    public static final int NO_ENCRYPTION = 0x01;

    /**
     * WEP encryption
     */
    public static final int WEP_ENCRYPTION = 0x02;

    /**
     * WPA encryption
     */
    public static final int WPA_ENCRYPTION = 0x04;

    /**
     * WPA2 encryption
     */
    public static final int WPA2_ENCRYPTION = 0x08;

    /**
     * RSSI thresholds for reception quality
     */
    public static final int RECEPTION_QUALITY_GOOD = -60;
    /**
     * The thresholds are in descending dBm, from good to average to bad. A reading is graded by
     * the first threshold it falls below.
     */
    public static final int RECEPTION_QUALITY_AVERAGE = -70;
    public static final int RECEPTION_QUALITY_BAD = -75;

    /**
     * Title.
     */
    private String title;

    /**
     * MAC address.
     */
    private String macAddress;

    /**
     * Symbol.
     */
    private String symbol;

    /**
     * Encryption.
     */
    private int encryption;

    /**
     * WiFi password.
     */
    private String password;

    /**
     * Received signal strength indication.
     */
    private int rssi;

    /**
     * Order.
     */
    @SerializedName("order")
    private int sortOrder;

    /**
     * Gateway ID
     */
    private long gatewayId;

    /**
     * Should passwords for this network be shown by default?
     */
    private int showPasswords;

    /**
     * Whether to store credentials.
     */
    private int storeCredentials;

    /**
     * Whether it is currently using a password from storage and not from user input. Not stored, not intended to be persisted, only used in memory.
     */
    private boolean usesPasswordFromStorage;

    /**
     * Get color.
     *
     * @param rssi RSSI level for calculation.
     * @return Good: green, average: orange, bad: red.
     */
    public static int symbolColorForRssi(int rssi) {
        int color = 0;
        // -1000 or lower means no reading, and the color stays 0, which is transparent. For
        // example, -72 gives orange and -80 gives red.
        if (rssi > -1000) {
            if (rssi < RECEPTION_QUALITY_BAD) {
                color = ContextCompat.getColor(CommonApplication.getContext(), R.color.fellerRed);
            } else if (rssi < RECEPTION_QUALITY_AVERAGE) {
                color = ContextCompat.getColor(CommonApplication.getContext(), R.color.fellerOrange);
            } else if (rssi < RECEPTION_QUALITY_GOOD) {
                color = ContextCompat.getColor(CommonApplication.getContext(), R.color.fellerGreen);
            } else {
                color = ContextCompat.getColor(CommonApplication.getContext(), R.color.fellerGreen);
            }
        }

        return color;
    }

    /**
     * Get encryption.
     *
     * @return Encryption.
     */
    public int getEncryption() {
        return encryption;
    }

    /**
     * Set encryption.
     *
     * @param encryption Encryption to be set.
     */
    public void setEncryption(int encryption) {
        this.encryption = encryption;
    }

    /**
     * Get Order.
     *
     * @return Order.
     */
    public int getOrder() {
        return sortOrder;
    }

    /**
     * Set order.
     *
     * @param order Order to be set.
     */
    public void setOrder(int order) {
        this.sortOrder = order;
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
     * Set Password.
     *
     * @param password Password to be set.
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Get received signal strength indication.
     *
     * @return RSSI.
     */
    public int getRssi() {
        return rssi;
    }

    /**
     * Set received signal strength indication.
     *
     * @param rssi RSSI to be set.
     */
    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    /**
     * Get whether password should be shown by default.
     *
     * @return whether to show passwords.
     */
    public int getShowPasswords() {
        return showPasswords;
    }

    /**
     * Set whether to show passwords by default.
     *
     * @param showPasswords Whether to show passwords by default.
     */
    public void setShowPasswords(int showPasswords) {
        this.showPasswords = showPasswords;
    }

    /**
     * Get whether to store credentials.
     *
     * @return Whether to store credentials.
     */
    public int getStoreCredentials() {
        return storeCredentials;
    }

    /**
     * Set whether to store credentials.
     *
     * @param storeCredentials Whether to store credentials.
     */
    public void setStoreCredentials(int storeCredentials) {
        this.storeCredentials = storeCredentials;
    }

    /**
     * Get gateway ID.
     *
     * @return Gateway ID.
     */
    public long getGatewayId() {
        return gatewayId;
    }

    /**
     * Set gateway ID.
     *
     * @param gatewayId Gateway ID.
     */
    public void setGatewayId(long gatewayId) {
        this.gatewayId = gatewayId;
    }

    /**
     * Get symbol.
     *
     * @return Symbol.
     */
    public String getSymbol() {
        return symbol;
    }

    /**
     * Set symbol.
     *
     * @param symbol Symbol to be set.
     */
    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    /**
     * Get title.
     *
     * @return Title.
     */
    public String getTitle() {
        return title;
    }

    /**
     * Set title.
     *
     * @param title Title to be set.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Get MAC address.
     *
     * @return MAC address.
     */
    public String getMacAddress() {
        return macAddress;
    }

    /**
     * Set Mac address.
     *
     * @param macAddress Mac address to be set.
     */
    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    /**
     * Get gateway.
     *
     * @return Gateway.
     */
    public Gateway getGateway() {
        // This is a lookup by the stored id on every call, not a cached reference.
        return ApplicationDataService.getInstance().getGatewayById(gatewayId);
    }

    /**
     * Set gateway
     *
     * @param gateway Gateway to be set.
     */
    public void setGateway(Gateway gateway) {
        // The gateway must be non-null; only its id is kept.
        this.gatewayId = gateway.getId();
    }

    /**
     * Get whether it is currently using a password from storage and not from user input. Not stored, not intended to be persisted, only used in memory.
     *
     * @return Whether it is using a password from storage
     */
    public boolean isUsesPasswordFromStorage() {
        return usesPasswordFromStorage;
    }

    /**
     * Set whether it is currently using a password from storage and not from user input. Not stored, not intended to be persisted, only used in memory.
     *
     * @param usesPasswordFromStorage Whether it is using a password from storage
     */
    public void setUsesPasswordFromStorage(boolean usesPasswordFromStorage) {
        this.usesPasswordFromStorage = usesPasswordFromStorage;
    }

    public int compareTo(Network another) {
        // The strongest signal sorts first. For example, -50 comes before -70.
        return (getRssi() > another.getRssi()) ? -1 : (getRssi() == another.getRssi()) ? 0 : 1;
    }

    /**
     * Get Symbol Name for RSSI.
     *
     * @param rssi RSSI level for calculation.
     * @return Reception symbol name from one to four bars, or null if there is no reading.
     */
    public static String symbolForRssi(int rssi) {
        String symbol = null;
        // -1000 or lower means no reading, so null is returned. For example, -65 gives three bars
        // and -75 gives two, because the comparisons are strict.
        if (rssi > -1000) {
            if (rssi < RECEPTION_QUALITY_BAD) {
                symbol = "1659_Empfang_1";
            } else if (rssi < RECEPTION_QUALITY_AVERAGE) {
                symbol = "1660_Empfang_2";
            } else if (rssi < RECEPTION_QUALITY_GOOD) {
                symbol = "1661_Empfang_3";
            } else {
                symbol = "1662_Empfang_4";
            }
        }
        return symbol;
    }

}
