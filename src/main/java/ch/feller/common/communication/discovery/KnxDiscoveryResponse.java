/*
 * Decodes a discovery reply from fixed byte offsets into a manufacturer id, two object-server
 * values, and serial, MAC and description strings, all read once in the constructor and then
 * exposed through getters.
 */
package ch.feller.common.communication.discovery;

import ch.feller.common.utils.data.StringUtils;

import java.nio.charset.StandardCharsets;

public class KnxDiscoveryResponse {
    int manufacturerId;
    int objectServerProtocol;
    int objectServerVersion;
    String serialString;
    String macString;
    String descString;

    /**
     * data must hold at least 84 bytes, or indexing throws. The manufacturer id is big-endian from
     * bytes 78 and 79, so 0x01 then 0x02 gives 258; masking with 0xFF keeps bytes above 0x7F
     * positive.
     */
    public KnxDiscoveryResponse(byte[] data) {
        manufacturerId = ((data[78] & 0xFF) << 8) + (data[79] & 0xFF);
        objectServerProtocol = data[82] & 0xFF;
        objectServerVersion = data[83] & 0xFF;

        byte[] serial = new byte[6];
        System.arraycopy(data, 22, serial, 0, 6);
        serialString = StringUtils.getHexString(serial, " ");

        byte[] mac = new byte[6];
        System.arraycopy(data, 32, mac, 0, 6);
        macString = StringUtils.getHexString(mac, "-");

        byte[] description = new byte[30];
        System.arraycopy(data, 38, description, 0, 30);

        // ISO-8859-1 maps each of the 30 bytes to one char, and trim then strips leading and
        // trailing NUL or space padding.
        descString = new String(description, StandardCharsets.ISO_8859_1).trim();
    }
    public int getManufacturerId() { return manufacturerId; }

    public int getObjectServerProtocol() { return objectServerProtocol; }

    public int getObjectServerVersion() { return objectServerVersion; }

    public String getDescString() {
        return descString;
    }

    public String getMacString() {
        return macString;
    }

    public String getSerialString() { return serialString; }
}
