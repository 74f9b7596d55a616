/*
 * Constants and enums that GaiaLink and GaiaPacket share: GaiaLink sends the command ids with
 * VENDOR_ID, and GaiaPacket strips ACK_MASK from replies and turns payload byte 0 of an
 * acknowledgement into a Status.
 */
package com.alvinor.gaia.library;

/**
 * GAIA protocol numbers: the vendor id, the notification commands, the acknowledgement statuses
 * and the notification events the app uses.
 */
public final class Gaia {

    /** Vendor id of the GAIA commands the app sends (10). */
    public static final int VENDOR_ID = 0x000A;
    /** Set in the command id of an acknowledgement. */
    public static final int ACK_MASK = 0x8000;
    /**
     * Example: the acknowledgement of this command arrives with command id 0xC001, which is 0x4001
     * with ACK_MASK set.
     */
    public static final int COMMAND_REGISTER_NOTIFICATION = 0x4001;
    public static final int COMMAND_EVENT_NOTIFICATION = 0x4003;
    public static final int COMMAND_GET_NOTIFICATION = 0x4081;

    private Gaia() {
    }

    /** Status byte of an acknowledgement (payload byte 0). */
    public enum Status {
        SUCCESS(0x00),
        NOT_SUPPORTED(0x01),
        NOT_AUTHENTICATED(0x02),
        INSUFFICIENT_RESOURCES(0x03),
        AUTHENTICATING(0x04),
        INVALID_PARAMETER(0x05),
        INCORRECT_STATE(0x06),
        IN_PROGRESS(0x07);

        private final int mValue;

        Status(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        /** The status with that number, or null for a number GAIA does not define. */
        public static Status valueOf(int value) {
            // A linear search over the eight values. This int overload sits beside the enum's
            // built-in valueOf(String), and a byte that no constant has, such as 0x08, gives null.
            for (Status status : values()) {
                if (status.mValue == value) {
                    return status;
                }
            }
            return null;
        }
    }

    /** Notification events (payload byte 0 of a 0x4003 notification). */
    public enum EventId {
        CHARGER_CONNECTION(0x09),
        USER_ACTION(0x0B),
        AV_COMMAND(0x0D);

        private final int mValue;

        EventId(int value) {
            mValue = value;
        }

        /**
         * The byte that registerNotification and getNotification send as the payload.
         */
        public int getValue() {
            return mValue;
        }
    }
}
