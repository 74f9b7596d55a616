/*
 * Stateless static helpers: parseUuids walks the advertisement's length-type-data structures and
 * reads 16-bit UUIDs through extractIntField; the other two turn numbers and bytes into hex text.
 */
package com.alvinor.bravenactive.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Byte helpers: BLE advertisement parsing, integer fields of GAIA payloads, hex for the logs.
 */
public class Utils {
    /**
     * The low 64 bits shared by every UUID built from a 16-bit value.
     */
    private static final long BASE_UUID_LSB = 0x800000805F9B34FBL;

    /**
     * The service UUIDs listed in a BLE advertisement: AD types 0x02/0x03 (16-bit, on the Bluetooth
     * base UUID) and 0x06/0x07 (128-bit), all little-endian. Stops at a zero length or the end.
     */
    public static List<UUID> parseUuids(byte[] scanRecord) {
        List<UUID> uuids = new ArrayList<>();
        int offset = 0;
        // Each structure starts with a length byte that counts its type byte plus data, so at
        // least two bytes must remain.
        while (offset < scanRecord.length - 1) {
            int length = scanRecord[offset++] & 0xFF;
            if (length == 0)
                break;
            int type = scanRecord[offset] & 0xFF;
            int end = Math.min(offset + length, scanRecord.length);
            int pos = offset + 1;
            if (type == 0x02 || type == 0x03) {
                for (; pos + 2 <= end; pos += 2) {
                    long uuid16 = extractIntField(scanRecord, pos, 2, true);
                    // The 16-bit value goes into bits 32 to 47 of the high half. Example: bytes 03
                    // 03 0F 18 give type 0x03, value 0x180F and high half 0x0000180F00001000;
                    // offset then lands on 4 and the loop ends.
                    uuids.add(new UUID(0x00001000L | (uuid16 << 32), BASE_UUID_LSB));
                }
            } else if (type == 0x06 || type == 0x07) {
                for (; pos + 16 <= end; pos += 16) {
                    long lsb = 0, msb = 0;
                    // Walking each half from its last byte down puts the first received byte
                    // lowest, which undoes the little-endian order.
                    for (int i = 7; i >= 0; i--) {
                        lsb = (lsb << 8) | (scanRecord[pos + i] & 0xFF);
                        msb = (msb << 8) | (scanRecord[pos + 8 + i] & 0xFF);
                    }
                    uuids.add(new UUID(msb, lsb));
                }
            }
            offset += length;
        }
        return uuids;
    }

    /**
     * Reads length bytes from offset as an unsigned number, most significant byte first, or least
     * significant first when reverse is true.
     */
    public static int extractIntField(byte[] source, int offset, int length, boolean reverse) {
        int result = 0;
        for (int i = 0; i < length; i++) {
            // Example: bytes 0F 18 read with reverse give 0x180F and without it 0x0F18; beyond
            // four bytes, only the last four read remain.
            int index = reverse ? offset + length - 1 - i : offset + i;
            result = (result << 8) | (source[index] & 0xFF);
        }
        return result;
    }

    public static String getIntToHexadecimal(int i) {
        return String.format("0x%04X", i);
    }

    public static String getStringFromBytes(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes)
            sb.append(String.format("%02X ", b & 0xFF));
        // trim drops the separator space after the last byte.
        return sb.toString().trim();
    }
}
