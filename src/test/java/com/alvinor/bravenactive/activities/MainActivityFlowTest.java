/*
 * Checks MainActivity when the link is lost, its tutorial pages, the placeholder screen and the
 * device-list button, and how it logs acknowledgement statuses. Every test works through
 * LinkedSpeaker, moving the exchange on with settle and reading dialogs with dialogText.
 * MainActivity's static close_app and mGaiaLink, and ConnectionActivity.isTutorialClicked, are set
 * or read straight off the classes.
 */
package com.alvinor.bravenactive.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import com.alvinor.bravenactive.LinkedSpeaker;
import com.alvinor.bravenactive.R;
import com.alvinor.bravenactive.utils.Consts;
import java.time.Duration;
import java.util.HashSet;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** MainActivity's link-lost, tutorial and navigation jobs, and the acknowledgement status rule. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityFlowTest {
  private LinkedSpeaker link;

  @Before public void link() throws Exception {
    link = new LinkedSpeaker("Stryde", Consts.bladeLE_UUID);
  }

  /** A lost link shows the reconnect progress, then "Unable to Reconnect"; unbonded,
   * "Disconnected"; Bluetooth off asks to enable it, and a refusal closes the app. */
  @Test public void lostLinkReconnectsOrReportsTheLoss() throws Exception {
    link.openMain();
    link.speaker.powerOff(); // the link drops and every reconnect fails
    link.settle();
    assertTrue(LinkedSpeaker.dialogText().contains("Attempting to reconnect"));
    // Joins every live thread whose class is nested in MainActivity, so the test waits in real
    // time for the reconnect attempt to give up rather than advancing the looper clock.
    for (Thread t : Thread.getAllStackTraces().keySet()) {
      if (t.getClass().getEnclosingClass() == MainActivity.class) {
        t.join(); // the app's own 10 s reconnect wait
      }
    }
    link.settle();
    assertTrue(LinkedSpeaker.dialogText(), LinkedSpeaker.dialogText().contains("Unable to Reconnect"));

    // A new link for the second case, since the first speaker stays powered off.
    link = new LinkedSpeaker("Stryde", Consts.bladeLE_UUID);
    link.openMain();
    // Emptying the bonded set before the link drops turns the loss into the unbonded case.
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>());
    link.speaker.dropLink();
    link.settle();
    assertTrue(LinkedSpeaker.dialogText().contains("Disconnected from Speaker"));

    // Bluetooth off: the enable request is made, and a refusal closes the app.
    MainActivity main = link.main.get();
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
    // With the adapter off, a disconnected-state broadcast is what leads MainActivity to ask for
    // Bluetooth to be enabled.
    main.sendBroadcast(new Intent(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)
        .putExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.STATE_DISCONNECTED));
    link.settle();
    Intent enable = shadowOf(main).getNextStartedActivityForResult().intent;
    assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
    shadowOf(main).receiveResult(enable, Activity.RESULT_CANCELED, null);
    assertTrue(main.isFinishing() && MainActivity.close_app);
  }

  /** The tutorial pages follow each other, and its last step shows the aux tip. */
  @Test public void tutorialPagesLeadToTheAuxTip() {
    // As ConnectionActivity's tutorial link leaves them.
    ConnectionActivity.isTutorialClicked = true;
    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
        .putString("tips", "on").commit();
    MainActivity main = link.openMain();
    View help = main.findViewById(R.id.ivInstruction);
    // Pages and next line up by index: page i is checked, then button next[i] is pressed to reach
    // page i + 1. The last page has no button, so the loop only checks it.
    int[] pages = {R.drawable.name1, R.drawable.remote2, R.drawable.swap3, R.drawable.lock4,
        R.drawable.audio_source5};
    int[] next = {R.id.name_remote_ok, R.id.name_remote_ok, R.id.bt_ok, R.id.bt_ok};
    for (int i = 0; i < pages.length; i++) {
      assertEquals(View.VISIBLE, help.getVisibility());
      assertEquals(pages[i], shadowOf(help.getBackground()).getCreatedFromResId());
      if (i < next.length) {
        main.findViewById(next[i]).performClick();
      }
    }
    assertEquals(View.VISIBLE, main.findViewById(R.id.cross_ok).getVisibility());
    int from = link.speaker.received().size();
    main.findViewById(R.id.aux).performClick();
    link.settle();
    assertEquals("03143940", link.sentSince(from));
    assertEquals(R.drawable.aux_tips, shadowOf(((ImageView) help).getDrawable()).getCreatedFromResId());
    assertEquals(View.VISIBLE, main.findViewById(R.id.dismiss_aux).getVisibility());
  }

  /** The device-list button drops the link for ConnectionActivity; placeholder back: StartScan. */
  @Test public void deviceListAndPlaceholderBack() {
    // The placeholder, as the splash's close icon opens it.
    IntroductionActivity intro = Robolectric.buildActivity(IntroductionActivity.class).setup().get();
    // Five seconds let the splash reach the screen holding close_icon before it is pressed.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    intro.findViewById(R.id.close_icon).performClick();
    MainActivity placeholder = Robolectric.buildActivity(MainActivity.class, next(intro)).setup().get();
    assertEquals(View.VISIBLE, placeholder.findViewById(R.id.dummylayout).getVisibility());
    placeholder.findViewById(R.id.back).performClick();
    Intent scan = next(placeholder);
    assertEquals(StartScan.class.getName(), scan.getComponent().getClassName());
    assertTrue(scan.getBooleanExtra("start_scan_process", false));
    assertTrue(placeholder.isFinishing());

    MainActivity main = link.openMain();
    main.findViewById(R.id.go_device_list).performClick();
    link.settle();
    assertFalse(MainActivity.mGaiaLink.isConnected());
    Intent list = next(main);
    assertEquals(ConnectionActivity.class.getName(), list.getComponent().getClassName());
    assertTrue(main.isFinishing());
    // ConnectionActivityTest.start builds the list screen from this intent; there, no reconnect
    // dialog and exactly one grid entry are expected.
    ConnectionActivity connection = ConnectionActivityTest.start(list);
    assertFalse(LinkedSpeaker.dialogText().contains("Reconnect"));
    assertEquals(1, ((GridView) connection.findViewById(R.id.grid_devices)).getAdapter().getCount());
  }

  /** Rule: checkStatus passes only a SUCCESS acknowledgement and logs the statuses it does not list. */
  @Test public void checkStatusAcceptsOnlySuccess() {
    link.openMain();
    // Statuses 0 to 7 are sent in turn. Only 0 must log true, and only 7 must log the IN_PROGRESS
    // line with command 772, which is 0x0304, 0x8304 without its 0x8000 bit. The last check treats
    // a reply lacking that bit as not an acknowledgement.
    for (int status = 0; status <= 7; status++) { // SUCCESS .. IN_PROGRESS
      String log = reply(0x8304, status);
      assertTrue(log, log.contains("packet with a " + (status == 0) + " status."));
      assertEquals(log, status == 7, log.contains("Status IN_PROGRESS with the command 772"));
    }
    assertTrue(reply(0x0304, 0).contains("packet with a false status.")); // not an acknowledgement
  }

  private static Intent next(Activity activity) {
    return shadowOf(activity).getNextStartedActivity();
  }

  /** The speaker answers command with that status; returns what MainActivity logged about it. */
  private String reply(int command, int status) {
    ShadowLog.clear();
    // The leading bytes go as they stand. The command is split high byte then low byte, so 0x8304
    // becomes 0x83, 0x04, followed by the status.
    link.speaker.sendRaw(0xFF, 0x01, 0x00, 0x01, 0x00, 0x0A, command >> 8, command & 0xFF, status);
    link.settle();
    StringBuilder log = new StringBuilder();
    // Only entries under the MainActivity tag are collected, one per line; the clear above has
    // already dropped earlier ones.
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MainActivity")) {
      log.append(item.msg).append('\n');
    }
    return log.toString();
  }
}
