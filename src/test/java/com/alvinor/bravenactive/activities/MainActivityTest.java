/*
 * Tests MainActivity's everyday controls against a linked speaker: the bytes each key sends, how
 * notifications redraw the screen, battery polling with its percentage and icon bands,
 * audio-source handling, and the lock and swap switches. Setup opens a fresh LinkedSpeaker and
 * MainActivity for each test. Helpers compare what the speaker received after a marker, as the hex
 * strings sentSince returns, and read drawable resource ids back through Robolectric shadows.
 */
package com.alvinor.bravenactive.activities;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import com.alvinor.bravenactive.LinkedSpeaker;
import com.alvinor.bravenactive.R;
import com.alvinor.bravenactive.utils.Consts;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** MainActivity's jobs with the speaker stand-in at the far end of the link. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private LinkedSpeaker link;
  private MainActivity main;

  @Before public void open() throws Exception {
    link = new LinkedSpeaker("Stryde", Consts.bladeLE_UUID);
    main = link.openMain();
  }

  /** Each key reaches the speaker as its packet; volume while muted unmutes first. */
  @Test public void playbackKeysSendTheirPackets() {
    // Two play presses give different packets, so the key follows the play state. A volume key
    // pressed while muted sends the mute pair before its own packet; mute is pressed again so
    // volume down starts from the muted state too.
    assertEquals("021f44 40810b", press(R.id.bt_play));
    assertEquals("021f46 40810b", press(R.id.bt_play));
    assertEquals("021f4c", press(R.id.bt_rewind));
    assertEquals("021f4b", press(R.id.bt_forward));
    assertEquals("020100", press(R.id.bt_volume_up));
    assertEquals("020101", press(R.id.bt_volume_down));
    assertEquals("021f43 40810d", press(R.id.bt_mute));
    assertEquals("021f43 40810d 020100", press(R.id.bt_volume_up));
    press(R.id.bt_mute);
    assertEquals("021f43 40810d 020101", press(R.id.bt_volume_down));
    assertEquals("0204", press(R.id.btn_pwr));
    assertEquals("OFF", text(R.id.btn_pwr));
  }

  /** The sync sets volume bar, play/pause and mute; source name loses its emoji; no media. */
  @Test public void notificationsSetTheScreen() {
    event(0x13, 11, 1, 0, 1, 0);
    assertEquals(R.drawable.volume_indication_11, image(R.id.sound_bar));
    assertEquals(R.drawable.ic_av_pause_circle_fill, image(R.id.bt_play));
    assertEquals(R.drawable.ic_volume_off_black_36dp, image(R.id.bt_mute));
    event(0x13, 2, 1, 1, 0, 0);
    assertEquals(R.drawable.volume_indication_2, image(R.id.sound_bar));
    assertEquals(R.drawable.ic_av_play_circle_fill, image(R.id.bt_play));
    assertEquals(R.drawable.ic_volume_mute_black_36dp, image(R.id.bt_mute));
    // The name ends in a character outside the Basic Multilingual Plane, four bytes in UTF-8,
    // which must be dropped to leave Tom.
    byte[] name = "Tom\uD83D\uDCF1".getBytes(StandardCharsets.UTF_8);
    int[] nameEvent = new int[name.length + 1];
    nameEvent[0] = 0x77;
    for (int i = 0; i < name.length; i++) {
      nameEvent[i + 1] = name[i];
    }
    event(nameEvent);
    assertEquals("Tom", text(R.id.strip_header));
    event(0x80); // cut short: not the no-media event
    assertFalse(LinkedSpeaker.dialogText().contains("No Bluetooth Media Connected"));
    event(0x80, 0x00);
    assertTrue(LinkedSpeaker.dialogText().contains("No Bluetooth Media Connected"));
  }

  /** The 0x0302 reply sets percentage and icon; asked again each minute while in front. */
  @Test public void batteryIsPolledEachMinuteWhileInFront() {
    assertEquals("83%", text(R.id.batteryPercentage));
    assertEquals(R.drawable.ic_battery_80, image(R.id.batteryIcon));
    link.speaker.batteryLevel = 1000;
    int asked = asked(0x0302);
    // One minute of looper time must bring exactly one more 0x0302 request and, for level 1000, a
    // reading of 37%; after pause, two more minutes add none.
    shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(1));
    link.settle();
    assertEquals(asked + 1, asked(0x0302));
    assertEquals("37%", text(R.id.batteryPercentage));
    assertEquals(R.drawable.ic_battery_30, image(R.id.batteryIcon));
    link.main.pause();
    shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(2));
    link.settle();
    assertEquals(asked + 1, asked(0x0302));
  }

  /** A tap on the battery icon asks for the level at once. */
  @Test public void batteryIconTapAsksForTheLevel() {
    link.speaker.batteryLevel = 1000;
    int asked = asked(0x0302);
    press(R.id.batteryIcon);
    assertEquals(asked + 1, asked(0x0302));
    assertEquals("37%", text(R.id.batteryPercentage));
  }

  /** Rule: the raw level gives 0..100 % (truncated), and the icon bands have strict bounds. */
  @Test public void batteryPercentageAndIconBounds() {
    // Pairs of raw level and percent: values at or below the low end give 0 and those above the
    // high end give 100, while 1040 lands on 49 after truncation.
    int[][] percent = {{860, 0}, {877, 0}, {1040, 49}, {1205, 100}, {1400, 100}};
    for (int[] c : percent) {
      main.setBatteryLevel(c[0]);
      assertEquals(c[1] + "%", text(R.id.batteryPercentage));
    }
    // Levels come in pairs that share icon[i / 2], each pair being the top and bottom of one band.
    // For example, 98 and 91 both give ic_battery_90 while 90 falls to ic_battery_80.
    int[] level = {100, 99, 98, 91, 90, 81, 80, 61, 60, 51, 50, 31, 30, 21, 20, 6, 5, 0};
    int[] icon = {R.drawable.ic_battery_full, R.drawable.ic_battery_90, R.drawable.ic_battery_80,
        R.drawable.ic_battery_60, R.drawable.ic_battery_50, R.drawable.ic_battery_30,
        R.drawable.ic_battery_20, R.drawable.ic_battery_05, R.drawable.ic_battery_00};
    for (int i = 0; i < level.length; i++) {
      main.setBatteryIcon(level[i]);
      assertEquals("level " + level[i], icon[i / 2], image(R.id.batteryIcon));
    }
  }

  /** Slot 1 from the 0x02a7 reply; aux needs the cable, then the source switches to aux. */
  @Test public void audioSourcesFollowTheSpeaker() {
    assertEquals("+ Add Audio Source", MainActivity.audiosourceslist[1]);
    link.speaker.multipleSources = false;
    link.main.pause().resume();
    link.settle();
    assertEquals("+ Change Audio Source", MainActivity.audiosourceslist[1]);
    // Without the cable the aux row sends nothing and shows the dialog. After a sync with aux set,
    // the same tap sends a packet and the header switches to ANALOG.
    assertEquals("", press(R.id.auxLayout));
    assertTrue(LinkedSpeaker.dialogText().contains("Please insert the Aux Cable."));
    link.speaker.aux = true;
    link.speaker.sync();
    link.settle();
    assertEquals("03143a40", press(R.id.auxLayout));
    assertEquals("ANALOG", text(R.id.strip_header));
    assertEquals("Playing From ANALOG", text(R.id.source_name));
  }

  /** Key lock sends 0x30/0x31; the swap switch sends 0x55, 0x56, 0x54 half a second apart. */
  @Test public void keyLockAndSwapSwitches() {
    int from = link.speaker.received().size();
    Switch lock = main.findViewById(R.id.lock_keys_btn);
    lock.setChecked(true);
    lock.setChecked(false);
    link.settle();
    assertEquals("03143040 03143140", link.sentSince(from));
    from = link.speaker.received().size();
    ((Switch) main.findViewById(R.id.led_switch)).toggle();
    // Each round settles and then advances 500 ms, three rounds in all, so all three packets sent
    // half a second apart have gone out.
    for (int i = 0; i < 3; i++) {
      link.settle();
      shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
    }
    assertEquals("03145540 03145640 03145440", link.sentSince(from));
  }

  /**
   * Returns what the speaker received because of one click; an empty string means nothing was
   * sent.
   */
  private String press(int id) {
    int from = link.speaker.received().size();
    main.findViewById(id).performClick();
    link.settle();
    return link.sentSince(from);
  }

  private void event(int... payload) {
    link.speaker.notifyEvent(payload);
    link.settle();
  }

  private int asked(int command) {
    int n = 0;
    for (int[] frame : link.speaker.received()) {
      n += frame[0] == command ? 1 : 0;
    }
    return n;
  }

  private String text(int id) {
    return ((TextView) main.findViewById(id)).getText().toString();
  }

  private int image(int id) {
    return shadowOf(((ImageView) main.findViewById(id)).getDrawable()).getCreatedFromResId();
  }
}
