package app.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HexUtilTest {
    @Test
    public void lowerCaseTwoDigitsEveryByte() {
        // Negative bytes print as their unsigned value: -1 gives ff, -128 gives 80.
        assertEquals("00017fff801a", HexUtil.toHex(new byte[] {0, 1, 0x7f, -1, -128, 0x1a}));
    }
}
