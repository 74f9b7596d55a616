/*
 * Feeds Utils.parseUuids a hand-built advertising record and checks the UUIDs it returns, in
 * record order.
 */
package com.alvinor.bravenactive.utils;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.UUID;
import org.junit.Test;

public class UtilsTest {

    /** 16-bit and 128-bit service lists, little-endian; parsing stops at a zero length. */
    @Test
    public void parseUuidsReadsBothListsUpToAZeroLength() {
        UUID blade = UUID.fromString(Consts.bladeLE_UUID);
        byte[] record = new byte[30];
        // The record holds three length-type-data entries: the flags, a 16-bit list holding 0x180F
        // and 0xFE2C little-endian, and the header of a 16-byte 128-bit list.
        byte[] head = {0x02, 0x01, 0x06, 0x05, 0x03, 0x0F, 0x18, 0x2C, (byte) 0xFE, 0x11, 0x07};
        System.arraycopy(head, 0, record, 0, head.length);
        // The 128-bit UUID is written low byte first, least significant half first.
        for (int i = 0; i < 8; i++) {
            record[11 + i] = (byte) (blade.getLeastSignificantBits() >> (8 * i));
            record[19 + i] = (byte) (blade.getMostSignificantBits() >> (8 * i));
        }
        // record[27] is a zero length; what follows would read as another 16-bit list.
        record[28] = 0x03;
        record[29] = 0x03;
        assertEquals(Arrays.asList(UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"),
                UUID.fromString("0000fe2c-0000-1000-8000-00805f9b34fb"), blade), Utils.parseUuids(record));
    }
}
