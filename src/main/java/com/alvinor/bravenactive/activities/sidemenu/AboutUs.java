package com.alvinor.bravenactive.activities.sidemenu;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.alvinor.bravenactive.R;

/**
 * Static about text with a back button that closes it.
 */
public class AboutUs extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
            getActionBar().hide();
        } catch (Exception e) {
        }
        setContentView(R.layout.sidemenu_about);
        Typeface univers_65_bold = Typeface.createFromAsset(getAssets(), "fonts/univers_65_bold.otf");
        Typeface univers_55 = Typeface.createFromAsset(getAssets(), "fonts/univers_55.otf");
        TextView toolbar_title = (TextView) findViewById(R.id.toolbar_title);
        toolbar_title.setText("About Us");
        toolbar_title.setTypeface(univers_65_bold);
        toolbar_title.setTextSize(16);
        for (int id : new int[]{R.id.about_us_tv1, R.id.about_us_tv2, R.id.about_us_tv3}) {
            TextView tv = (TextView) findViewById(id);
            tv.setTextSize(12);
            tv.setTypeface(univers_55);
        }
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
