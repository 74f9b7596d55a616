/*
 * Drives the splash screen under Robolectric. One test turns the default Bluetooth adapter off and
 * checks that an enable request is started and that declining it finishes the splash. The other
 * walks the splash's timed screens, first with no saved speaker and then with one saved in the
 * default shared preferences. The main looper's clock only moves when idle advances it, so each
 * assertion is pinned to an exact elapsed time.
 */
package com.alvinor.bravenactive.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import com.alvinor.bravenactive.R;
import com.alvinor.bravenactive.standin.Speaker;
import com.alvinor.bravenactive.utils.Consts;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The splash screen, the launcher. */
@RunWith(RobolectricTestRunner.class)
public class IntroductionActivityTest {

    @Test
    public void bluetoothOffAsksToEnableAndRefusalClosesTheSplash() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        IntroductionActivity intro = Robolectric.buildActivity(IntroductionActivity.class).setup().get();

        ShadowActivity.IntentForResult request = shadowOf(intro).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        // Hands the activity RESULT_CANCELED for the very intent it started, as if the user had
        // declined the dialog; no result data is passed.
        shadowOf(intro).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertTrue(intro.isFinishing());
    }

    @Test
    public void splashShowsPowerOnScreenOnlyWithoutSavedSpeaker() {
        // The speaker is installed before any splash is built, so the first scan has it to find;
        // the returned handle is compared later with the device the scan recorded.
        Speaker speaker = Speaker.install(RuntimeEnvironment.getApplication(), "Stryde", Consts.bladeLE_UUID);

        // No saved speaker: after the 5 s scan the power-on screen, 5.5 s later the connection screen.
        IntroductionActivity first = Robolectric.buildActivity(IntroductionActivity.class).setup().get();
        idle(5000);
        assertNotNull(first.findViewById(R.id.textonpower));
        assertNull(shadowOf(first).getNextStartedActivity());
        idle(5500);
        assertEquals(ConnectionActivity.class.getName(),
            shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        assertEquals(speaker.device(), ConnectionActivity.alvinorDevices.iterator().next().getDevice());

        // A saved speaker: the connection screen opens as soon as the splash is over.
        PreferenceManager.getDefaultSharedPreferences(first).edit()
            .putBoolean("saved_device", true).putString("device_address", Speaker.MAC).commit();
        // A fresh splash reads the saved_device flag and device_address written just above; commit
        // writes synchronously, so the new activity sees both.
        IntroductionActivity again = Robolectric.buildActivity(IntroductionActivity.class).setup().get();
        idle(5000);
        assertNull(again.findViewById(R.id.textonpower));
        Intent next = shadowOf(again).getNextStartedActivity();
        assertEquals(ConnectionActivity.class.getName(), next.getComponent().getClassName());
    }

    /**
     * Advances the paused main looper's clock by millis and runs every task that falls due; the
     * calls add up, so 5000 then 5500 reaches 10.5 s after setup.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
