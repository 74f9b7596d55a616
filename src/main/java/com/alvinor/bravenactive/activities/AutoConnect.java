/*
 * Obtains the A2DP profile proxy asynchronously through BluetoothAdapter.getProfileProxy and keeps
 * it in a2dp while the system holds the binding. It uses the proxy to connect a device and to
 * report whether any device is connected. bindToA2dpService must run first, and the proxy only
 * exists once onServiceConnected has run and sent message what 1. Until then startConnect only
 * logs and isA2dpConnected returns false. unBindToA2dpService closes the proxy and clears the
 * field, so a later bind starts fresh.
 */
package com.alvinor.bravenactive.activities;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

/**
 * Holds the phone's A2DP profile proxy while MainActivity is in front, so that a speaker chosen in
 * the speakers list can be connected for audio. The given Handler gets A2DP_CONNECTED or
 * A2DP_DISCONNECTED when the proxy comes and goes.
 */
public class AutoConnect implements BluetoothProfile.ServiceListener {

  private static final String TAG = "AutoConnect";
  /**
   * Values of Message.what sent to the handler: 0 when the proxy goes away, 1 when it arrives.
   */
  private static final int A2DP_DISCONNECTED = 0;
  private static final int A2DP_CONNECTED = 1;

  private final Context context;
  private final Handler handler;
  /**
   * Null until onServiceConnected, and null again after unbinding or a service disconnect; every
   * use checks it first.
   */
  private BluetoothProfile a2dp;

  public AutoConnect(Context context, Handler handler) {
    this.context = context;
    this.handler = handler;
  }

  public void bindToA2dpService() {
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    // With no adapter there is no Bluetooth, so the bind is skipped and a2dp stays null.
    if (adapter != null) {
      adapter.getProfileProxy(context, this, BluetoothProfile.A2DP);
    }
  }

  public void unBindToA2dpService() {
    if (a2dp != null) {
      BluetoothAdapter.getDefaultAdapter().closeProfileProxy(BluetoothProfile.A2DP, a2dp);
      // Cleared so that isA2dpConnected and startConnect treat the closed proxy as absent, and a
      // second unbind does nothing.
      a2dp = null;
    }
  }

  /**
   * The proxy's connect(BluetoothDevice) is hidden from apps, so it is called by reflection. A
   * failure is only logged.
   */
  public void startConnect(BluetoothDevice device) {
    if (a2dp == null) {
      Log.i(TAG, "startConnect without an A2DP proxy");
      return;
    }
    try {
      a2dp.getClass().getMethod("connect", BluetoothDevice.class).invoke(a2dp, device);
    } catch (Exception e) {
      Log.e(TAG, "A2DP connect failed: " + e);
    }
  }

  public boolean isA2dpConnected() {
    // False both when there is no proxy and when the proxy lists no connected device.
    return a2dp != null && !a2dp.getConnectedDevices().isEmpty();
  }

  @Override public void onServiceConnected(int profile, BluetoothProfile proxy) {
    a2dp = proxy;
    handler.sendEmptyMessage(A2DP_CONNECTED);
  }

  @Override public void onServiceDisconnected(int profile) {
    a2dp = null;
    handler.sendEmptyMessage(A2DP_DISCONNECTED);
  }
}
