/*
 * Small conversions between byte arrays, integers and UTF-8 text.
 */
package util;

import java.nio.charset.StandardCharsets;

public class ByteUtil {
    /**
     * 大端字节转为整数（2或4字节）
     */
    public static int toInt(byte[] b) {
        int value = 0;
        for (int i = 0; i < b.length; i++) {
            // Example: {0x01, 0x02} gives 258. A 4-byte array whose top bit is set gives a
            // negative int.
            value = (value << 8) | (b[i] & 0xff);
        }
        return value;
    }

    public static short toShort(byte[] b) {
        return (short) toInt(b);
    }

    public static String bytesToString(byte[] b) {
        return new String(b, StandardCharsets.UTF_8);
    }
}
