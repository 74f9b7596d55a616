/*
 * Runs one low-latency BLE scan filtered on the two speaker service UUIDs and collects each
 * matching device once into ConnectionActivity.alvinorDevices. After SCAN_PERIOD it hands over to
 * ConnectionActivity and finishes. onResume either asks for Bluetooth to be enabled or restarts
 * the scan when one was requested. onPause cancels the pending stopScan and stops scanning, so a
 * scan only runs while the screen is in front. The single ScanCallback from getScanCallback is
 * used both to start and to stop, which is how the stop finds the scan to end.
 */
package com.alvinor.bravenactive.activities;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelUuid;
import android.util.Log;
import android.view.View;

import com.alvinor.bravenactive.R;
import com.alvinor.bravenactive.classes.AlvinorDevice;
import com.alvinor.bravenactive.utils.Consts;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * The scan screen: looks for speakers as the splash does, then opens ConnectionActivity for the
 * setup. With "start_scan_process" true the scan starts at once, else when the scan button is
 * tapped. The "reconnect" flag it was given is handed on to ConnectionActivity.
 */
public class StartScan extends Activity {
    public static String TAG = "StartScan";

    /**
     * In milliseconds: a scan lasts five seconds before stopScan moves on.
     */
    private static final long SCAN_PERIOD = 5000;

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeScanner mLEScanner;
    private ScanSettings settings;
    private List<ScanFilter> filters;
    private Handler scanHandler;
    private ScanCallback scanCallback;
    /**
     * True from the intent extra or a tap until stopScan runs; onResume restarts the scan only
     * while it is set.
     */
    private boolean scanRequested;
    private boolean reconnect;
    /**
     * The request code matched in onActivityResult.
     */
    private int REQUEST_ENABLE_BT = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_scan);

        scanRequested = getIntent().getBooleanExtra("start_scan_process", false);
        reconnect = getIntent().getBooleanExtra("reconnect", false);
        mBluetoothAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        scanHandler = new Handler();

        settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();
        filters = new ArrayList<>();
        // A result passes if it advertises either service UUID; the callback still maps each UUID
        // to a speaker type.
        filters.add(new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(Consts.bladeLE_UUID)).build());
        filters.add(new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(Consts.teton_UUID)).build());

        findViewById(R.id.scan_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before scanning so that if the screen is paused and resumed before the scan
                // ends, onResume starts it again.
                scanRequested = true;
                scanLeDevice(true);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // With Bluetooth off it asks first, as the splash does; a scan cut short by onPause starts again.
        if (!mBluetoothAdapter.isEnabled())
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
        else if (scanRequested)
            scanLeDevice(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Refusing to enable Bluetooth closes this screen, as on the splash.
        if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED)
            finish();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Without this, the pending stopScan would still open ConnectionActivity after the screen
        // has left the front.
        scanHandler.removeCallbacks(stopScan);
        // With Bluetooth off there is no running scan to stop.
        if (mBluetoothAdapter.isEnabled())
            scanLeDevice(false);
    }

    private void scanLeDevice(final boolean enable) {
        if (enable) {
            // The results of this scan replace the speakers found before.
            ConnectionActivity.alvinorDevices = new LinkedHashSet<>();
            // Cancelling first keeps only one pending stop, so a restart from onResume resets the
            // five-second window instead of adding a second stopScan.
            scanHandler.removeCallbacks(stopScan);
            scanHandler.postDelayed(stopScan, SCAN_PERIOD);
            Log.i(TAG, "Starting Scan...");
            mLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
            // The same callback object is passed here so that the stop branch below can match this
            // scan.
            mLEScanner.startScan(filters, settings, getScanCallback());
        } else {
            try {
                // mLEScanner is null if no scan has started yet; the resulting exception is caught
                // along with any other.
                mLEScanner.stopScan(getScanCallback());
            } catch (Exception e) {
                // failures while stopping the scan are ignored
            }
        }
    }

    /**
     * Ends the scan and opens the connection screen as the next setup step. This screen is done.
     */
    private Runnable stopScan = new Runnable() {
        public void run() {
            scanLeDevice(false);
            // Cleared so that resuming this screen does not begin another scan.
            scanRequested = false;
            // The setup starts from the first device screen.
            IntroductionActivity.isOnFirstDeviceScreen = true;
            Intent i = new Intent(StartScan.this, ConnectionActivity.class);
            // ConnectionActivity receives next_setup true and the reconnect flag this screen was
            // opened with.
            i.putExtra("next_setup", true);
            i.putExtra("reconnect", reconnect);
            startActivity(i);
            finish();
        }
    };

    private ScanCallback getScanCallback() {
        // Built once and reused, so start and stop refer to the same callback.
        if (scanCallback == null) {
            scanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    BluetoothDevice device = result.getDevice();
                    // Only the first sighting of a speaker is kept, with its type and RSSI.
                    if (result.getScanRecord() != null && result.getScanRecord().getServiceUuids() != null) {
                        // A record can carry both UUIDs; the set check stops the second one from
                        // adding the device again.
                        for (ParcelUuid uuid : result.getScanRecord().getServiceUuids()) {
                            AlvinorDevice.speakerType type = AlvinorDevice.isAlvinorUUID(uuid);
                            // Devices are compared by address through isDeviceInSet, so repeated
                            // advertisements from one speaker never replace its entry.
                            if (type != AlvinorDevice.speakerType.UNKNOWN
                                    && !AlvinorDevice.isDeviceInSet(ConnectionActivity.alvinorDevices, device)) {
                                Log.i(TAG, "Alvinor device added: " + device.getAddress());
                                ConnectionActivity.alvinorDevices.add(new AlvinorDevice(device, type, result.getRssi()));
                            }
                        }
                    }
                }

                @Override
                public void onScanFailed(int errorCode) {
                    // A failed scan is only logged; stopScan still fires after five seconds and
                    // opens ConnectionActivity with whatever was found.
                    Log.e("Scan Failed", "Error Code: " + errorCode);
                }
            };
        }
        return scanCallback;
    }
}
