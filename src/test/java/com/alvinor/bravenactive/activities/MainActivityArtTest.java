/*
 * Exercises MainActivity over a LinkedSpeaker: now-playing events and the iTunes album art, the
 * firmware-version check and its dialogs, the firmware transfer in UpdateActivity, and moving
 * audio to another bonded speaker through a test A2DP proxy. Before each test, install clears the
 * static Application_holder.fw_check_bypass and builds a fresh link. Traffic is checked through
 * the frames the speaker received. Time-driven work is pushed on by advancing the paused main
 * looper and calling settle.
 */
package com.alvinor.bravenactive.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.IBinder;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import com.alvinor.bravenactive.LinkedSpeaker;
import com.alvinor.bravenactive.R;
import com.alvinor.bravenactive.classes.AlvinorDevice;
import com.alvinor.bravenactive.utils.Application_holder;
import com.alvinor.bravenactive.utils.Consts;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Album art, the firmware check and update and switching speaker. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityArtTest {
  private LinkedSpeaker link;

  @Before public void install() throws Exception {
    Application_holder.fw_check_bypass = false;
    link = new LinkedSpeaker("Stryde", Consts.bladeLE_UUID);
  }

  /** No result shows the default art; artist and title get the art and link from iTunes. */
  @Test public void nowPlayingAsksITunesForTheArt() {
    MainActivity main = link.openMain();
    ImageView art = main.findViewById(R.id.albumart);
    View itunes = main.findViewById(R.id.itunesimg);
    // A payload holding only a space counts as no result, so the default art resource stays and
    // the iTunes badge stays gone.
    event(0x14, " ");
    assertEquals(R.drawable.albumart, shadowOf(art.getDrawable()).getCreatedFromResId());
    assertEquals(View.GONE, itunes.getVisibility());
    event(0x14, "Daft Punk");
    event(0x15, "One More Time");
    // Picasso batches its results for 200 ms of the (paused) clock before they reach the screen.
    for (int i = 0; i < 40 && itunes.getVisibility() != View.VISIBLE; i++) {
      shadowOf(getMainLooper()).idleFor(Duration.ofMillis(250));
      link.settle();
    }
    // The expected link ends with both strings joined by spaces and percent-encoded, each space
    // becoming %20; the message argument prints the actual link if it fails.
    assertTrue(main.itunes_link, main.itunes_link.endsWith("/track/Daft%20Punk%20One%20More%20Time"));
    assertEquals(View.VISIBLE, itunes.getVisibility());
    assertTrue(shadowOf(art.getDrawable()).getCreatedFromResId() != R.drawable.albumart);
  }

  /** Below the minimum, Update opens UpdateActivity, which sends the whole image. */
  @Test public void firmwareUpdateSendsTheImage() throws Exception {
    // One byte each for major, minor and patch, so 0x010300 reads as 1.3.0, below the 1.4.0
    // minimum.
    link.speaker.firmwareVersion = 0x010300;
    link.openMain();
    assertTrue(LinkedSpeaker.dialogText().contains("Firmware Update Required"));
    ((AlertDialog) ShadowDialog.getLatestDialog())
        .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    link.settle();
    Intent next = shadowOf(link.main.get()).getNextStartedActivity();
    assertEquals(UpdateActivity.class.getName(), next.getComponent().getClassName());
    // Main is paused and stopped and the received log cleared, so the frames checked below come
    // only from UpdateActivity.
    link.main.pause().stop();
    link.speaker.clearReceived();
    UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class, next).setup().get();
    link.settle();
    assertEquals("Update complete", ((TextView) update.findViewById(R.id.update_status)).getText());
    ByteArrayOutputStream sent = new ByteArrayOutputStream();
    List<int[]> frames = link.speaker.received();
    // The first and last frames are skipped. Every frame in between must carry 0x0642, and its
    // remaining values, appended in order, must rebuild the raw resource byte for byte.
    for (int[] frame : frames.subList(1, frames.size() - 1)) {
      assertEquals(0x0642, frame[0]);
      for (int i = 1; i < frame.length; i++) {
        // ByteArrayOutputStream.write(int) keeps only the low eight bits of each value.
        sent.write(frame[i]);
      }
    }
    assertEquals(0x0640, frames.get(0)[0]);
    assertEquals(0x0641, frames.get(frames.size() - 1)[0]);
    assertArrayEquals(raw(R.raw.blade_le_v1_4_0_20170809), sent.toByteArray());
    next.putExtra("update_file", "missing.bin");
    update = Robolectric.buildActivity(UpdateActivity.class, next).setup().get();
    assertEquals("No update file found", ((TextView) update.findViewById(R.id.update_status)).getText());
  }

  /**
   * Rule: a Stryde below 1.4.0 needs the firmware update, 1.4.0 is quiet, above (in version order,
   * builds from 128 too) asks for the app; the bypass skips the check.
   */
  @Test public void firmwareCheckOutcomes() {
    link.speaker.firmwareVersion = 0x010400;
    link.openMain();
    assertEquals("", LinkedSpeaker.dialogText());
    // Versions pair by index with titles: 0x010305 is 1.3.5, below 1.4.0. 0x010480 has a build
    // byte of 0x80 = 128, which must still count as above 1.4.0.
    int[] versions = {0x010305, 0x010403, 0x010500, 0x010480, 0x020000};
    String[] titles = {"Firmware Update Required", "App Update Available", "App Update Available",
        "App Update Available", "App Update Available"};
    for (int i = 0; i < versions.length; i++) {
      link.speaker.firmwareVersion = versions[i];
      // Pausing and resuming makes MainActivity check again with the new version; each dialog is
      // dismissed so that dialogText reads the next one.
      link.main.pause().resume();
      link.settle();
      assertTrue(titles[i], LinkedSpeaker.dialogText().contains(titles[i]));
      ShadowDialog.getLatestDialog().dismiss();
    }
    Application_holder.fw_check_bypass = true;
    link.speaker.firmwareVersion = 0x010300;
    link.main.pause().resume();
    link.settle();
    // The bypass is cleared before the assertion, so a failing check cannot leave the static flag
    // set.
    Application_holder.fw_check_bypass = false;
    assertEquals("", LinkedSpeaker.dialogText());
  }

  /** The Speaker tab opens the speakers list; tapping another speaker connects it. */
  @Test public void otherSpeakerIsConnectedForAudio() {
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    BluetoothDevice other = adapter.getRemoteDevice("00:1A:7D:DA:71:14");
    shadowOf(other).setName("Kitchen");
    shadowOf(other).setBondState(BluetoothDevice.BOND_BONDED);
    // A copy of the bonded set plus the new device replaces the adapter's bonded devices, so the
    // app sees Kitchen as paired.
    Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
    bonded.add(other);
    shadowOf(adapter).setBondedDevices(bonded);
    ConnectionActivity.alvinorDevices.add(
        new AlvinorDevice(other, AlvinorDevice.speakerType.StrydeXL, -60));
    A2dp a2dp = new A2dp();
    shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, a2dp);
    MainActivity main = link.openMain();
    main.findViewById(R.id.control).performClick(); // selects the tab
    main.findViewById(R.id.control).performClick(); // opens its list
    assertEquals(View.VISIBLE, main.findViewById(R.id.list).getVisibility());
    assertEquals(View.VISIBLE, main.findViewById(R.id.add_new_tv).getVisibility());
    assertEquals("+ Add New Speaker", ((TextView) main.findViewById(R.id.add_new_tv)).getText());
    int from = link.speaker.received().size();
    ((ListView) main.findViewById(R.id.list)).performItemClick(null, 1, 1);
    link.settle();
    assertEquals("03145540", link.sentSince(from));
    // Four 500 ms steps give the audio connection 2 s of looper time to reach the proxy. The six 1
    // s steps after them let any reconnect wait run out, so the final check shows the switch
    // raised no failure dialog.
    for (int i = 0; i < 4; i++) {
      shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
      link.settle();
    }
    assertEquals(other, a2dp.connected.get(0));
    for (int i = 0; i < 6; i++) {
      shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
      link.settle();
    }
    assertFalse(LinkedSpeaker.dialogText().contains("Unable to Reconnect"));
  }

  /**
   * Puts the type first and the text's UTF-8 bytes after it; each byte is widened with its sign,
   * so non-ASCII bytes arrive as negative ints.
   */
  private void event(int type, String text) {
    byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
    int[] payload = new int[bytes.length + 1];
    payload[0] = type;
    for (int i = 0; i < bytes.length; i++) {
      payload[i + 1] = bytes[i];
    }
    link.speaker.notifyEvent(payload);
    link.settle();
  }

  private static byte[] raw(int id) throws Exception {
    InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(id);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (int b; (b = in.read()) >= 0; ) {
      out.write(b);
    }
    return out.toByteArray();
  }

  /** The phone's A2DP profile as the app's proxy sees it; connect(device) connects for audio. */
  public static class A2dp implements BluetoothProfile {
    final List<BluetoothDevice> connected = new ArrayList<>();

    public boolean connect(BluetoothDevice device) {
      return connected.add(device);
    }

    @Override public List<BluetoothDevice> getConnectedDevices() {
      return connected;
    }

    @Override public List<BluetoothDevice> getDevicesMatchingConnectionStates(int[] states) {
      return connected;
    }

    @Override public int getConnectionState(BluetoothDevice device) {
      return connected.contains(device) ? STATE_CONNECTED : STATE_DISCONNECTED;
    }

    @Override public void onServiceConnected(IBinder service) {
    }

    @Override public void onServiceDisconnected() {
    }

    @Override public BluetoothAdapter getAdapter() {
      return BluetoothAdapter.getDefaultAdapter();
    }
  }
}
