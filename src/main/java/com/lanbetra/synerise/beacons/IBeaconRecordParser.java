/*
 * Scans the raw record byte by byte for the first iBeacon prefix and decodes the identity that
 * follows it; nothing else in the record is read.
 */
package com.lanbetra.synerise.beacons;

import java.util.Arrays;

/**
 * Reads an iBeacon frame (Apple's manufacturer data 0x4C 0x00, then 0x02 0x15) from a scan record:
 * the proximity UUID, major and minor.
 */
public class IBeaconRecordParser {

    /**
     * Four prefix bytes, a 16-byte UUID, then two bytes each for major and minor.
     */
    private static final int FRAME_LENGTH = 24;

    /**
     * A Beacon that isIBeacon with the frame's identity, or one that is not when the record holds
     * no iBeacon frame.
     */
    public static Beacon scanRecord(byte[] scanRecord) {
        Beacon beacon = new Beacon();
        // The bound keeps every index up to i + 23 inside the array, so an empty or short record
        // skips the loop and yields a non-iBeacon result.
        for (int i = 0; i + FRAME_LENGTH <= scanRecord.length; i++) {
            if (scanRecord[i] == 0x4C && scanRecord[i + 1] == 0x00
                    && scanRecord[i + 2] == 0x02 && scanRecord[i + 3] == 0x15) {
                String hex = Converters.getHexValue(Arrays.copyOfRange(scanRecord, i + 4, i + 20)).replace(" ", "");
                // With its spaces removed, the hex text is cut after 8, 12, 16 and 20 characters
                // into the dashed UUID grouping.
                beacon.uuid = hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16)
                        + "-" + hex.substring(16, 20) + "-" + hex.substring(20);
                // Big-endian; the masks stop sign extension, so bytes 0x01 0xF4 give 256 + 244 =
                // 500 rather than a negative value.
                beacon.major = ((scanRecord[i + 20] & 0xFF) << 8) | (scanRecord[i + 21] & 0xFF);
                beacon.minor = ((scanRecord[i + 22] & 0xFF) << 8) | (scanRecord[i + 23] & 0xFF);
                beacon.isIBeacon = true;
                break;
            }
        }
        return beacon;
    }
}
