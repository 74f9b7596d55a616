/*
 * Robolectric tests of ConnectionActivity. freshProcess resets the statics a new process would
 * start with. Each test sets up a Speaker or none, the saved preferences and the adapter state,
 * then drives the screens by clicks and dialog taps. It checks the grid, the visible views, the
 * started intents and the shared GaiaLink. settle both advances the main looper and sleeps,
 * because the link runs on a real thread that posts back to that looper.
 */
package com.alvinor.bravenactive.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;
import com.alvinor.bravenactive.R;
import com.alvinor.bravenactive.classes.AlvinorDevice;
import com.alvinor.bravenactive.fragments.ConnectionFragment;
import com.alvinor.bravenactive.standin.Speaker;
import com.alvinor.bravenactive.utils.Consts;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** ConnectionActivity and its fragment with the speaker stand-in bonded and advertising. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void freshProcess() {
        // Robolectric keeps the app's statics between tests; a new process starts with these.
        IntroductionActivity.isOnFirstDeviceScreen = true;
        MainActivity.setup_new_speaker = false;
        MainActivity.from_Main = 0;
        ConnectionActivity.speakerIndex = -1;
        // Assigns a new set rather than clearing the old one, and the test that adds its own
        // devices relies on it starting empty.
        ConnectionActivity.alvinorDevices = new LinkedHashSet<>();
        ConnectionFragment.deviceToConnect = null;
        // Granted earlier on this phone, so the screen does not ask for it.
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** The first screen lists the speaker; "more devices" shows the all-speakers grid. */
    @Test
    public void firstScreenListsTheSpeakerThenAllSpeakers() {
        Speaker.install(app, "Stryde", Consts.bladeLE_UUID);
        ConnectionActivity a = start(new Intent(app, ConnectionActivity.class));
        GridView grid = (GridView) a.findViewById(R.id.grid_devices);
        assertEquals(1, grid.getAdapter().getCount());
        View row = grid.getAdapter().getView(0, null, grid);
        assertEquals("Stryde", text(row, R.id.speaker_name));
        assertEquals("Stryde", text(row, R.id.device_name));
        assertEquals(View.GONE, a.findViewById(R.id.no_device_message).getVisibility());

        // The label changes to the all-speakers screen, while the same grid still holds the one
        // speaker.
        a.findViewById(R.id.more_devices).performClick();
        assertEquals("All Speakers", text(a.getWindow().getDecorView(), R.id.label1));
        assertEquals(1, grid.getAdapter().getCount());
    }

    /** Of two speakers in range, the first screen offers only the one with the strongest signal. */
    @Test
    public void firstScreenOffersTheStrongestSpeaker() {
        Speaker speaker = Speaker.install(app, "Stryde", Consts.bladeLE_UUID);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A second device, named and bonded through its shadow, and reported as bonded alongside
        // the installed one.
        BluetoothDevice xl = adapter.getRemoteDevice("00:1A:7D:DA:71:14");
        shadowOf(xl).setName("StrydeXL");
        shadowOf(xl).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(xl, speaker.device())));
        // Added before the installed speaker, so in this ordered set the expected pick is not
        // simply the first entry; -77 is its signal.
        ConnectionActivity.alvinorDevices.add(new AlvinorDevice(xl, AlvinorDevice.speakerType.StrydeXL, -77));
        ConnectionActivity.alvinorDevices.add(
                new AlvinorDevice(speaker.device(), AlvinorDevice.speakerType.Stryde, Speaker.RSSI));
        ConnectionActivity a = start(new Intent(app, ConnectionActivity.class));
        GridView grid = (GridView) a.findViewById(R.id.grid_devices);
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals("Stryde", text(grid.getAdapter().getView(0, null, grid), R.id.speaker_name));
    }

    /** Setup, "Sounds Good", done: GAIA connects, MainActivity opens once A2DP is on. */
    @Test
    public void setupThenDoneConnectsAndOpensMainWhenA2dpIsOn() {
        Speaker speaker = Speaker.install(app, "Stryde", Consts.bladeLE_UUID);
        // With A2DP off, the link can come up while the start of MainActivity waits.
        speaker.a2dp = false;
        ConnectionActivity a = start(new Intent(app, ConnectionActivity.class));
        // The first click leads to the "Sounds Good" screen, and the second starts the connection.
        a.findViewById(R.id.setup).performClick();
        assertEquals("Sounds Good", text(a.getWindow().getDecorView(), R.id.label1));
        a.findViewById(R.id.setup).performClick();
        // settle(20) runs a single 50 ms round, so this polls up to 100 rounds for the speaker to
        // report being linked.
        for (int i = 0; i < 100 && !speaker.linked; i++) {
            settle(20);
        }
        // settle(1500) is 31 rounds, 1550 ms of looper time, which gives the link time to post
        // CONNECTED.
        settle(1500);
        assertTrue(ModelActivity.mGaiaLink.isConnected());
        // Connected but with A2DP still off, so no activity has started yet.
        assertNull(shadowOf(a).getNextStartedActivity());

        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setBluetoothA2dpOn(true);
        // The change is picked up during this settle, after which MainActivity starts with
        // Close_clicked false and this screen finishes.
        settle(1000);
        Intent main = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertFalse(main.getBooleanExtra("Close_clicked", true));
        assertTrue(a.isFinishing());
    }

    /** Nothing in range: pairing mode, pair screen, Bluetooth settings (100), retry screen. */
    @Test
    public void nothingInRangeGuidesThroughPairing() {
        // Bluetooth is on and no speaker is set up, so alvinorDevices stays as freshProcess left
        // it, empty.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ConnectionActivity a = start(new Intent(app, ConnectionActivity.class));
        assertNotNull(a.findViewById(R.id.tvline1));
        // The fragment's static adapter is empty and its no-device message is shown.
        assertEquals(0, ConnectionFragment.mPairedDevicesGridAdapter.getCount());
        assertEquals(View.VISIBLE, ConnectionActivity.mConnectionFragment.getView()
                .findViewById(R.id.no_device_message).getVisibility());
        a.findViewById(R.id.next).performClick();
        a.findViewById(R.id.pair).performClick();
        ShadowActivity.IntentForResult settings = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, settings.intent.getAction());
        // Request code 100 is what ties the settings result back to the activity.
        assertEquals(100, settings.requestCode);

        // Returns from settings as if the user came back with RESULT_OK.
        shadowOf(a).receiveResult(settings.intent, Activity.RESULT_OK, null);
        settle(0);
        Intent restart = shadowOf(a).getNextStartedActivity();
        assertTrue(restart.getBooleanExtra("from_settings", false));
        // The restart intent carries from_settings, and starting it shows the retry view.
        assertNotNull(start(restart).findViewById(R.id.retry));
    }

    /** The saved speaker: OK reconnects; Cancel forgets it and scans again. */
    @Test
    public void savedSpeakerReconnectsOrIsForgotten() {
        Speaker speaker = Speaker.install(app, "Stryde", Consts.bladeLE_UUID);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // commit writes synchronously, so the activity reads the saved device when it is created.
        prefs.edit().putBoolean("saved_device", true).putString("device_address", Speaker.MAC).commit();
        ConnectionActivity a = start(new Intent(app, ConnectionActivity.class));
        // The positive button reconnects to the saved address.
        tap(DialogInterface.BUTTON_POSITIVE);
        // peek leaves the recorded start in place, so getNextStartedActivity below still returns
        // it; each settle(50) is two 50 ms rounds.
        for (int i = 0; i < 100 && shadowOf(a).peekNextStartedActivity() == null; i++) {
            settle(50);
        }
        // MainActivity opens on the link's CONNECTED, here to the saved speaker.
        assertEquals(Speaker.MAC, ModelActivity.mGaiaLink.getBluetoothAddress());
        assertEquals(MainActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        ConnectionActivity b = start(new Intent(app, ConnectionActivity.class));
        // The negative button forgets the saved device and starts StartScan to scan again.
        tap(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(prefs.getBoolean("saved_device", true));
        assertEquals("", prefs.getString("device_address", null));
        Intent scan = shadowOf(b).getNextStartedActivity();
        assertEquals(StartScan.class.getName(), scan.getComponent().getClassName());
        assertTrue(scan.getBooleanExtra("start_scan_process", false));

        StartScan s = Robolectric.buildActivity(StartScan.class, scan).setup().get();
        // settle(5000) is 101 rounds, about 5 s of looper time, for the scan to finish and start
        // ConnectionActivity.
        settle(5000);
        Intent next = shadowOf(s).getNextStartedActivity();
        assertEquals(ConnectionActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("next_setup", false));
        assertFalse(next.getBooleanExtra("reconnect", true));
        // The scan put the set-up speaker first in alvinorDevices.
        assertEquals(speaker.device(), ConnectionActivity.alvinorDevices.iterator().next().getDevice());
    }

    /** Bluetooth still off keeps the saved speaker; done with no speaker frees the screen. */
    @Test
    public void bluetoothOffKeepsTheSavedSpeakerAndDoneWithoutSpeakerFreesTheScreen() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putBoolean("saved_device", true).putString("device_address", Speaker.MAC).commit();
        ConnectionActivity a = start(new Intent(app, ConnectionActivity.class));
        // With Bluetooth off, this path leaves the saved preferences untouched.
        a.findViewById(R.id.more_devices).performClick();
        assertTrue(prefs.getBoolean("saved_device", false));
        assertEquals(Speaker.MAC, prefs.getString("device_address", ""));

        a.findViewById(R.id.setup).performClick();
        a.findViewById(R.id.setup).performClick();
        // After two setup clicks without a speaker, no dialog is left showing and setup can be
        // pressed again.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(a.findViewById(R.id.setup).isEnabled());
    }

    static ConnectionActivity start(Intent intent) {
        // setup runs the activity through create, start, resume and visible; settle(0) then runs
        // one round so that posted work finishes.
        ConnectionActivity a = Robolectric.buildActivity(ConnectionActivity.class, intent).setup().get();
        settle(0);
        return a;
    }

    /** Runs the main looper for that long, giving the link's thread time to report. */
    static void settle(long millis) {
        // Each round advances the paused main looper's clock by 50 ms and runs what fell due, then
        // sleeps 5 ms of real time for the link thread. Example: settle(120) runs rounds at 0, 50
        // and 100, 150 ms in all.
        for (long t = 0; t <= millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Taps that button of the dialog in front; the dialog runs its listener from the looper. */
    static void tap(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // The settle lets the listener's posted work and the dialog's dismissal run before the
        // caller checks anything.
        settle(0);
    }
}
