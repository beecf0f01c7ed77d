/*
 * Holds a server-details JSON response. Gson fills the package-private fields through their
 * @SerializedName keys, and callers use plain getters and setters. Keys missing from the JSON
 * leave fields at 0 or null.
 */
package ch.feller.common.communication.discovery.json;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Plain data holder with no range checks, so each value is exactly what the JSON carried.
 */
public class KnxJsonServerDetailsResponseData {

    /**
     * The hardware type arrives as a JSON array of numbers and is kept as a list; it is null if
     * the key is absent.
     */
    @SerializedName("HardwareType")
    ArrayList<Integer> hardwareType;
    @SerializedName("HardwareVersion")
    int hardwareVersion;
    @SerializedName("FirmwareVersion")
    int firmwareVersion;
    @SerializedName("KnxManufacturerCodeDev")
    int knxManufacturerCodeDev;
    @SerializedName("KnxManufacturerCodeApp")
    int knxManufacturerCodeApp;
    @SerializedName("ApplicationId")
    int applicationId;
    @SerializedName("ApplicationVersion")
    int applicationVersion;
    /**
     * The serial number also arrives as an array of numbers rather than a string.
     */
    @SerializedName("SerialNumber")
    ArrayList<Integer> serialNumber;

    /**
     * The only 64-bit field here, so a large counter value fits.
     */
    @SerializedName("TimeSinceReset")
    long  timeSinceReset;
    @SerializedName("BusConnectionState")
    int  busConnectionState;
    @SerializedName("MaximalBufferSize")
    int  maximalBufferSize;
    @SerializedName("LengthOfDescriptionString")
    int  lengthOfDescriptionString;

    /**
     * The field name is capitalized, unlike the others. Its accessors are getBaudrate and
     * setBaudrate, and Gson maps it by the annotation key, not the field name.
     */
    @SerializedName("Baudrate")
    int  Baudrate;
    @SerializedName("CurrentBufferSize")
    int  currentBufferSize;
    @SerializedName("ProgrammingMode")
    int  programmingMode;

    @SerializedName("ProtocolVersion")
    int  protocolVersion;
    @SerializedName("IndicationSending")
    int  indicationSending;
    @SerializedName("ProtocolVersionWebServices")
    int  protocolVersionWebServices;

    /**
     * Returns the stored list itself, so changes a caller makes to it show up in this object.
     */
    public ArrayList<Integer> getHardwareType() {
        return hardwareType;
    }

    public void setHardwareType(ArrayList<Integer> mHardwareType) {
        this.hardwareType = mHardwareType;
    }

    public int getHardwareVersion() {
        return hardwareVersion;
    }

    public void setHardwareVersion(int mHardwareVersion) {
        this.hardwareVersion = mHardwareVersion;
    }

    /**
     * Unlike the int setter, this returns the number as a decimal string: 3 gives "3", and an
     * absent key gives "0".
     */
    public String getFirmwareVersion() {
        return String.valueOf(firmwareVersion);
    }

    public void setFirmwareVersion(int mFirmwareVersion) {
        this.firmwareVersion = mFirmwareVersion;
    }

    public int getKnxManufacturerCodeDev() {
        return knxManufacturerCodeDev;
    }

    public void setKnxManufacturerCodeDev(int mKnxManufacturerCodeDev) {
        this.knxManufacturerCodeDev = mKnxManufacturerCodeDev;
    }

    public int getKnxManufacturerCodeApp() {
        return knxManufacturerCodeApp;
    }

    public void setKnxManufacturerCodeApp(int mKnxManufacturerCodeApp) {
        this.knxManufacturerCodeApp = mKnxManufacturerCodeApp;
    }

    public int getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(int mApplicationId) {
        this.applicationId = mApplicationId;
    }

    public int getApplicationVersion() {
        return applicationVersion;
    }

    public void setApplicationVersion(int mApplicationVersion) {
        this.applicationVersion = mApplicationVersion;
    }

    public ArrayList<Integer> getSerialNumber() {
        return serialNumber;
    }

    /**
     * Keeps a reference to the given list; the list is not copied.
     */
    public void setSerialNumber(ArrayList<Integer> mSerialNumber) {
        this.serialNumber = mSerialNumber;
    }

    public long getTimeSinceReset() {
        return timeSinceReset;
    }

    public void setTimeSinceReset(long timeSinceReset) {
        this.timeSinceReset = timeSinceReset;
    }

    public int getBusConnectionState() {
        return busConnectionState;
    }

    public void setBusConnectionState(int busConnectionState) {
        this.busConnectionState = busConnectionState;
    }

    public int getMaximalBufferSize() {
        return maximalBufferSize;
    }

    public void setMaximalBufferSize(int mMaximalBufferSize) {
        this.maximalBufferSize = mMaximalBufferSize;
    }

    public int getLengthOfDescriptionString() {
        return lengthOfDescriptionString;
    }

    public void setLengthOfDescriptionString(int mLengthOfDescriptionString) {
        this.lengthOfDescriptionString = mLengthOfDescriptionString;
    }

    public int getBaudrate() {
        return Baudrate;
    }

    public void setBaudrate(int mBaudrate) {
        Baudrate = mBaudrate;
    }

    public int getCurrentBufferSize() {
        return currentBufferSize;
    }

    public void setCurrentBufferSize(int mCurrentBufferSize) {
        this.currentBufferSize = mCurrentBufferSize;
    }

    public int getProgrammingMode() {
        return programmingMode;
    }

    public void setProgrammingMode(int mProgrammingMode) {
        this.programmingMode = mProgrammingMode;
    }

    public int getProtocolVersion() {
        return protocolVersion;
    }

    public void setProtocolVersion(int mProtocolVersion) {
        this.protocolVersion = mProtocolVersion;
    }

    public int getIndicationSending() {
        return indicationSending;
    }

    public void setIndicationSending(int mIndicationSending) {
        this.indicationSending = mIndicationSending;
    }

    public int getProtocolVersionWebServices() {
        return protocolVersionWebServices;
    }

    public void setProtocolVersionWebServices(int mProtocolVersionWebServices) {
        this.protocolVersionWebServices = mProtocolVersionWebServices;
    }

}
