/*
 * GaiaLink builds outgoing bytes with frame and, on its thread, turns the incoming stream into
 * packets with read; screens then decode the packets with the accessors. Outgoing frames never
 * carry a checksum, while incoming ones are checked when their flag asks for it. getPayload hands
 * out the array itself.
 */
package com.alvinor.gaia.library;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * One GAIA frame over SPP: 0xFF, version 0x01, flags (bit 0: a checksum byte follows), payload
 * length, vendor id (2 bytes), command id (2 bytes), payload, then the checksum if flagged (the XOR
 * of every byte before it).
 */
public class GaiaPacket {

    /** Implemented by screens that take information from the link. */
    public interface InfoListener {
        void sendInfo(int info);
    }

    static final int SOF = 0xFF;
    static final int VERSION = 0x01;
    static final int FLAG_CHECKSUM = 0x01;
    /**
     * The length field is one byte, so 255 is the largest payload.
     */
    static final int MAX_PAYLOAD = 0xFF;

    private final int mVendorId;
    private final int mCommandId;
    private final byte[] mPayload;

    public GaiaPacket(int vendorId, int commandId, byte[] payload) {
        mVendorId = vendorId;
        mCommandId = commandId;
        mPayload = payload;
    }

    /** The command id as received, with the acknowledgement bit. */
    public int getCommandId() {
        return mCommandId;
    }

    /** The command without the acknowledgement bit. */
    public int getCommand() {
        return mCommandId & ~Gaia.ACK_MASK;
    }

    /** The whole payload; for an acknowledgement byte 0 is the status. */
    public byte[] getPayload() {
        return mPayload;
    }

    public boolean isAcknowledgement() {
        return (mCommandId & Gaia.ACK_MASK) != 0;
    }

    /** The status of an acknowledgement, or null for a packet that is not one. */
    public Gaia.Status getStatus() {
        // An empty acknowledgement and an unknown status byte both give null.
        if (!isAcknowledgement() || mPayload.length == 0) {
            return null;
        }
        return Gaia.Status.valueOf(mPayload[0] & 0xFF);
    }

    /** The value of an acknowledgement that answers a boolean request: payload byte 1 not 0. */
    public boolean getBoolean() {
        // Byte 0 is the status; a payload with no byte 1 gives false.
        return mPayload.length > 1 && mPayload[1] != 0;
    }

    /** The frame for a command without checksum; each payload int gives one byte. */
    static byte[] frame(int vendorId, int commandId, int... payload) {
        // Eight header bytes, then the payload. Example: frame(0x000A, 0x4001, 0x0B) gives FF 01
        // 00 01 00 0A 40 01 0B.
        byte[] frame = new byte[8 + payload.length];
        frame[0] = (byte) SOF;
        frame[1] = (byte) VERSION;
        frame[2] = 0;
        frame[3] = (byte) payload.length;
        frame[4] = (byte) (vendorId >> 8);
        frame[5] = (byte) vendorId;
        frame[6] = (byte) (commandId >> 8);
        frame[7] = (byte) commandId;
        for (int i = 0; i < payload.length; i++) {
            // The cast keeps only the low byte of each payload int.
            frame[8 + i] = (byte) payload[i];
        }
        return frame;
    }

    /**
     * Reads the next valid frame. Bytes before a start byte, a frame with another version and a
     * frame whose checksum does not match are skipped. Returns null at the end of the stream.
     */
    static GaiaPacket read(InputStream in) throws IOException {
        int b = in.read();
        while (b >= 0) {
            if (b != SOF) {
                b = in.read();
                continue;
            }
            int version = in.read();
            if (version != VERSION) {
                // The byte that was not the version is examined as a possible start byte, so FF FF
                // 01 resynchronises on the second FF; a -1 ends the loop.
                b = version;
                continue;
            }
            int flags = in.read();
            int length = in.read();
            // A -1 length means the stream ended inside the header.
            if (length < 0) {
                return null;
            }
            boolean checked = (flags & FLAG_CHECKSUM) != 0;
            // Holds the vendor (2 bytes), the command (2 bytes), the payload and the optional
            // checksum. Example: length 3 with the checksum flag gives 8 bytes.
            byte[] rest = new byte[4 + length + (checked ? 1 : 0)];
            for (int n = 0; n < rest.length; ) {
                // read may return fewer bytes than asked for, so this loops until the buffer is
                // full.
                int count = in.read(rest, n, rest.length - n);
                if (count < 0) {
                    return null;
                }
                n += count;
            }
            if (checked) {
                int sum = SOF ^ version ^ flags ^ length;
                for (int i = 0; i < rest.length - 1; i++) {
                    sum ^= rest[i] & 0xFF;
                }
                if (sum != (rest[rest.length - 1] & 0xFF)) {
                    // A bad frame is dropped whole and scanning resumes after it; a start byte
                    // inside it is not looked at again.
                    b = in.read();
                    continue;
                }
            }
            // Vendor and command are big-endian; the payload is copied out of rest.
            return new GaiaPacket(((rest[0] & 0xFF) << 8) | (rest[1] & 0xFF),
                    ((rest[2] & 0xFF) << 8) | (rest[3] & 0xFF), Arrays.copyOfRange(rest, 4, 4 + length));
        }
        return null;
    }
}
