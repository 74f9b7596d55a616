package com.alvinor.gaia.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.alvinor.bravenactive.standin.Speaker;
import com.alvinor.bravenactive.utils.Consts;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The GAIA link against the speaker stand-in: framing, parsing and the error paths. */
@RunWith(RobolectricTestRunner.class)
public class GaiaLinkTest {
    private final List<Message> got = new ArrayList<>();
    private GaiaLink link;
    private Speaker speaker;

    @Before
    public void setUp() {
        speaker = Speaker.install(RuntimeEnvironment.getApplication(), "Stryde", Consts.bladeLE_UUID);
        link = GaiaLink.getInstance();
        link.setReceiveHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The looper recycles a message once it has been dispatched, so a copy is kept.
                got.add(Message.obtain(msg));
            }
        });
    }

    @After
    public void tearDown() {
        // The link is one shared instance, so it is disconnected after each test.
        link.disconnect();
    }

    /** Runs the main looper until the link has reported that message, and takes it. */
    private Object await(GaiaLink.Message type) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Message m : got) {
                if (GaiaLink.Message.valueOf(m.what) == type) {
                    // The method returns right after the removal, so the loop never goes on over
                    // the changed list.
                    got.remove(m);
                    return m.obj;
                }
            }
            // 500 rounds of 10 ms give roughly five seconds before the wait fails.
            Thread.sleep(10);
        }
        throw new AssertionError("no " + type + " in " + got);
    }

    @Test
    public void connectsSendsAndParsesFrames() throws Exception {
        speaker.batteryLevel = 1234;
        link.connect(speaker.device(), GaiaLink.Transport.BT_SPP);
        await(GaiaLink.Message.CONNECTED);
        assertTrue(link.isConnected());
        assertEquals(Speaker.MAC, link.getBluetoothAddress());

        link.sendCommand(Gaia.VENDOR_ID, 0x0302);
        GaiaPacket battery = (GaiaPacket) await(GaiaLink.Message.PACKET);
        assertEquals(0x0302, battery.getCommand());
        // The reply's id is the command with the 0x8000 bit set; getCommand gives it without that
        // bit.
        assertEquals(0x8302, battery.getCommandId());
        assertEquals(Gaia.Status.SUCCESS, battery.getStatus());
        byte[] p = battery.getPayload();
        assertEquals(1234, ((p[1] & 0xFF) << 8) | (p[2] & 0xFF));

        // A frame with a wrong checksum and one with a wrong start byte are skipped; the checked
        // notification after them is parsed.
        speaker.sendRaw(0xFF, 0x01, 0x01, 0x01, 0x00, 0x0A, 0x40, 0x03, 0x09, 0x00,
                0xFE, 0x01, 0x00, 0x01, 0x00, 0x0A, 0x40, 0x03, 0x14,
                0xFF, 0x01, 0x01, 0x01, 0x00, 0x0A, 0x40, 0x03, 0x15, 0xA2);
        GaiaPacket title = (GaiaPacket) await(GaiaLink.Message.PACKET);
        assertEquals(0x4003, title.getCommand());
        assertFalse(title.isAcknowledgement());
        assertArrayEquals(new byte[] {0x15}, title.getPayload());

        // A lost link is reported, and the speaker can be connected again.
        speaker.dropLink();
        await(GaiaLink.Message.DISCONNECTED);
        assertFalse(link.isConnected());
        // The second connection uses the BT_GAIA transport, so both transports are covered.
        link.connect(speaker.device(), GaiaLink.Transport.BT_GAIA);
        await(GaiaLink.Message.CONNECTED);
        link.registerNotification(Gaia.EventId.CHARGER_CONNECTION);
        assertTrue(speaker.waitFor(0x4001, 2000));
        assertArrayEquals(new int[] {0x09}, speaker.last(0x4001));
    }

    @Test
    public void reportsErrors() throws Exception {
        // Sending before any connect fails with SENDING_FAILED, and the error names the command.
        link.sendCommand(Gaia.VENDOR_ID, 0x0302);
        GaiaError error = (GaiaError) await(GaiaLink.Message.ERROR);
        assertEquals(GaiaError.Type.SENDING_FAILED, error.getType());
        assertEquals(0x0302, error.getCommand());

        link.connect(null, GaiaLink.Transport.BT_SPP);
        assertEquals(GaiaError.Type.ILLEGAL_ARGUMENT, ((GaiaError) await(GaiaLink.Message.ERROR)).getType());

        speaker.powerOff();
        link.connect(speaker.device(), GaiaLink.Transport.BT_SPP);
        assertEquals(GaiaError.Type.CONNECTION_FAILED, ((GaiaError) await(GaiaLink.Message.ERROR)).getType());
        assertFalse(link.isConnected());

        speaker.powerOn();
        link.connect(speaker.device(), GaiaLink.Transport.BT_SPP);
        await(GaiaLink.Message.CONNECTED);
        // A second connect while already connected is refused with ALREADY_CONNECTED.
        link.connect(speaker.device(), GaiaLink.Transport.BT_SPP);
        assertEquals(GaiaError.Type.ALREADY_CONNECTED, ((GaiaError) await(GaiaLink.Message.ERROR)).getType());
    }
}
