/*
 * Checks MobileValidator on valid numbers and on each way a number can fail, and EncrypMD5 on one
 * fixed input.
 */
package com.brilerix.jfsc.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UtilsTest {
    @Test
    public void isMobileNOAcceptsOnlyElevenDigitMainlandNumbers() {
        assertTrue(MobileValidator.isMobileNO("13812345678"));
        assertTrue(MobileValidator.isMobileNO("19912345678"));
        assertFalse(MobileValidator.isMobileNO("1381234567"));
        assertFalse(MobileValidator.isMobileNO("138123456789"));
        // Right length, but the second digit 2 is outside 3 to 9.
        assertFalse(MobileValidator.isMobileNO("12812345678"));
        assertFalse(MobileValidator.isMobileNO("1381234567a"));
        assertFalse(MobileValidator.isMobileNO(""));
    }

    @Test
    public void md5IsLowercaseHexOfUtf8Bytes() {
        // The well-known MD5 of 123456, which also shows the hex is lowercase.
        assertEquals("e10adc3949ba59abbe56e057f20f883e", EncrypMD5.md5("123456"));
    }
}
