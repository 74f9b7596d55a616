package com.alvinor.bravenactive.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import com.alvinor.bravenactive.LinkedSpeaker;
import com.alvinor.bravenactive.R;
import com.alvinor.bravenactive.utils.Consts;
import java.util.Calendar;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings screen MainActivity opens, the alarm and the clear screen it opens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
  private LinkedSpeaker link;
  private SettingsActivity settings;

  @Before public void open() throws Exception {
    AlarmActivity.AlarmHolder.alarms.clear();
    link = new LinkedSpeaker("Stryde", Consts.bladeLE_UUID);
    link.speaker.ble = false;
    link.speaker.proximity = true;
    link.speaker.voicePrompt = 2;
    link.speaker.eqLevel = 3;
    link.speaker.multipleSources = false;
    link.openMain().findViewById(R.id.settings_btn).performClick();
    // Pausing main here matches Android moving it behind the settings screen, so the resume in the
    // rename test runs main's return path as on a device.
    link.main.pause();
    settings = start(link.main.get(), SettingsActivity.class).get();
  }

  /** The reported settings; an empty name sends nothing, a name renames and asks to power on. */
  @Test public void showsSettingsAndRenames() {
    assertEquals("BLE: Off Proximity: On Google Now: Off EQ Level: 3 Voice Prompt: 2 "
        + "Multiple Sources: Off", text(R.id.settings_ble) + " " + text(R.id.settings_proximity)
        + " " + text(R.id.settings_google_now) + " " + text(R.id.settings_eq_level) + " "
        + text(R.id.settings_voice_prompt) + " " + text(R.id.settings_multiple_sources));
    // With the name field empty the rename only toasts: nothing reaches the rename command and the
    // screen stays open.
    settings.findViewById(R.id.rename_btn).performClick();
    link.settle();
    assertEquals("Please enter a speaker name", ShadowToast.getTextOfLatestToast());
    assertNull(link.speaker.last(0x0312));
    assertFalse(settings.isFinishing());
    ((TextView) settings.findViewById(R.id.speaker_name_edit)).setText("Garage");
    settings.findViewById(R.id.rename_btn).performClick();
    link.settle();
    assertArrayEquals(new int[] {1, 0, 'G', 'a', 'r', 'a', 'g', 'e'}, link.speaker.last(0x0312));
    assertEquals("Garage", link.speaker.name);
    assertTrue(settings.isFinishing());
    // Back on main, the rename leads to a prompt to power the speaker on; after confirming it,
    // reopening main no longer shows it.
    link.main.resume();
    link.settle();
    assertTrue(LinkedSpeaker.dialogText().contains("Power your speaker on"));
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    link.settle();
    link.openMain();
    assertFalse(LinkedSpeaker.dialogText().contains("Power your speaker on"));
  }

  /** The clock is set, the speaker's alarm shown; date and time send 594; off resets it. */
  @Test public void alarmSetsClockShowsPicksAndResets() {
    // The alarm uses next year, and its last value holds only that year's low eight bits.
    int year = Calendar.getInstance().get(Calendar.YEAR) + 1;
    link.speaker.alarm = new int[] {1, 0, 30, 7, 12, 5, year & 0xFF};
    settings.findViewById(R.id.alarm_entry).performClick();
    AlarmActivity alarm = start(settings, AlarmActivity.class).get();
    link.settle();
    // Opening the alarm screen set the speaker's clock: its sixth value is the current year
    // counted from 2000, which is year minus 2000, minus one.
    assertEquals(year - 2000 - 1, link.speaker.clock[5]);
    // The row traces the alarm values: 30 and 7 give 7:30 AM, and 12 and 5 give Jun 12, so the
    // month is counted from 0.
    assertTrue(row(alarm).startsWith("7:30 AM, ") && row(alarm).endsWith(" Jun 12, " + year));
    link.speaker.notifyEvent(0x80); // cut short, not the no-media event: handled without a crash
    link.settle();

    ((ListView) alarm.findViewById(R.id.alarmList)).performItemClick(null, 0, 0);
    link.settle();
    DatePickerDialog date = latest(DatePickerDialog.class);
    date.updateDate(year, 0, 4);
    date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    link.settle();
    TimePickerDialog time = latest(TimePickerDialog.class);
    time.updateTime(21, 5);
    time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    link.settle();
    // The picked January 4 at 21:05 goes out in the same layout as the alarm above: minute 5, hour
    // 21, day 4, month 0, then the year's low byte.
    assertArrayEquals(new int[] {1, 0, 5, 21, 4, 0, year & 0xFF}, link.speaker.last(594));
    Calendar at = Calendar.getInstance();
    // clear() zeroes seconds and milliseconds, so this instant equals the saved one exactly.
    at.clear();
    at.set(year, 0, 4, 21, 5);
    SharedPreferences saved = alarm.getSharedPreferences(MainActivity.alarmPreference, Context.MODE_PRIVATE);
    assertEquals(at.getTimeInMillis(), saved.getLong("Alarm", 0));
    assertTrue(saved.getBoolean("AlarmChecked", false));
    alarm.findViewById(R.id.go_device_list).performClick(); // a January date counts as picked
    assertTrue(alarm.isFinishing());

    ((Switch) row(alarm, R.id.alarm_switch)).setChecked(false);
    link.settle();
    assertArrayEquals(new int[7], link.speaker.last(594));
    assertFalse(saved.getBoolean("AlarmChecked", true));
    assertEquals("Set Alarm", row(alarm));

    // A new process loads the saved alarm with its 24-hour time.
    saved.edit().putLong("Alarm", at.getTimeInMillis()).putBoolean("AlarmChecked", true).commit();
    // Resetting the static count and list makes openMain load the alarm from preferences as a
    // fresh process would; hour 21 shows that the 24-hour value was kept.
    MainActivity.numAlarms = 0;
    AlarmActivity.AlarmHolder.alarms.clear();
    link.openMain();
    assertEquals(21, AlarmActivity.AlarmHolder.alarms.get(0).getHour());
  }

  /** The clear entry opens ClearRequest; done and back each close it. */
  @Test public void clearEntryOpensClearRequest() {
    settings.findViewById(R.id.clear_entry).performClick();
    Intent intent = shadowOf(settings).getNextStartedActivity();
    ClearRequest clear = Robolectric.buildActivity(ClearRequest.class, intent).setup().get();
    clear.findViewById(R.id.done_txt).performClick();
    assertTrue(clear.isFinishing());
    clear = Robolectric.buildActivity(ClearRequest.class, intent).setup().get();
    clear.findViewById(R.id.back).performClick();
    assertTrue(clear.isFinishing());
  }

  private <T extends Activity> ActivityController<T> start(Activity from, Class<T> type) {
    // If the screen started no activity, intent is null and the next line fails with a
    // NullPointerException rather than with the assertion.
    Intent intent = shadowOf(from).getNextStartedActivity();
    assertEquals(type.getName(), intent.getComponent().getClassName());
    ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
    link.settle();
    return controller;
  }

  /** The last shown dialog of that type (a stray reconnect dialog of an earlier test may follow). */
  private static <T> T latest(Class<T> type) {
    T found = null;
    for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
      // A later match replaces an earlier one, so the last shown dialog of the type wins; with no
      // match the result is null.
      found = type.isInstance(dialog) ? type.cast(dialog) : found;
    }
    return found;
  }

  private String text(int id) {
    return ((TextView) settings.findViewById(id)).getText().toString();
  }

  private static String row(AlarmActivity alarm) {
    return ((TextView) row(alarm, R.id.alarm_time)).getText().toString();
  }

  private static android.view.View row(AlarmActivity alarm, int id) {
    ListView list = alarm.findViewById(R.id.alarmList);
    // The list creates its row views only once it is measured and laid out; without this,
    // getChildAt(0) would be null.
    list.measure(0, 0);
    list.layout(0, 0, 360, 640);
    return list.getChildAt(0).findViewById(id);
  }
}
