/*
 * Returns the bytes of a short or int in big-endian (network) order, because a wrapped ByteBuffer
 * defaults to big-endian; for example the short 0x0102 gives {0x01, 0x02}.
 */
package ch.feller.common.utils.data;

import java.nio.ByteBuffer;

public class BinaryUtils {

    public BinaryUtils() {
    }

    public static byte[] converthtons(short sValue) {
        byte[] bytes = new byte[2];
        ByteBuffer bb = ByteBuffer.wrap(bytes);
        bb.putShort(sValue);
        return bytes;
    }

    public static byte[] converthtons(int iValue) {
        byte[] bytes = new byte[4];
        ByteBuffer bb = ByteBuffer.wrap(bytes);
        bb.putInt(iValue);
        return bytes;
    }
}
