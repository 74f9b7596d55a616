/*
 * Checks that the splash's BLE scan records the installed speaker in
 * ConnectionActivity.alvinorDevices only once, with its speaker type and Speaker.RSSI. This holds
 * even when the same speaker is reported again at -80 and a device advertising another service
 * UUID is reported too. Results are pushed straight into every callback registered on the shadowed
 * LE scanner.
 */
package com.alvinor.bravenactive.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import com.alvinor.bravenactive.classes.AlvinorDevice;
import com.alvinor.bravenactive.standin.Speaker;
import com.alvinor.bravenactive.utils.Consts;
import java.util.UUID;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The splash's BLE scan fills ConnectionActivity.alvinorDevices. */
@RunWith(RobolectricTestRunner.class)
public class IntroductionScanTest {

    @Test
    public void scanKeepsEachSpeakerOnceWithItsTypeAndRssi() {
        Speaker speaker = Speaker.install(RuntimeEnvironment.getApplication(), "Stryde", Consts.bladeLE_UUID);
        Robolectric.buildActivity(IntroductionActivity.class).setup();
        // Later results: the same speaker again, and a device advertising another service.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice other = adapter.getRemoteDevice("00:11:22:33:44:55");
        // Every callback the activity registered gets both results, so a set size of one shows
        // that neither the repeat nor the foreign device was added.
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(1, new ScanResult(speaker.device(), advertising(Consts.bladeLE_UUID), -80, 0));
            callback.onScanResult(1, new ScanResult(other, advertising("0000fe2c-0000-1000-8000-00805f9b34fb"), -40, 0));
        }
        assertEquals(1, ConnectionActivity.alvinorDevices.size());
        AlvinorDevice found = ConnectionActivity.alvinorDevices.iterator().next();
        assertEquals(speaker.device(), found.getDevice());
        assertEquals(AlvinorDevice.speakerType.Stryde, found.getType());
        assertEquals(Speaker.RSSI, found.getRssi());
    }

    /**
     * Builds raw advertising bytes with the UUID in one length-prefixed field. The first byte,
     * 0x11 = 17, counts the bytes after it: one type byte plus sixteen UUID bytes. The UUID is
     * written least significant byte first.
     */
    private static ScanRecord advertising(String uuid) {
        UUID u = UUID.fromString(uuid);
        byte[] adv = new byte[18];
        adv[0] = 0x11;
        adv[1] = 0x07;
        for (int i = 0; i < 8; i++) {
            // Shifting right by 8 * i and casting keeps byte i of each half, so the low 64 bits
            // fill bytes 2..9 and the high 64 bits fill 10..17.
            adv[2 + i] = (byte) (u.getLeastSignificantBits() >> (8 * i));
            adv[10 + i] = (byte) (u.getMostSignificantBits() >> (8 * i));
        }
        return ScanRecord.parseFromBytes(adv);
    }
}
