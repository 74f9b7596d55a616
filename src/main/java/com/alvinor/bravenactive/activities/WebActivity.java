/*
 * Shows the configured web page in a WebView and provides showTitled, the shared frame setup the
 * side-menu screens call. showTitled sets the content view, so it must run before any
 * findViewById, and the layout it gets must contain toolbar_title and back.
 */
package com.alvinor.bravenactive.activities;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.alvinor.bravenactive.R;

/**
 * The brand's web site in a WebView, with a back button that closes it.
 */
public class WebActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showTitled(this, R.layout.sidemenu_web, "Alvinor");
        WebView web = (WebView) findViewById(R.id.web_view);
        web.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        web.setWebViewClient(new WebViewClient());
        web.loadUrl(getString(R.string.web_url));
    }

    /**
     * The side screens' frame: no action bar, the layout, its title bar's title and a back button
     * that closes the screen.
     */
    public static void showTitled(final Activity activity, int layout, String title) {
        try {
            // requestFeature only works before setContentView, which is why it comes first; any
            // exception here, such as from a null action bar, is swallowed and setup goes on.
            activity.getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
            activity.getActionBar().hide();
        } catch (Exception e) {
        }
        activity.setContentView(layout);
        TextView toolbar_title = (TextView) activity.findViewById(R.id.toolbar_title);
        toolbar_title.setText(title);
        toolbar_title.setTypeface(Typeface.createFromAsset(activity.getAssets(), "fonts/univers_65_bold.otf"));
        toolbar_title.setTextSize(16);
        activity.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
    }
}
