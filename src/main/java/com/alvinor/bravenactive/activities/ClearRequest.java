/*
 * Shows the clear screen, styles its title, pairing label, three body text views and done label
 * with fonts loaded from the app's assets, and closes itself when the done label or back button is
 * tapped. All work happens in onCreate in a fixed order: it hides the action bar, inflates the
 * layout, loads the typefaces, then finds each view and applies its size and font.
 */
package com.alvinor.bravenactive.activities;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import com.alvinor.bravenactive.R;

public class ClearRequest extends Activity {
	/**
	 * Each typeface here is created once from an asset file in onCreate and kept for the
	 * activity's lifetime.
	 */
	Typeface berthold_akzidenz_grotesk_be_bold_condensed_tf,sf_ui_text_regular_tf,helvetica_neu_bold_tf,univers_65_bold,univers_55;
	private TextView toolbar_title, ble_pairing_txt, about_us_tv1,about_us_tv2,about_us_tv3,done_txt;
	private ImageButton back_img;
	@Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // requestFeature has to come before setContentView. Any exception, such as one from
        // getActionBar returning null, is swallowed so the layout still loads.
        try {
        	getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
            getActionBar().hide();
        } catch (Exception e) {
        } 
        // The findViewById lookups below search this layout, so each id must exist in it or the
        // later setter calls throw.
        setContentView(R.layout.clear);
        String BertholdAkzidenzGroteskBeBoldCondensedStr = "fonts/berthold_akzidenz_grotesk_be_bold_condensed.ttf";
        berthold_akzidenz_grotesk_be_bold_condensed_tf=Typeface.createFromAsset(getAssets(),BertholdAkzidenzGroteskBeBoldCondensedStr);
        String helveticaNeueBold ="fonts/helvetica_neu_bold.ttf";
        String Sf_Ui_text_regularStr ="fonts/sf_ui_text_regular.otf";
        sf_ui_text_regular_tf=Typeface.createFromAsset(getAssets(),Sf_Ui_text_regularStr);
        helvetica_neu_bold_tf=Typeface.createFromAsset(getAssets(),helveticaNeueBold);
        
        String fontPath_univers_65_bold = "fonts/univers_65_bold.otf";
        univers_65_bold=Typeface.createFromAsset(getAssets(), fontPath_univers_65_bold);
        String fontPath_univers_55 = "fonts/univers_55.otf";
        univers_55=Typeface.createFromAsset(getAssets(), fontPath_univers_55);
        
        toolbar_title=(TextView)findViewById(R.id.toolbar_title);
        
        ble_pairing_txt=(TextView)findViewById(R.id.ble_pairing_txt);
        about_us_tv1=(TextView)findViewById(R.id.about_us_tv1);
		about_us_tv2=(TextView)findViewById(R.id.about_us_tv2);
		about_us_tv3=(TextView)findViewById(R.id.about_us_tv3);
		
		// A plain setTextSize value is read as scaled pixels (sp), so 12 here follows the user's
		// font-size setting.
		about_us_tv1.setTextSize(12);
		about_us_tv1.setTypeface(univers_55);
		about_us_tv2.setTextSize(12);
		about_us_tv2.setTypeface(univers_55);
		about_us_tv3.setTextSize(12);
		about_us_tv3.setTypeface(univers_55);
		
		done_txt=(TextView)findViewById(R.id.done_txt);
    
        toolbar_title.setTypeface(univers_65_bold);
        toolbar_title.setTextSize(16);
        ble_pairing_txt.setTypeface(helvetica_neu_bold_tf);
        ble_pairing_txt.setTextSize(16);
        
        done_txt.setTypeface(helvetica_neu_bold_tf);
        done_txt.setTextSize(16);
        
        // finish() ends this activity and returns to whichever screen started it; the back button
        // below does the same.
        done_txt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
        
		back_img=(ImageButton)findViewById(R.id.back);
		back_img.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
    }

}
