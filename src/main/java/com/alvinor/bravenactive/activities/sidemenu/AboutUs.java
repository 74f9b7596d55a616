/*
 * Shows a fixed about page inside the shared showTitled frame, then gives its three text views a
 * 12sp size and the univers_55 font.
 */
package com.alvinor.bravenactive.activities.sidemenu;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.TextView;

import com.alvinor.bravenactive.R;
import com.alvinor.bravenactive.activities.WebActivity;

/**
 * Static about text with a back button that closes it.
 */
public class AboutUs extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebActivity.showTitled(this, R.layout.sidemenu_about, "About Us");
        // Created once and shared by all three text views.
        Typeface univers_55 = Typeface.createFromAsset(getAssets(), "fonts/univers_55.otf");
        for (int id : new int[]{R.id.about_us_tv1, R.id.about_us_tv2, R.id.about_us_tv3}) {
            TextView tv = (TextView) findViewById(id);
            tv.setTextSize(12);
            tv.setTypeface(univers_55);
        }
    }
}
