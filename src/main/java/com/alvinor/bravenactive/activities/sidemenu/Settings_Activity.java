/*
 * Shows one switch bound to the "tips" string preference in the default shared preferences. The
 * switch is checked from the stored value when the screen opens, and every change is written back
 * at once.
 */
package com.alvinor.bravenactive.activities.sidemenu;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.alvinor.bravenactive.R;
import com.alvinor.bravenactive.activities.WebActivity;

/**
 * The app's own setting: the "tips" preference ("on"/"off") that the connection and main screens
 * read, as a switch.
 */
public class Settings_Activity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebActivity.showTitled(this, R.layout.sidemenu_settings, "Settings");
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        Switch tips = (Switch) findViewById(R.id.tips_switch);
        // A missing key, or any stored value other than "on" in any letter case, shows the switch
        // off.
        tips.setChecked(preferences.getString("tips", "off").equalsIgnoreCase("on"));
        tips.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // commit writes the value to storage before it returns.
                preferences.edit().putString("tips", isChecked ? "on" : "off").commit();
            }
        });
    }
}
