/*
 * Lists the names from social_names and, when a row is tapped, opens the matching entry of
 * social_urls with ACTION_VIEW. The two arrays must line up by index.
 */
package com.alvinor.bravenactive.activities.sidemenu;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.alvinor.bravenactive.R;
import com.alvinor.bravenactive.activities.WebActivity;

/**
 * The brand's social pages as rows; a row opens its page in the browser.
 */
public class SocialActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebActivity.showTitled(this, R.layout.sidemenu_social, "Social");
        // Names and addresses are two string arrays in the same order.
        final String[] urls = getResources().getStringArray(R.array.social_urls);
        ListView list = (ListView) findViewById(R.id.social_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.social_names)));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes urls directly, so social_urls needs at least as many entries as
                // social_names; the system picks the app that handles the link.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urls[position])));
            }
        });
    }
}
