/*
 * Follows the two ways into StartScan: the Add New Speaker entry on MainActivity, and the back
 * button of the placeholder MainActivity that IntroductionActivity opens, this time with Bluetooth
 * off. In both, StartScan is built from the intent its caller started, and
 * ConnectionActivityTest.settle(5000) lets the scan run. Each test checks that the scan ends by
 * starting an activity whose next_setup extra is true.
 */
package com.alvinor.bravenactive.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import com.alvinor.bravenactive.LinkedSpeaker;
import com.alvinor.bravenactive.R;
import com.alvinor.bravenactive.utils.Consts;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** "Add New Speaker" scans with StartScan, then ConnectionActivity guides the pairing. */
@RunWith(RobolectricTestRunner.class)
public class StartScanTest {

    @Test
    public void addNewSpeakerScansThenShowsPairingGuidance() throws Exception {
        LinkedSpeaker link = new LinkedSpeaker("Stryde", Consts.bladeLE_UUID);
        MainActivity main = link.openMain();
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        IntroductionActivity.isOnFirstDeviceScreen = false; // as after the all-speakers grid
        main.findViewById(R.id.control).performClick();
        main.findViewById(R.id.add_new_tv).performClick();
        Intent scan = shadowOf(main).getNextStartedActivity();
        assertEquals(StartScan.class.getName(), scan.getComponent().getClassName());

        StartScan s = Robolectric.buildActivity(StartScan.class, scan).setup().get();
        ConnectionActivityTest.settle(5000);
        Intent next = shadowOf(s).getNextStartedActivity();
        // Once the scan ends, StartScan starts the next screen with next_setup set and finishes
        // itself; ConnectionActivityTest.start then builds that screen.
        assertTrue(next.getBooleanExtra("next_setup", false));
        assertTrue(s.isFinishing());
        ConnectionActivity c = ConnectionActivityTest.start(next);
        assertNotNull(c.findViewById(R.id.tvline1));
    }

    /** With Bluetooth off, the placeholder's StartScan asks to enable it, then scans. */
    @Test
    public void bluetoothOffAsksToEnableThenScans() throws Exception {
        new LinkedSpeaker("Stryde", Consts.bladeLE_UUID);
        IntroductionActivity intro = Robolectric.buildActivity(IntroductionActivity.class).setup().get();
        ConnectionActivityTest.settle(5000);
        intro.findViewById(R.id.close_icon).performClick();
        MainActivity placeholder = Robolectric.buildActivity(MainActivity.class,
                shadowOf(intro).getNextStartedActivity()).setup().get();
        // Bluetooth is off before back is tapped, so on creation StartScan asks for it through an
        // activity started for a result.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        placeholder.findViewById(R.id.back).performClick();
        ActivityController<StartScan> scan = Robolectric.buildActivity(StartScan.class,
                shadowOf(placeholder).getNextStartedActivity()).setup();
        Intent enable = shadowOf(scan.get()).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Pause, result, resume is the order Android uses when an activity started for a result
        // returns, so StartScan handles the result as it would on a device.
        scan.pause();
        shadowOf(scan.get()).receiveResult(enable, Activity.RESULT_OK, null);
        scan.resume();
        ConnectionActivityTest.settle(5000);
        // Only after the enable result does the scan run and start the next screen.
        assertTrue(shadowOf(scan.get()).getNextStartedActivity().getBooleanExtra("next_setup", false));
    }
}
