/*
 * Shows a splash screen with the app version, then scans for Bluetooth LE devices and collects
 * matching speakers into the static set ConnectionActivity.alvinorDevices. onResume either asks
 * the user to turn Bluetooth on or starts a five-second scan and schedules
 * showInstructionsOrReconnect on mHandler. That runnable goes straight to ConnectionActivity when
 * preferences record a saved device, or shows a power-on instruction screen first. onPause stops
 * the scan and removes all three scheduled runnables, so nothing fires while the activity is not
 * in front. Below API 21 the adapter's LeScanCallback is used; from API 21 on, the LE scanner with
 * service-UUID filters is used.
 */
package com.alvinor.bravenactive.activities;

import android.annotation.TargetApi;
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
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelUuid;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvinor.bravenactive.R;
import com.alvinor.bravenactive.classes.AlvinorDevice;
import com.alvinor.bravenactive.utils.Application_holder;
import com.alvinor.bravenactive.utils.Consts;
import com.alvinor.bravenactive.utils.Utils;
import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

public class IntroductionActivity extends Activity {
    public static String TAG = "IntroductionActivity";

    /**
     * Scan length in milliseconds. It equals SPLASH_TIME_OUT, so the scan stops at about the
     * moment showInstructionsOrReconnect runs.
     */
    private static final long SCAN_PERIOD = 5000;


    private SharedPreferences preferences;

    /**
     * Assigned only in onResume on API 21 and later. scanLeDevice reads it only on those versions,
     * so it can stay null on older devices.
     */
    private BluetoothLeScanner mLEScanner;
    private ScanSettings settings;
    private List<ScanFilter> filters;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Request code passed with the enable-Bluetooth intent; onActivityResult matches it to
     * recognise that result.
     */
    private int REQUEST_ENABLE_BT = 1;

    Typeface berthold_akzidenz_grotesk_be_bold_condensed_tf;
    Typeface berthold_akzidenz_grotesk_be_medium_tf;
    Typeface berthold_akzidenz_grotesk_be_reg_tf;
    Typeface univers_65_bold;
    Typeface univers_55;
    private Handler mHandler;
    /**
     * Holds only the delayed stopScan runnable. mHandler holds the navigation runnables, and
     * onPause clears each one from its own handler.
     */
    private Handler scanHandler;


    TextView version;
    private static int SPLASH_TIME_OUT = 5000;

    Boolean saved_device;
    String saved_device_address;
    TextView label;
    Boolean close_clicked = false;

    public static boolean isOnFirstDeviceScreen = true;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Crashlytics is registered before the layout is set, so a failure during the rest of
        // onCreate can be reported.
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_introduction);


        String fontPath = "fonts/univers_65_bold.otf";
        berthold_akzidenz_grotesk_be_bold_condensed_tf = Typeface.createFromAsset(getAssets(), fontPath);

        String fontPathMedium = "fonts/berthold_akzidenz_grotesk_be_medium.ttf";
        berthold_akzidenz_grotesk_be_medium_tf = Typeface.createFromAsset(getAssets(), fontPathMedium);

        String fontPath_reg = "fonts/univers_55.otf";
        berthold_akzidenz_grotesk_be_reg_tf = Typeface.createFromAsset(getAssets(), fontPath_reg);

        String fontPath_univers_65_bold = "fonts/univers_65_bold.otf";
        univers_65_bold = Typeface.createFromAsset(getAssets(), fontPath_univers_65_bold);
        String fontPath_univers_55 = "fonts/univers_55.otf";
        univers_55 = Typeface.createFromAsset(getAssets(), fontPath_univers_55);

        version = (TextView) findViewById(R.id.version);
        version.setTextSize(14);
        version.setTypeface(univers_55);

        // The name comes from the installed package, so a versionName of 1.2.3 is shown as "v
        // 1.2.3". The fallback "v0.0.0" has no space.
        String appVersionName;
        try {
            appVersionName = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
            version.setText("v " + appVersionName);
        } catch (PackageManager.NameNotFoundException e) {
            version.setText("v0.0.0");
            e.printStackTrace();
        }

        label = (TextView) findViewById(R.id.topLabel);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults to false when the key was never written, which sends a first run through the
        // power-on screen.
        saved_device = preferences.getBoolean("saved_device", false);
        // The address is read only for a saved device; otherwise it stays null.
        if (saved_device)
            saved_device_address = preferences.getString("device_address", null);

        close_clicked = false;


        mBluetoothAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        scanHandler = new Handler();
        mHandler = new Handler();
        // Resets the shared device set on each creation, so results from an earlier launch are
        // dropped. A LinkedHashSet keeps devices in the order they were found.
        ConnectionActivity.alvinorDevices = new LinkedHashSet<>();


        Button fw_check_bypass = (Button)findViewById(R.id.fw_check_bypass);
        fw_check_bypass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only sets a static flag on Application_holder; this activity never reads it.
                Application_holder.fw_check_bypass = true;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.w(TAG, "onResume called");

        // onResume also runs again after the enable-Bluetooth dialog returns. If the user turned
        // Bluetooth on, the else branch then starts the scan.
        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        } else {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
                // Low-latency mode reports results as fast as possible, which suits a scan that
                // lasts only five seconds.
                settings = new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                        .build();
                filters = new ArrayList<>();
                // Both filters go in one list, and the scanner matches an advertisement that fits
                // either of them. onScanResult therefore sees only devices advertising one of
                // these two service UUIDs.
                ScanFilter filter_bladeLE = new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(Consts.bladeLE_UUID)).build();
                ScanFilter filter_teton = new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(Consts.teton_UUID)).build();
                filters.add(filter_bladeLE);
                filters.add(filter_teton);

            }
            scanLeDevice(true);
            // The splash decision is scheduled at the same time as the scan, so devices found in
            // the first five seconds are already in the shared set when it runs.
            mHandler.postDelayed(showInstructionsOrReconnect, SPLASH_TIME_OUT);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.w(TAG, "onPause called");
        // The guard keeps stopScan calls off a missing or disabled adapter, for example when
        // Bluetooth was switched off while the activity was paused.
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled())
            scanLeDevice(false);

        // Removing the pending runnables keeps a paused activity from stopping an already-stopped
        // scan or launching ConnectionActivity from the background.
        scanHandler.removeCallbacks(stopScan);
        mHandler.removeCallbacks(gotoConnectionActivity);
        mHandler.removeCallbacks(showInstructionsOrReconnect);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    @Override
    protected void onDestroy() {
        Log.w(TAG, "onDestroy called");
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.w(TAG, "onActivityResult");
        // Cancelling the enable-Bluetooth dialog closes the activity, because no scan can run
        // without Bluetooth.
        if (requestCode == REQUEST_ENABLE_BT) {
            if (resultCode == Activity.RESULT_CANCELED) {
                finish();
            } else {
                if(saved_device){

                }
                showPowerOnScreen();
            }
        }
    }


    /**
     * Replaces the splash layout with the power-on instructions and styles its labels. Once the
     * views are swapped, the splash version view is no longer on screen.
     */
    private void showPowerOnScreen() {
        Log.w(TAG,"ShowPowerOnScreen");
        setContentView(R.layout.power_on);

        TextView tv = (TextView) findViewById(R.id.textonpower);
        TextView tv1 = (TextView) findViewById(R.id.textonpower1);
        TextView tv2 = (TextView) findViewById(R.id.textonpower2);
        TextView tv3 = (TextView) findViewById(R.id.textonpower3);
        TextView tv_label = (TextView) findViewById(R.id.label1);
        TextView tv_label2 = (TextView) findViewById(R.id.topLabel);


        tv_label.setTypeface(univers_65_bold);
        tv_label.setTextSize(15);
        tv_label2.setTypeface(univers_65_bold);
        tv_label2.setTextSize(15);


        tv.setTypeface(univers_55);
        tv.setTextSize(14);
        tv1.setTypeface(univers_55);
        tv1.setTextSize(14);
        tv2.setTypeface(univers_55);
        tv2.setTextSize(14);
        tv3.setTypeface(univers_55);
        tv3.setTextSize(14);

        ImageView close_icon = (ImageView) findViewById(R.id.close_icon);
        close_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The close icon opens MainActivity with both extras set to true; this activity
                // stays in the back stack.
                Intent mainIntent;
                mainIntent = new Intent(getApplicationContext(), MainActivity.class);
                mainIntent.putExtra("Close_clicked",true);
                mainIntent.putExtra("is_disconnected",true);
                startActivity(mainIntent);
            }
        });

    }



    private Runnable showInstructionsOrReconnect = new Runnable() {
        public void run() {
            // With no saved device the instructions stay on screen for 5500 ms before navigation,
            // so ConnectionActivity opens about 10.5 s after onResume instead of about 5 s.
            if (saved_device == false) { //was not previously connected
                showPowerOnScreen();
                mHandler.postDelayed(gotoConnectionActivity, 5500);
            } else { //previously connected device: go straight to the connection screen
                // post queues the runnable instead of running it inline, so it still goes through
                // mHandler and can be removed by onPause.
                mHandler.post(gotoConnectionActivity);
            }
        }
    };

    private Runnable gotoConnectionActivity = new Runnable() {
        public void run() {
            Log.w(TAG, "Going to connection activity");
            // ConnectionActivity is started without finishing this one, so this activity's onPause
            // runs and stops any scan still going.
            Intent i = new Intent(IntroductionActivity.this, ConnectionActivity.class);
            startActivity(i);

        }
    };


    private void scanLeDevice(final boolean enable) {
        if (enable) {
            // Each start schedules its own stop, so a scan always ends after SCAN_PERIOD unless
            // onPause removes the stop first and stops the scan itself.
            scanHandler.postDelayed(stopScan, SCAN_PERIOD);
            Log.i(TAG, "Starting Scan...");
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                mBluetoothAdapter.startLeScan(mLeScanCallback);
            else
                mLEScanner.startScan(filters, settings, getScanCallback());
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                Log.i(TAG, "Stopping scan < 21");
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
            } else {
                Log.i(TAG, "Stopping scan >= 21");
                try {
                  // getScanCallback returns the same cached instance used by startScan, which the
                  // scanner needs in order to match and stop that scan.
                  mLEScanner.stopScan(getScanCallback());
                } catch (Exception e) {
                    // failures while stopping the scan are ignored
                }
            }
        }
    }

    /**
     * Stops the scan once the scan period has elapsed.
     */
    private Runnable stopScan = new Runnable() {
        public void run() {
            Log.w(TAG, "Stopping scan from runnable");
            // Runs on the main thread through scanHandler, like the other runnables.
            scanLeDevice(false);
        }
    };



    // for old android versions
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi,
                             byte[] scanRecord) {

             // Below API 21 the scan has no filter, so every nearby LE device reaches this
             // callback and has to be checked by its advertised UUIDs.
             Log.i(TAG, "onLeScan device: " + device.getName());

            // Service UUIDs come from parsing the raw advertisement bytes, since the old API
            // provides no parsed scan record.
            List<UUID> parsedUuids = Utils.parseUuids(scanRecord);

            for (UUID uuid : parsedUuids) {
                AlvinorDevice.speakerType type = AlvinorDevice.isAlvinorUUID(uuid);
                if (type != AlvinorDevice.speakerType.UNKNOWN) {
                    // A device is added only when isDeviceInSet returns false for it. With several
                    // matching UUIDs in one record, the check is repeated for each UUID, so the
                    // device still goes in at most once per pass.
                    if (!AlvinorDevice.isDeviceInSet(ConnectionActivity.alvinorDevices, device)) {
                        // The RSSI stored is the one from the first advertisement that added the
                        // device; later reports do not update it.
                        AlvinorDevice temp = new AlvinorDevice(device, type, rssi);
                        ConnectionActivity.alvinorDevices.add(temp);
                    }
                }
            }

        }
    };


    /**
     * Created lazily and then reused, so the start and stop calls pass the same object.
     */
    private ScanCallback scanCallback;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private ScanCallback getScanCallback() {
        if (scanCallback == null) {
            scanCallback = new ScanCallback() {

                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    BluetoothDevice btDevice = result.getDevice();

                    // A result can have no scan record, or a record without service UUIDs. Both
                    // are skipped to avoid a null dereference.
                    if (result.getScanRecord() != null && result.getScanRecord().getServiceUuids() != null) {
                        List<ParcelUuid> parcelUuids = result.getScanRecord().getServiceUuids();
                        for (ParcelUuid uuid : parcelUuids) {
                            AlvinorDevice.speakerType speakerType = AlvinorDevice.isAlvinorUUID(uuid);
                            if (speakerType != AlvinorDevice.speakerType.UNKNOWN) {
                                if (!AlvinorDevice.isDeviceInSet(ConnectionActivity.alvinorDevices, btDevice)) {
                                    Log.i(TAG, "Alvinor device added: " + btDevice.getName());
                                    Log.i(TAG, "Address: " + btDevice.getAddress());
                                    AlvinorDevice temp = new AlvinorDevice(btDevice, speakerType, result.getRssi());
                                    ConnectionActivity.alvinorDevices.add(temp);

                                }
                            }
                        }
                    }

                }

                @Override
                public void onScanFailed(int errorCode) {
                    // A failed scan is only logged; no device is added and the splash timing
                    // continues regardless.
                    Log.e("Scan Failed", "Error Code: " + errorCode);
                }
            };
        }
        return scanCallback;
    }

    public void minimizeApp() {
        // A MAIN intent with the HOME category brings the launcher to the front, moving this app
        // to the background without finishing it. NEW_TASK is needed because the launcher runs in
        // its own task.
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);
    }

}
