/*
 * Resets the app's static state, sets up a Speaker with the given name and advertised uuid, and
 * fills ConnectionActivity's statics as a finished scan would. It then opens the shared GaiaLink
 * to that speaker, waiting up to about five seconds. openMain starts MainActivity and runs the
 * looper until the app and the speaker go quiet. sentSince and dialogText let tests read what the
 * app sent and what a dialog shows.
 */
package com.alvinor.bravenactive;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.alvinor.bravenactive.activities.ConnectionActivity;
import com.alvinor.bravenactive.activities.MainActivity;
import com.alvinor.bravenactive.classes.AlbumArt;
import com.alvinor.bravenactive.classes.AlvinorDevice;
import com.alvinor.bravenactive.standin.ITunesServer;
import com.alvinor.bravenactive.standin.Speaker;
import com.alvinor.gaia.library.GaiaLink;
import java.io.IOException;
import java.util.List;
import java.util.UUID;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Test fixture: the speaker stand-in linked to the app's shared GAIA link as ConnectionActivity
 * leaves it (alvinorDevices from the scan, mDevice, mTransport), and MainActivity opened as
 * ConnectionActivity.startMainActivity opens it. Album art lookups go to the iTunes stand-in.
 */
public class LinkedSpeaker {
  /**
   * Static, so the album art server starts once per test JVM and its address is published once
   * under AlbumArt.ADDRESS_PROPERTY.
   */
  private static ITunesServer itunes;
  public final Speaker speaker;
  public ActivityController<MainActivity> main;

  /** Installs the stand-in advertising uuid (Consts.bladeLE_UUID or teton_UUID) and links to it. */
  public LinkedSpeaker(String name, String uuid) throws IOException {
    if (itunes == null) {
      itunes = new ITunesServer();
      System.setProperty(AlbumArt.ADDRESS_PROPERTY, itunes.address());
    }
    // Robolectric keeps statics between tests; a fresh app process starts with these values.
    MainActivity.audiosourceslist = new String[] {"No Audio Source", "No Audio Source"};
    MainActivity.current_audio_source = MainActivity.playing_source = "No Audio Source";
    MainActivity.isdisConnected = MainActivity.disconnect = MainActivity.speaker_rename = false;
    MainActivity.requestedEnable = MainActivity.close_app = false;
    ConnectionActivity.isTutorialClicked = false;
    // The manifest's install-time permissions, granted on a phone when the app is installed.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
        android.Manifest.permission.BLUETOOTH, android.Manifest.permission.BLUETOOTH_ADMIN);
    speaker = Speaker.install(RuntimeEnvironment.getApplication(), name, uuid);
    BluetoothDevice device = speaker.device();
    // Cleared first so devices from an earlier test do not appear; the entry's type is whatever
    // AlvinorDevice.isAlvinorUUID gives for uuid.
    ConnectionActivity.alvinorDevices.clear();
    ConnectionActivity.alvinorDevices.add(new AlvinorDevice(device,
        AlvinorDevice.isAlvinorUUID(UUID.fromString(uuid)), Speaker.RSSI));
    ConnectionActivity.mDevice = device;
    ConnectionActivity.mTransport = GaiaLink.getDefaultTransport();
    MainActivity.mGaiaLink = GaiaLink.getInstance();
    MainActivity.mGaiaLink.setReceiveHandler(null); // no screen of an earlier test gets its news
    MainActivity.mGaiaLink.connect(device, ConnectionActivity.mTransport);
    // Polls up to 250 times at 20 ms, about 5 s, and does not fail on timeout; openMain then
    // passes is_disconnected as true.
    for (int i = 0; i < 250 && !MainActivity.mGaiaLink.isConnected(); i++) {
      pause();
    }
  }

  /** Opens MainActivity as after a connection; idles until the link's first replies are handled. */
  public MainActivity openMain() {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
        .putExtra("Close_clicked", false)
        .putExtra("is_disconnected", !MainActivity.mGaiaLink.isConnected())
        .addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    // setup drives the activity through create, start, resume and visible.
    main = Robolectric.buildActivity(MainActivity.class, intent).setup();
    settle();
    return main.get();
  }

  /** Runs the main looper until for 100 ms the app posted nothing and sent the speaker nothing. */
  public void settle() {
    ShadowLooper looper = shadowOf(Looper.getMainLooper());
    // sent starts at -1, so the first round never counts as quiet; five quiet rounds of about 20
    // ms make the 100 ms, and after 250 rounds the loop returns regardless.
    for (int i = 0, quiet = 0, sent = -1; i < 250 && quiet < 5; i++) {
      looper.idle();
      pause();
      int now = speaker.received().size();
      // A round is quiet only if the looper has nothing due and the speaker's frame count did not
      // change. Example: counts 2, 3, 3 give quiet 0, 0, 1.
      quiet = looper.isIdle() && now == sent ? quiet + 1 : 0;
      sent = now;
    }
  }

  /** The frames the app sent from the from-th on, each as hex command then payload bytes. */
  public String sentSince(int from) {
    StringBuilder out = new StringBuilder();
    List<int[]> frames = speaker.received();
    for (int[] frame : frames.subList(from, frames.size())) {
      // Writes the command as four lowercase hex digits and each payload byte as two, with no gap
      // between them and a space between frames. Example: command 0x4001 with payload 0x0B gives
      // 40010b.
      out.append(out.length() > 0 ? " " : "").append(String.format("%04x", frame[0]));
      for (int i = 1; i < frame.length; i++) {
        out.append(String.format("%02x", frame[i]));
      }
    }
    return out.toString();
  }

  /** Every text the latest dialog shows, or "" when none is showing. */
  public static String dialogText() {
    Dialog dialog = ShadowDialog.getLatestDialog();
    return dialog != null && dialog.isShowing() ? texts(dialog.getWindow().getDecorView()) : "";
  }

  private static String texts(View view) {
    if (view instanceof TextView) {
      // Subclasses such as Button count too; each text ends with a newline.
      return ((TextView) view).getText() + "\n";
    }
    StringBuilder out = new StringBuilder();
    // Views that are neither text nor groups add nothing; children are visited depth first, in
    // order.
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      out.append(texts(((ViewGroup) view).getChildAt(i)));
    }
    return out.toString();
  }

  private static void pause() {
    try {
      Thread.sleep(20);
    } catch (InterruptedException e) {
      throw new AssertionError(e);
    }
  }
}
