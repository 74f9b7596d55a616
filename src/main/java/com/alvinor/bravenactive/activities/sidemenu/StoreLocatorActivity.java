/*
 * Loads the store locator page inside the shared frame with JavaScript and geolocation turned on,
 * and answers each location request from the page itself rather than showing a prompt.
 */
package com.alvinor.bravenactive.activities.sidemenu;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alvinor.bravenactive.R;
import com.alvinor.bravenactive.activities.WebActivity;

/**
 * The store locator web page. The callers have asked for fine location first, so the page may use
 * the phone's position.
 */
public class StoreLocatorActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebActivity.showTitled(this, R.layout.sidemenu_web, "Store Locator");
        WebView web = (WebView) findViewById(R.id.web_view);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setGeolocationEnabled(true);
        web.setWebViewClient(new WebViewClient());
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Grants the requesting origin location access; retain is false, so the choice is
                // not kept and this callback runs again on the next request.
                callback.invoke(origin, true, false);
            }
        });
        web.loadUrl(getString(R.string.store_locator_url));
    }
}
