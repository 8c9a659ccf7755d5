/*
 * Walks the record structure by structure, each length byte leading to the next.
 */
package com.lanbetra.synerise.beacons;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Splits a BLE scan record into its advertising structures: a length byte, then the type and its
 * data.
 */
public class ScanRecordParser {

    /**
     * Maps each structure's type, as hex, to its data as hex. A zero length ends the record.
     */
    public static HashMap<String, String> getAdvertisements(byte[] scanRecord) {
        HashMap<String, String> advertisements = new HashMap<String, String>();
        int index = 0;
        while (index < scanRecord.length) {
            // The length counts the type byte plus the data, so 02 01 06 gives type 01, data 06,
            // and the next structure at index 3.
            int length = scanRecord[index] & 0xFF;
            // A structure that would reach past the array ends the walk; a type seen twice keeps
            // the later data.
            if (length == 0 || index + length >= scanRecord.length) {
                break;
            }
            byte[] data = Arrays.copyOfRange(scanRecord, index + 2, index + 1 + length);
            advertisements.put(Converters.getHexValue(scanRecord[index + 1]), Converters.getHexValue(data));
            index += length + 1;
        }
        return advertisements;
    }
}
