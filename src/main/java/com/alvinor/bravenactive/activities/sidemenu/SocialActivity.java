package com.alvinor.bravenactive.activities.sidemenu;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alvinor.bravenactive.R;

/**
 * The brand's social pages as rows; a row opens its page in the browser.
 */
public class SocialActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
            getActionBar().hide();
        } catch (Exception e) {
        }
        setContentView(R.layout.sidemenu_social);
        TextView toolbar_title = (TextView) findViewById(R.id.toolbar_title);
        toolbar_title.setText("Social");
        toolbar_title.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/univers_65_bold.otf"));
        toolbar_title.setTextSize(16);
        // Names and addresses are two string arrays in the same order.
        final String[] urls = getResources().getStringArray(R.array.social_urls);
        ListView list = (ListView) findViewById(R.id.social_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.social_names)));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urls[position])));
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
