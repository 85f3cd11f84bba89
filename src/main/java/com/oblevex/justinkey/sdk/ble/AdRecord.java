package com.oblevex.justinkey.sdk.ble;

import com.oblevex.commons.util.ByteUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One AD structure of a raw advertisement: its type and its data.
 */
class AdRecord {

    private final int type;
    private final byte[] data;

    public AdRecord(int type, byte[] data) {
        this.type = type;
        this.data = data;
    }

    /**
     * Splits a raw advertisement into its AD structures, each a length byte, a type byte and
     * length - 1 data bytes. A zero length, or a structure running past the end, ends the list.
     */
    public static List<AdRecord> parseScanRecord(byte[] scanRecord) {
        List<AdRecord> records = new ArrayList<AdRecord>();

        int index = 0;
        while (index < scanRecord.length) {
            int length = scanRecord[index] & 0xFF;
            if (length == 0 || index + length >= scanRecord.length) {
                break;
            }
            int type = scanRecord[index + 1] & 0xFF;
            records.add(new AdRecord(type, Arrays.copyOfRange(scanRecord, index + 2, index + 1 + length)));
            index += length + 1;
        }

        return records;
    }

    public int getType() {
        return type;
    }

    public static byte[] getServiceUUID128(AdRecord adRecord) {
        return adRecord.data;
    }

    public static int getTransmitPower(AdRecord adRecord) {
        return adRecord.data[0];
    }

    @Override
    public String toString() {
        return String.format("%02X:%s", type, ByteUtils.byteArrayToHex(data));
    }
}
