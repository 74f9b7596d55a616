/*
 * Fills the settings labels from intent extras, lets the user rename the speaker and opens the
 * alarm and clear screens; nothing is read back from the speaker here. The labels keep their
 * layout text unless "has_information" is true, and each extra falls back to false or 0 when it is
 * missing. Renaming builds a GAIA payload, sends it through MainActivity.sendGaiaPacket and sets
 * MainActivity.speaker_rename before finishing, so MainActivity reacts when it is shown again.
 */
package com.alvinor.bravenactive.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alvinor.bravenactive.R;

/**
 * Shows the speaker settings MainActivity hands over, renames the speaker and opens the alarm and
 * clear screens.
 */
public class SettingsActivity extends ModelActivity implements View.OnClickListener {
    /**
     * Read by MainActivity, which drops the shown artist and title while it is set.
     */
    public static boolean song_changed_from_settings = false;
    private EditText speakerName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // An exception here, such as from a null action bar, is swallowed, so the screen still
        // opens with its own title bar.
        try {
            ActionBar actionbar = getSupportActionBar();
            actionbar.hide();
        } catch (Exception e) {
        }
        TextView title = (TextView) findViewById(R.id.toolbar_title);
        title.setText("Settings");
        title.setTextSize(16);
        title.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/univers_65_bold.otf"));

        Intent intent = getIntent();
        // Booleans show as On or Off, while EQ level and voice prompt show the raw integer; for
        // example, eq_level 3 gives "EQ Level: 3".
        if (intent.getBooleanExtra("has_information", false)) {
            setText(R.id.settings_ble, "BLE: " + onOff(intent.getBooleanExtra("ble", false)));
            setText(R.id.settings_proximity, "Proximity: " + onOff(intent.getBooleanExtra("proximity", false)));
            setText(R.id.settings_google_now, "Google Now: " + onOff(intent.getBooleanExtra("google_now", false)));
            setText(R.id.settings_eq_level, "EQ Level: " + intent.getIntExtra("eq_level", 0));
            setText(R.id.settings_voice_prompt, "Voice Prompt: " + intent.getIntExtra("voice_prompt", 0));
            setText(R.id.settings_multiple_sources, "Multiple Sources: " + onOff(intent.getBooleanExtra("multiple_sources", false)));
        }
        speakerName = (EditText) findViewById(R.id.speaker_name_edit);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.rename_btn).setOnClickListener(this);
        findViewById(R.id.alarm_entry).setOnClickListener(this);
        findViewById(R.id.clear_entry).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.alarm_entry:
                startActivity(new Intent(this, AlarmActivity.class));
                break;
            case R.id.clear_entry:
                startActivity(new Intent(this, ClearRequest.class));
                break;
            case R.id.rename_btn:
                String name = speakerName.getText().toString();
                // An empty name sends nothing and keeps the screen open.
                if (name.isEmpty()) {
                    Toast.makeText(this, "Please enter a speaker name", Toast.LENGTH_SHORT).show();
                    break;
                }
                // PS key 0x01 (the name key getSpeakerName reads with 0x0313), then the name.
                byte[] bytes = name.getBytes();
                // Index 1 keeps the array's default 0 and the name starts at index 2, so a
                // four-byte name gives a payload of six ints.
                int[] payload = new int[bytes.length + 2];
                payload[0] = 0x01;
                // getBytes uses the platform's default charset, and each byte is copied with its
                // sign, so a byte of 0x80 or more lands as a negative int.
                for (int i = 0; i < bytes.length; i++) {
                    payload[i + 2] = bytes[i];
                }
                MainActivity.sendGaiaPacket(0x0312, payload);
                // MainActivity shows its power-on dialog when it comes back to the front.
                MainActivity.speaker_rename = true;
                finish();
                break;
        }
    }

    /**
     * The id must name a TextView in the current layout.
     */
    private void setText(int id, String text) {
        ((TextView) findViewById(id)).setText(text);
    }

    private String onOff(boolean on) {
        return on ? "On" : "Off";
    }

    @Override
    protected Handler getGaiaHandler() {
        // Nothing this screen sends needs an answer.
        return new Handler();
    }
}
