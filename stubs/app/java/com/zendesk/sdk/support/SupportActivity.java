// A stand-in for the help-center SDK's SupportActivity (that SDK is not served), not the real
// thing: it opens a plain screen naming the article categories it was asked for.
package com.zendesk.sdk.support;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import java.util.Arrays;

public class SupportActivity extends Activity {
    public static final String EXTRA_CATEGORY_IDS = "category_ids";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setPadding(32, 32, 32, 32);
        text.setText("Help Center (stand-in)\nArticles of category "
                + Arrays.toString(getIntent().getLongArrayExtra(EXTRA_CATEGORY_IDS)).replaceAll("[\\[\\]]", ""));
        setContentView(text);
    }

    public static class Builder {
        private long[] categoryIds = new long[0];

        public Builder withArticlesForCategoryIds(long... ids) {
            categoryIds = ids;
            return this;
        }

        public void show(Context context) {
            context.startActivity(new Intent(context, SupportActivity.class).putExtra(EXTRA_CATEGORY_IDS, categoryIds));
        }
    }
}
