/*
 * Shows and edits a single speaker alarm over a GAIA link, keeping it in the static list
 * AlarmHolder.alarms, which holds at most one item. On creation it sends command 592 to ask for
 * the stored alarm. setupAlarms then sends the phone's clock with 593 and resets an alarm that is
 * off to an all-zero item. The GaiaHandler later replaces the list with the decoded 592 reply.
 * Tapping the row while the alarm is on runs a date picker and then a time picker; the result goes
 * through updateAlarms, which sends command 594 and saves the alarm to shared preferences. A
 * receiver, registered only between onResume and onPause, closes the screen when A2DP audio is
 * off.
 */
package com.alvinor.bravenactive.activities;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.alvinor.bravenactive.R;
import com.alvinor.bravenactive.adapters.AlarmAdapter;
import com.alvinor.bravenactive.adapters.AlarmItem;
import com.alvinor.bravenactive.interfaces.AlarmInterface;
import com.alvinor.bravenactive.utils.Utils;
import com.alvinor.gaia.library.Gaia;
import com.alvinor.gaia.library.GaiaLink;
import com.alvinor.gaia.library.GaiaPacket;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class AlarmActivity extends ModelActivity implements AlarmInterface {
	private String TAG="AlarmActivity";
    private AlarmAdapter adapter;
    private ListView layoutView;
    ImageButton back;
    /**
     * These are static, so every instance shares them. onCreate reloads all five from assets
     * before calling init, which reads them, so the loads must stay ahead of init.
     */
    public static Typeface berthold_akzidenz_grotesk_be_bold_condensed_tf ,univers_55,sfui_text_reg,univers_65_bold,helvetica_neu_bold;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm);


        String fontPath = "fonts/berthold_akzidenz_grotesk_be_bold_condensed.ttf";
        berthold_akzidenz_grotesk_be_bold_condensed_tf = Typeface.createFromAsset(getAssets(), fontPath);

        String fontPath_univers_55 = "fonts/univers_55.otf";
        univers_55 = Typeface.createFromAsset(getAssets(),fontPath_univers_55);
        String font_sfui_reg = "fonts/sf_ui_text_regular.otf";
        sfui_text_reg = Typeface.createFromAsset(getAssets(),font_sfui_reg);
        String fontPath_univers_65_bold = "fonts/univers_65_bold.otf";
        univers_65_bold = Typeface.createFromAsset(getAssets(),fontPath_univers_65_bold);
        String font_helvet_neue_bold= "fonts/helvetica_neu_bold.ttf";
        helvetica_neu_bold = Typeface.createFromAsset(getAssets(),font_helvet_neue_bold);

        // Every later change to the static list is followed by setAlarms and notifyDataSetChanged
        // on this adapter so the row reflects it.
        adapter = new AlarmAdapter(this, R.layout.alarm_layout, AlarmHolder.alarms, this);
        layoutView = (ListView) findViewById(R.id.alarmList);
        back = (ImageButton) findViewById(R.id.go_device_list);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Index 0 exists once setupAlarms has run. Day 0 is what the all-zero reset item
                // carries, so a switched-on alarm still at day 0 shows the date prompt instead
                // of closing.
                AlarmItem setAlarm = AlarmHolder.alarms.get(0);
                if(setAlarm!=null && setAlarm.getDay()!=0){
                    // A switched-on alarm that has a day set is sent and saved once more before
                    // the screen closes.
                    if(setAlarm.getSwitch()){
                        updateAlarms();
                    }
                    finish();
                }else{
                    if(setAlarm.getSwitch()) {
                        openAlert();
                    }else {
                        finish();
                    }

                }

            }


        });
        // The reply arrives later in GaiaHandler as command 592 and replaces whatever setupAlarms
        // has put in the list.
        sendGaiaPacket(592);
        init();

        setupAlarms();
    }
    public void onPause(){
        super.onPause();
        // This undoes the registration made in onResume, and the two must stay paired:
        // unregistering a receiver that is not registered throws IllegalArgumentException.
        unregisterReceiver(connectionReceiver);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    public void onResume(){
        super.onResume();

        registerReceiver(connectionReceiver, new IntentFilter(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED));
    }
    public void init() {
        try {
            // Any failure here, such as a null action bar, is swallowed so that the title setup
            // below still runs.
            ActionBar actionbar = getSupportActionBar();
            actionbar.hide();
        } catch (Exception e) {
        }
        TextView textView = (TextView) findViewById(R.id.toolbar_title);
        // The single-float setTextSize uses scaled pixels, so these sizes follow the user's font
        // scale.
        textView.setTextSize(16);
        textView.setTypeface(univers_65_bold);
        TextView alarm_text = (TextView) findViewById(R.id.alarm_text);
        alarm_text.setTextSize(16);
        alarm_text.setTypeface(helvetica_neu_bold);
        TextView text_alarm_btm = (TextView) findViewById(R.id.text_alarm_btm);
        text_alarm_btm.setTextSize(12);
        text_alarm_btm.setTypeface(univers_55);


    }
    @Override
    protected Handler getGaiaHandler() {
        return new GaiaHandler(this);
    }

    public void setupAlarms() {

        setTime();
        Log.i(TAG, "Setting up AlarmInterface");
        // This branch runs only on first use and fills the empty list with an item at the current
        // time, switched off.
        if(AlarmHolder.alarms.size()==0) {
            Calendar now = Calendar.getInstance();
            int hours = now.get(Calendar.HOUR_OF_DAY);
            int minutes = now.get(Calendar.MINUTE);
            int day = now.get(Calendar.DAY_OF_MONTH);
            int month = now.get(Calendar.MONTH);
            int year = now.get(Calendar.YEAR);

            AlarmHolder.alarms.clear();
            AlarmItem newalarm = new AlarmItem(hours, minutes,day,month,year, false);
            AlarmHolder.alarms.add(newalarm);
            adapter.setAlarms(AlarmHolder.alarms);
            adapter.notifyDataSetChanged();
        }
        // An alarm that is off is always replaced by the all-zero item. The item just added above
        // is off, so an empty list also ends up as the all-zero item.
        AlarmItem setAlarm = AlarmHolder.alarms.get(0);
        if(!setAlarm.getSwitch()){
            AlarmItem newalarm = new AlarmItem(0, 0,0,0,0, false);
            AlarmHolder.alarms.clear();
            AlarmHolder.alarms.add(newalarm);
            adapter.setAlarms(AlarmHolder.alarms);
            adapter.notifyDataSetChanged();
        }

        layoutView.setAdapter(adapter);
        layoutView.setOnItemClickListener(adapterViewListener);
    }

    /**
     * Each clock field is packed into one byte for command 593. The month is Calendar's zero-based
     * value, and the year is sent as its offset from 2000 so that it fits in a byte.
     */
    private void setTime() {
        Calendar now = Calendar.getInstance();
        int hours = now.get(Calendar.HOUR_OF_DAY);
        int minutes = now.get(Calendar.MINUTE);
        int seconds = now.get(Calendar.SECOND);
        int day = now.get(Calendar.DAY_OF_MONTH);
        int month = now.get(Calendar.MONTH);
        int year = now.get(Calendar.YEAR);
        Log.i(TAG, "Clock: "+ Integer.toString(hours) + " "+Integer.toString(minutes));
        sendGaiaPacket(593, (byte)seconds, (byte)minutes,(byte)hours,(byte)day,(byte)month, (byte)(year-2000)); //sets the speaker clock to now.
    }
     @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return true;
    }

    @Override
    public void updateAlarms() {
        Log.i(TAG, "Updating Alarms"+ AlarmHolder.alarms);
        AlarmItem setAlarm = AlarmHolder.alarms.get(0);
        // When the alarm is off, the item is swapped for all zeros. setAlarm still points to the
        // old item, whose switch is false, so the else branch below sends seven zeros.
        if(!setAlarm.getSwitch()){
            Log.v("alarm", "switch off");
            AlarmItem newalarm = new AlarmItem(0, 0,0,0,0, false);
            AlarmHolder.alarms.clear();
            AlarmHolder.alarms.add(newalarm);
            adapter.setAlarms(AlarmHolder.alarms);
            adapter.notifyDataSetChanged();
            layoutView.setAdapter(adapter);
        }
        if(setAlarm.getSwitch()) {
            // The payload order is switch flag, a zero, minute, hour, day, month and year, which
            // is the layout parseAlarms decodes.
            sendGaiaPacket(594, setAlarm.getSwitch() ? 1 : 0, 0, setAlarm.getMinute(), setAlarm.getHour(), setAlarm.getDay(), setAlarm.getMonth(), setAlarm.getYear());
        }else{
            sendGaiaPacket(594,0,0,0,0,0,0,0);
        }
        SharedPreferences sharedPref = getSharedPreferences(MainActivity.alarmPreference, MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // clear removes every key in this preference file, so only the two keys written below
        // remain. The first commit applies the clear on its own.
        editor.clear();
        editor.commit();
        // The item is read from the list again rather than through setAlarm, because the reset
        // above may have swapped it.
        editor.putLong("Alarm", AlarmHolder.alarms.get(0).getMillis(0));
        editor.putBoolean("AlarmChecked", AlarmHolder.alarms.get(0).getSwitch());
        Log.i(TAG, "Saved: " + Long.toString(AlarmHolder.alarms.get(0).getMillis(0)));
        editor.commit();

    }

    AdapterView.OnItemClickListener adapterViewListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // Taps do nothing while the alarm is off. Only a switched-on alarm opens the pickers
            // for the tapped row.
            AlarmItem setAlarm = AlarmHolder.alarms.get(0);
            Log.v("Click", "OnItemClickListener " + position + " switch " + setAlarm.getSwitch() );
            if(setAlarm.getSwitch()) {
                pickDateAndTime(position);
            }
        }
    };

    /**
     * The two dialogs run in sequence: the date picker shows first and its callback opens the time
     * picker. Only the time callback calls updateAlarms, so cancelling the time picker leaves the
     * new date in the item but neither sends nor saves it.
     */
    public void pickDateAndTime(final int position){
        // Use the current date as the default date in the picker
        final Calendar c = Calendar.getInstance();
        int mYear = c.get(Calendar.YEAR);
        int mMonth = c.get(Calendar.MONTH);
        int mDay = c.get(Calendar.DAY_OF_MONTH);
        int mHour = c.get(Calendar.HOUR_OF_DAY);
        int mMinute = c.get(Calendar.MINUTE);
        // false selects a 12-hour display, but the callback still receives hourOfDay from 0 to 23.
        final TimePickerDialog timePickerDialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                Log.i(TAG, "Time Set" + hourOfDay + " " + minute);
                AlarmHolder.alarms.get(position).setTime(hourOfDay,minute);
                adapter.setAlarms(AlarmHolder.alarms);
                adapter.notifyDataSetChanged();
                layoutView.setAdapter(adapter);
                updateAlarms();

            }
        }, mHour, mMinute, false);

        DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // monthOfYear is zero-based like Calendar.MONTH, which matches what setupAlarms
                // stores and what setTime sends.
                AlarmHolder.alarms.get(position).setDate(dayOfMonth, monthOfYear, year);
                timePickerDialog.show();

            }
        }, mYear, mMonth, mDay);
        // The minimum is one second before now, so today stays selectable while earlier days are
        // blocked.
        datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
        datePickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });

        datePickerDialog.show();

    }


    /**
     * The list is static, so the alarm outlives this activity. Every writer clears it before
     * adding, so it never holds more than one item.
     */
    public static class AlarmHolder{
        public static List<AlarmItem> alarms = new ArrayList<>();

    }
    /**
     * The handler is static and keeps only a weak reference, so a queued message does not hold a
     * finished activity in memory.
     */
    private static class GaiaHandler extends Handler {
        public String TAG = "AlarmActivityHandler";
        final WeakReference<AlarmActivity> mActivity;

        public GaiaHandler(AlarmActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Cleared once the activity is collected; its messages are then dropped.
            if (mActivity.get() == null)
                return;
            // Only PACKET messages are acted on; other link messages fall through to the default
            // case and are ignored.
            switch (GaiaLink.Message.valueOf(msg.what)) {
                case PACKET:
                    handlePacket(msg);
                    break;
                default:
                    break;
            }
        }

        private void handlePacket(Message msg) {
            GaiaPacket packet = (GaiaPacket) msg.obj;
            switch (packet.getCommand()) {
                // Command 592 is the speaker's reply to the request sent in onCreate.
                case 592:
                    parseAlarms(packet.getPayload());
                    break;
                case Gaia.COMMAND_EVENT_NOTIFICATION:
                    // Reads the first two payload bytes, when there are two. 0x80 is cast because
                    // Java bytes are signed.
                    if (packet.getPayload().length > 1 && packet.getPayload()[0] == (byte)0x80
                            && packet.getPayload()[1] == (byte)0x00) {
                        mActivity.get().show_alert_no_audio_sources();
                    }
                    break;
                default:
                    Log.d("AlarmActivity", "Received unhandled packet - command: " + Utils.getIntToHexadecimal(packet.getCommandId()) + " - payload: " + Utils.getStringFromBytes(packet.getPayload()));
                    break;
            }
        }

        private void parseAlarms(byte[] payload) {
            // After the status byte: switch, 0, minute, hour, day, month, year, as 594 sends them.
            // 594 sends the year's low byte, so the year is the next one from now with that byte.
            AlarmActivity activity = mActivity.get();
            // For the year, if the current year's low byte is 250 and the byte received is 5, then
            // (5 - now) & 0xFF gives 11, so the alarm lands 11 years ahead across the byte wrap.
            // When the byte equals the current year's low byte, the offset is 0.
            int now = Calendar.getInstance().get(Calendar.YEAR);
            // A zero switch byte yields the all-zero item, which is off. Otherwise bytes 3 to 6
            // are read as signed Java bytes, so values up to 127 pass unchanged. A payload shorter
            // than eight bytes with a nonzero switch byte throws ArrayIndexOutOfBoundsException.
            AlarmItem alarm = payload[1] == 0 ? new AlarmItem(0, 0, 0, 0, 0, false)
                    : new AlarmItem(payload[4], payload[3], payload[5], payload[6],
                    now + (((payload[7] & 0xFF) - now) & 0xFF), true);
            AlarmHolder.alarms.clear();
            AlarmHolder.alarms.add(alarm);
            // activity is not null-checked here because handleMessage has already returned when
            // the reference was cleared.
            activity.adapter.setAlarms(AlarmHolder.alarms);
            activity.adapter.notifyDataSetChanged();
            activity.layoutView.setAdapter(activity.adapter);
        }


    }
    /**
     * Logs the command in hex, then forwards the ints unchanged with the GAIA vendor id.
     */
    private void sendGaiaPacket(int command, int... payload) {
        Log.i(TAG, "Sending packet with command: " + Integer.toHexString(command) + " and payload: " + Arrays.toString(payload));
        mGaiaLink.sendCommand(Gaia.VENDOR_ID, command, payload);

    }
    private void openAlert(){
        // The dialog only informs the user; OK cancels it, and the user must still tap the row to
        // open the pickers.
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setTitle("Notification");
        builder1.setMessage("Please select the date and time");
        builder1.setCancelable(true);
        builder1.setPositiveButton(
                "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert11 = builder1.create();
        alert11.show();
    }
    public void gotoSettings(){
        Intent intentOpenBluetoothSettings = new Intent();
        intentOpenBluetoothSettings.setAction(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
        startActivityForResult(intentOpenBluetoothSettings, 100);
    }
    private void show_alert_no_audio_sources(){
        // The link is closed before the dialog shows, whichever button is chosen afterwards.
        mGaiaLink.disconnect();
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setTitle("No Bluetooth Media Connected");
        builder.setMessage("There are no Bluetooth sources connected to your speaker. If you want to reconnect to your speaker, go to your phone Settings and select your Alvinor speaker or press play from the app or the speaker.");
        builder.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                gotoSettings();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        android.support.v7.app.AlertDialog alert = builder.show();
        alert.setCancelable(true);
    }

    private final BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // onResume registers only ACTION_CONNECTION_STATE_CHANGED, so that is the action this
            // receiver gets from that registration.
            switch (action) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    Log.i("BluetoothState", "Received broadcast state change");
                    break;
                case BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED:
                    Log.i("BluetoothState", "Received broadcast connection state change");
                    AudioManager am = (AudioManager)getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
                    // When A2DP audio is not on, the shared MainActivity.disconnect flag is set
                    // and this screen closes.
                    if(!am.isBluetoothA2dpOn()){
                        MainActivity.disconnect=true;
                        finish();}
                    break;
                default:
                    Log.i("BluetoothState", "default case");
                    break;
            }
        }
    };
}
