/*
 * Holds at most one connection at a time. connect creates a Link thread that opens the socket,
 * sets mConnected and posts CONNECTED, then posts each frame GaiaPacket.read returns as PACKET
 * until the stream ends. sendCommand writes through the current Link only while connected. Both
 * disconnect and the thread's own ending clear mLink under the GaiaLink lock, and only the one
 * that clears it reports, so each connection yields one closing message. Messages are dropped
 * while no handler is set, so the handler has to be set before connect.
 */
package com.alvinor.gaia.library;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * The GAIA link to a speaker over an RFCOMM socket, one shared instance. Everything it reports
 * (connection, disconnection, received packets, errors) goes as a message to the handler the
 * screen in front has set: msg.what is the ordinal of {@link Message}, msg.obj a
 * {@link GaiaPacket} for PACKET and a {@link GaiaError} for ERROR.
 */
public class GaiaLink {

    private static final String TAG = "GaiaLink";
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final UUID GAIA_UUID = UUID.fromString("00001107-D102-11E1-9B23-00025B00A5A5");

    public enum Transport {
        BT_SPP, BT_GAIA
    }

    public enum Message {
        PACKET, CONNECTED, DISCONNECTED, ERROR, STREAM;

        /** The message type for a msg.what, or null for a value the link does not send. */
        public static Message valueOf(int what) {
            // Relies on the constant order matching ordinal(), which report uses as msg.what.
            // Example: what 3 gives ERROR, and reordering the constants changes what receivers
            // decode.
            return what >= 0 && what < values().length ? values()[what] : null;
        }
    }

    private static GaiaLink sInstance;

    /**
     * volatile because the link thread reads it in report while the UI thread sets it.
     */
    private volatile Handler mHandler;
    /**
     * Kept after disconnect, so getName, getBluetoothAddress and getBluetoothDevice still answer
     * for the last device.
     */
    private BluetoothDevice mDevice;
    /** The link opening or open, null when there is none. */
    private volatile Link mLink;
    /**
     * True only from a successful socket connect until end or disconnect; the streams are set
     * before it turns true, which sendCommand relies on.
     */
    private volatile boolean mConnected = false;

    private GaiaLink() {
    }

    public static synchronized GaiaLink getInstance() {
        if (sInstance == null) {
            sInstance = new GaiaLink();
        }
        return sInstance;
    }

    public static Transport getDefaultTransport() {
        return Transport.BT_SPP;
    }

    /** The handler that gets the link's messages from now on (null: nobody). */
    public void setReceiveHandler(Handler handler) {
        mHandler = handler;
    }

    /**
     * Opens the link on a worker thread; reports CONNECTED, or ERROR with CONNECTION_FAILED.
     * ERROR with ALREADY_CONNECTED while a link is open or opening, ILLEGAL_ARGUMENT without device.
     */
    public synchronized void connect(BluetoothDevice device, Transport transport) {
        if (device == null) {
            report(Message.ERROR, new GaiaError(GaiaError.Type.ILLEGAL_ARGUMENT,
                    new IllegalArgumentException("no device")));
            return;
        }
        if (mLink != null) {
            report(Message.ERROR, new GaiaError(GaiaError.Type.ALREADY_CONNECTED, null));
            return;
        }
        mDevice = device;
        // mLink is assigned before the thread starts, so the thread's identity checks against
        // mLink see itself.
        mLink = new Link(device, transport == Transport.BT_GAIA ? GAIA_UUID : SPP_UUID);
        mLink.start();
    }

    /** Closes the link; reports DISCONNECTED when one was open or opening. */
    public void disconnect() {
        Link link;
        synchronized (this) {
            // Clearing mLink here makes the thread's later end(this) return false and its mLink
            // checks fail, so DISCONNECTED comes only from this method.
            link = mLink;
            if (link == null) {
                return;
            }
            mLink = null;
            mConnected = false;
        }
        // Closing the socket aborts a pending socket connect or read on the link thread, which
        // then leaves without reporting.
        link.close();
        report(Message.DISCONNECTED, null);
    }

    public boolean isConnected() {
        return mConnected;
    }

    /** The name of the speaker of the last connect, or null before any. */
    public String getName() {
        return mDevice == null ? null : mDevice.getName();
    }

    public String getBluetoothAddress() {
        return mDevice == null ? null : mDevice.getAddress();
    }

    public BluetoothDevice getBluetoothDevice() {
        return mDevice;
    }

    /** Sends one frame; each payload int is one byte. ERROR with SENDING_FAILED when it can't. */
    public void sendCommand(int vendor, int command, int... payload) {
        Link link;
        synchronized (this) {
            // The link is taken under the lock but written outside it, so a slow write does not
            // hold up connect or disconnect.
            link = mConnected ? mLink : null;
        }
        try {
            if (link == null) {
                throw new IOException("no link open");
            }
            // The frame's length field is one byte, so a payload of 256 values is refused here
            // with SENDING_FAILED.
            if (payload.length > GaiaPacket.MAX_PAYLOAD) {
                throw new IOException("payload longer than " + GaiaPacket.MAX_PAYLOAD + " bytes");
            }
            link.write(GaiaPacket.frame(vendor, command, payload));
        } catch (IOException e) {
            Log.w(TAG, "Sending " + Integer.toHexString(command) + " failed: " + e);
            report(Message.ERROR, new GaiaError(GaiaError.Type.SENDING_FAILED, command, e));
        }
    }

    /** Asks the speaker to notify that event from now on (GAIA 0x4001). */
    public void registerNotification(Gaia.EventId event) {
        sendCommand(Gaia.VENDOR_ID, Gaia.COMMAND_REGISTER_NOTIFICATION, event.getValue());
    }

    /** Asks the speaker for the current state of that event (GAIA 0x4081). */
    public void getNotification(Gaia.EventId event) {
        sendCommand(Gaia.VENDOR_ID, Gaia.COMMAND_GET_NOTIFICATION, event.getValue());
    }

    private void report(Message message, Object obj) {
        // Reading the field once keeps a concurrent setReceiveHandler(null) from landing between
        // the check and the use.
        Handler handler = mHandler;
        if (handler != null) {
            // The message is handled on the handler's thread, so receivers run there and not on
            // the link thread.
            handler.obtainMessage(message.ordinal(), obj).sendToTarget();
        }
    }

    /** Ends that link if it is still the current one; true when it was. */
    private boolean end(Link link) {
        synchronized (this) {
            // A link that was already replaced or disconnected must not clear the newer state, and
            // it reports nothing.
            if (mLink != link) {
                return false;
            }
            mLink = null;
            mConnected = false;
        }
        link.close();
        return true;
    }

    /** One connection: connects, then reads frames until the stream ends. */
    private class Link extends Thread {
        private final BluetoothDevice mLinkDevice;
        private final UUID mUuid;
        private BluetoothSocket mSocket;
        private OutputStream mOut;
        private InputStream mIn;

        Link(BluetoothDevice device, UUID uuid) {
            super("GaiaLink");
            mLinkDevice = device;
            mUuid = uuid;
        }

        @Override
        public void run() {
            try {
                BluetoothSocket socket = mLinkDevice.createRfcommSocketToServiceRecord(mUuid);
                // Set under the Link lock, so a close from disconnect during the connect sees the
                // socket and can shut it.
                synchronized (this) {
                    mSocket = socket;
                    mOut = socket.getOutputStream();
                    mIn = socket.getInputStream();
                }
                socket.connect();
            } catch (IOException | RuntimeException e) {
                Log.w(TAG, "Connection failed: " + e);
                // After a user disconnect, end returns false, so a connect aborted by it does not
                // also report CONNECTION_FAILED.
                if (end(this)) {
                    report(Message.ERROR, new GaiaError(GaiaError.Type.CONNECTION_FAILED, e));
                }
                return;
            }
            synchronized (GaiaLink.this) {
                // A disconnect between the successful connect and this check leaves the socket to
                // be closed quietly here, with no CONNECTED.
                if (mLink != this) {
                    close();
                    return;
                }
                mConnected = true;
            }
            report(Message.CONNECTED, null);
            try {
                GaiaPacket packet;
                while ((packet = GaiaPacket.read(mIn)) != null) {
                    // Stops without posting PACKET once disconnect has taken over, since
                    // disconnect has already reported DISCONNECTED.
                    if (mLink != this) {
                        return;
                    }
                    report(Message.PACKET, packet);
                }
            } catch (IOException e) {
                Log.w(TAG, "Link lost: " + e);
            }
            if (end(this)) {
                report(Message.DISCONNECTED, null);
            }
        }

        void write(byte[] frame) throws IOException {
            OutputStream out;
            synchronized (this) {
                out = mOut;
            }
            // Locking the stream keeps frames from two sending threads from interleaving.
            synchronized (out) {
                out.write(frame);
                out.flush();
            }
        }

        synchronized void close() {
            closeQuietly(mOut);
            closeQuietly(mIn);
            closeQuietly(mSocket);
        }

        private void closeQuietly(Closeable closeable) {
            try {
                if (closeable != null) {
                    closeable.close();
                }
            } catch (IOException ignored) {
            }
        }
    }
}
