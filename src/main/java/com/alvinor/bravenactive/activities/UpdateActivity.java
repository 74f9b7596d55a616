/*
 * Loads a firmware image from app storage into memory in onCreate, then opens the upgrade in
 * onResume. From then on acknowledgements drive the transfer: each acknowledged command triggers
 * the next step in handleAcknowledgement, so only one packet is outstanding at a time. sent counts
 * acknowledged bytes and doubles as the started flag, so a second onResume does not reopen the
 * upgrade. GaiaHandler forwards only acknowledgement packets, and any status other than success
 * stops the transfer with a message.
 */
package com.alvinor.bravenactive.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alvinor.bravenactive.R;
import com.alvinor.gaia.library.Gaia;
import com.alvinor.gaia.library.GaiaLink;
import com.alvinor.gaia.library.GaiaPacket;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;

/**
 * Sends the firmware image named by "update_file" (in getFilesDir(), copied there by
 * MainActivity.gotoUpdate) to the connected speaker: 0x0640 opens the upgrade, the image follows
 * in chunks of 0x0642, each sent once the previous one is acknowledged, and 0x0641 closes it.
 */
public class UpdateActivity extends ModelActivity {

  private static final String TAG = "UpdateActivity";
  private static final int UPGRADE_CONNECT = 0x0640;
  private static final int UPGRADE_DISCONNECT = 0x0641;
  private static final int UPGRADE_CONTROL = 0x0642;
  /**
   * Bytes per chunk, with the final chunk carrying the remainder; for example, a 450-byte image
   * goes as 200, 200 and 50.
   */
  private static final int CHUNK_SIZE = 200;

  private byte[] image;
  // Bytes of the image acknowledged so far; -1 until the upgrade has been opened.
  private int sent = -1;
  private ProgressBar progressBar;
  private TextView status;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_update);
    progressBar = (ProgressBar) findViewById(R.id.update_progress);
    status = (TextView) findViewById(R.id.update_status);

    String fileName = getIntent().getStringExtra("update_file");
    File file = fileName == null ? null : new File(getFilesDir(), fileName);
    // A missing or false has_file flag, a missing name or a missing file all show the no-file
    // message and leave image null, so onResume and the handler then do nothing.
    if (!getIntent().getBooleanExtra("has_file", false) || file == null || !file.exists()) {
      status.setText(R.string.update_no_file);
      return;
    }
    try {
      InputStream in = new FileInputStream(file);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[1024];
      int length;
      // Copies until end of file, when read returns -1; an empty file leaves image as a
      // zero-length array.
      while ((length = in.read(buffer)) > 0) {
        out.write(buffer, 0, length);
      }
      in.close();
      image = out.toByteArray();
    } catch (Exception e) {
      Log.e(TAG, "Reading the update file failed: " + e);
      status.setText(R.string.update_no_file);
      return;
    }
    // Progress is counted in bytes, so the bar's maximum is the image length.
    progressBar.setMax(image.length);
    status.setText(R.string.update_starting);
  }

  /**
   * The upgrade starts once the screen is in front, so the acknowledgements reach this screen's
   * handler.
   */
  @Override protected void onResume() {
    super.onResume();
    // A null image means loading failed, and a non-negative sent means the upgrade was already
    // opened.
    if (image != null && sent < 0) {
      sent = 0;
      MainActivity.sendGaiaPacket(UPGRADE_CONNECT);
    }
  }

  @Override protected Handler getGaiaHandler() {
    return new GaiaHandler(this);
  }

  private void sendChunk() {
    // For example, with 400 of 450 bytes sent, this gives 50.
    int length = Math.min(CHUNK_SIZE, image.length - sent);
    int[] chunk = new int[length];
    for (int i = 0; i < length; i++) {
      // Masked to the range 0 to 255, so the byte 0xFF is sent as 255 rather than -1.
      chunk[i] = image[sent + i] & 0xFF;
    }
    MainActivity.sendGaiaPacket(UPGRADE_CONTROL, chunk);
  }

  private void handleAcknowledgement(GaiaPacket packet) {
    // Any failure status ends the upgrade here, and no further packet is sent.
    if (packet.getStatus() != Gaia.Status.SUCCESS) {
      status.setText(getString(R.string.update_failed, packet.getStatus().toString()));
      return;
    }
    switch (packet.getCommand()) {
      case UPGRADE_CONNECT:
        // An empty image skips straight to closing the upgrade.
        if (image.length > 0) {
          sendChunk();
        } else {
          MainActivity.sendGaiaPacket(UPGRADE_DISCONNECT);
        }
        break;
      case UPGRADE_CONTROL:
        // Adds the size of the chunk just acknowledged, using the same min as sendChunk; for a
        // 450-byte image sent runs 200, 400, then 450.
        sent += Math.min(CHUNK_SIZE, image.length - sent);
        progressBar.setProgress(sent);
        // Integer percent, so 400 of 450 shows 88.
        status.setText(getString(R.string.update_progress, sent * 100 / image.length));
        if (sent < image.length) {
          sendChunk();
        } else {
          MainActivity.sendGaiaPacket(UPGRADE_DISCONNECT);
        }
        break;
      case UPGRADE_DISCONNECT:
        progressBar.setProgress(image.length);
        status.setText(R.string.update_done);
        break;
      // Acknowledgements for other commands are ignored.
      default:
        break;
    }
  }

  /**
   * Holds the screen through a weak reference, so a queued message does not keep a finished screen
   * alive; once the screen is collected, a message does nothing. getGaiaHandler makes a new one on
   * each call, and ModelActivity registers it in onCreate and onResume.
   */
  private static class GaiaHandler extends Handler {

    final WeakReference<UpdateActivity> mActivity;

    GaiaHandler(UpdateActivity activity) {
      mActivity = new WeakReference<>(activity);
    }

    @Override public void handleMessage(Message msg) {
      UpdateActivity activity = mActivity.get();
      if (activity == null || activity.image == null
          || GaiaLink.Message.valueOf(msg.what) != GaiaLink.Message.PACKET) {
        return;
      }
      GaiaPacket packet = (GaiaPacket) msg.obj;
      if (packet.isAcknowledgement()) {
        activity.handleAcknowledgement(packet);
      }
    }
  }
}
