/*
 * Checks that converthtons writes big-endian: 3671 is 0x0E57, giving bytes 0x0e then 0x57.
 */
package ch.feller.common.utils.data;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class BinaryUtilsTest {
    @Test
    public void writesNetworkByteOrder() {
        assertArrayEquals(new byte[]{0x0e, 0x57}, BinaryUtils.converthtons((short) 3671));
        assertArrayEquals(new byte[]{0x01, 0x02, 0x03, 0x04}, BinaryUtils.converthtons(0x01020304));
    }
}
