/*
 * Formats raw bytes as display text: uppercase hex pairs, unsigned decimal values, or a string
 * decoded with the platform default charset. Each array form returns an empty string for null.
 */
package com.lanbetra.synerise.beacons;

public class Converters {
    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    public Converters() {
    }

    public static String getHexValue(byte[] value ) {
        String hexValue ="";
        if (value==null) {
            return "";
        }
        // Each byte takes three chars, so {0x0A, 0xFF} gives "0A FF " with a trailing space.
        char[] hexChars = new char[value.length * 3];
        for ( int j = 0; j < value.length; j++ ) {
            // Masking with 0xFF maps a signed byte to 0..255, e.g. -85 becomes 171, whose high
            // nibble 10 and low nibble 11 give "AB".
            int v = value[j] & 0xFF;
            hexChars[j * 3] = hexArray[v >>> 4];
            hexChars[j * 3 + 1] = hexArray[v & 0x0F];
            hexChars[j*3+2]=' ';
        }
        hexValue = new String(hexChars);
        return hexValue;
    }

    public static String getHexValue(byte value) {
        char[] hexChars = new char[2];
        int v = value & 0xFF;
        hexChars[0] = hexArray[v >>> 4];
        hexChars[1] = hexArray[v & 0x0F];

        return new String(hexChars);
    }

    public static String getAsciiValue(byte[] value) {
        if (value==null) {
            return "";
        }
        return new String(value);
    }

    public static String getDecimalValue(byte[] value) {
        String decimalValue="";
        if (value==null) {
            return "";
        }
        for (byte b:value) {
            // Unsigned value followed by a space, so byte -1 appends "255 " and the result always
            // ends in a space unless the array is empty.
            int a = b & 0xFF;
            decimalValue += a + " ";
        }
        return decimalValue;
    }

    public static String getDecimalValue(byte value) {
        String decimalValue = "";
        int a = value & 0xFF;
        decimalValue += a;

        return decimalValue;
    }

}
