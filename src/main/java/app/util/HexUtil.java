/*
 * Converts bytes to lowercase hex, high nibble first; masking before the shift drops sign
 * extension, so byte -1 gives "ff".
 */
package app.util;

public class HexUtil {
    public static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    public static String toHex(byte[] data) {
        char[] chars = new char[data.length * 2];
        for (int i = 0; i < data.length; ++i) {
            int d = data[i];
            chars[i * 2] = HEX_DIGITS[(d & 0xf0) >> 4];
            chars[i * 2 + 1] = HEX_DIGITS[d & 0x0f];
        }
        return new String(chars);
    }

}
