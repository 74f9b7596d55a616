package com.alvinor.bravenactive.activities.sidemenu;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.alvinor.bravenactive.R;

/**
 * The app's own setting: the "tips" preference ("on"/"off") that the connection and main screens
 * read, as a switch.
 */
public class Settings_Activity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
            getActionBar().hide();
        } catch (Exception e) {
        }
        setContentView(R.layout.sidemenu_settings);
        TextView toolbar_title = (TextView) findViewById(R.id.toolbar_title);
        toolbar_title.setText("Settings");
        toolbar_title.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/univers_65_bold.otf"));
        toolbar_title.setTextSize(16);
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        Switch tips = (Switch) findViewById(R.id.tips_switch);
        tips.setChecked(preferences.getString("tips", "off").equalsIgnoreCase("on"));
        tips.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preferences.edit().putString("tips", isChecked ? "on" : "off").commit();
            }
        });
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
