package com.alvinor.bravenactive.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;
import com.alvinor.bravenactive.LinkedSpeaker;
import com.alvinor.bravenactive.R;
import com.alvinor.bravenactive.activities.sidemenu.AboutUs;
import com.alvinor.bravenactive.activities.sidemenu.SocialActivity;
import com.alvinor.bravenactive.activities.sidemenu.StoreLocatorActivity;
import com.alvinor.bravenactive.standin.Speaker;
import com.alvinor.bravenactive.utils.Consts;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The side menus of MainActivity and ConnectionActivity and the screens they open. */
@RunWith(RobolectricTestRunner.class)
public class SideMenuTest {

  /** Store Locator once location is granted, About Us and Social, each with a back that closes. */
  @Test public void mainMenuOpensItsScreens() throws Exception {
    MainActivity main = new LinkedSpeaker("Stryde", Consts.bladeLE_UUID).openMain();
    // Without location permission, row 1 starts the permission request, with request code 103,
    // instead of the locator.
    assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, pick(main, 1).getAction());
    assertEquals(103, shadowOf(main).getLastRequestedPermission().requestCode);
    // The grant is set on the application, and the result callback is then called directly with
    // code 103 and a granted result; only after that does main start StoreLocatorActivity.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    main.onRequestPermissionsResult(103, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
        new int[] {PackageManager.PERMISSION_GRANTED});
    Activity store = open(shadowOf(main).getNextStartedActivity(), StoreLocatorActivity.class);
    // The locator loads the URL from its string resource into the web view.
    assertEquals(store.getString(R.string.store_locator_url),
        shadowOf((WebView) store.findViewById(R.id.web_view)).getLastLoadedUrl());
    store.findViewById(R.id.back).performClick();
    assertTrue(store.isFinishing());

    Activity about = open(pick(main, 2), AboutUs.class);
    assertEquals(about.getString(R.string.sidemenu_about_1), text(about, R.id.about_us_tv1));
    assertEquals("About Us", text(about, R.id.toolbar_title));

    Activity social = open(pick(main, 3), SocialActivity.class);
    ((ListView) social.findViewById(R.id.social_list)).performItemClick(null, 0, 0);
    Intent page = shadowOf(social).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, page.getAction());
    // The first social entry opens a view intent for the first URL in social_urls, so the list
    // order and the URL order must match.
    assertEquals(social.getResources().getStringArray(R.array.social_urls)[0], page.getDataString());
  }

  /** The About Us and Social rows show their icons and open what they say; the tutorial link turns
   * tips on and shows it. */
  @Test public void connectionMenuOpensItsScreensAndTutorial() {
    Speaker.install(RuntimeEnvironment.getApplication(), "Stryde", Consts.bladeLE_UUID);
    ConnectionActivity connection = Robolectric.buildActivity(ConnectionActivity.class).setup().get();
    ListView menu = connection.findViewById(R.id.menuListView);
    assertEquals(R.drawable.about_icon, icon(menu, 2));
    assertEquals(R.drawable.social_icon, icon(menu, 3));
    open(pick(connection, 2), AboutUs.class);
    open(pick(connection, 3), SocialActivity.class);
    connection.findViewById(R.id.privacypolicy).performClick();
    // idle() runs the posted work before the saved tips value and the help image are read.
    idle();
    assertEquals("on", PreferenceManager.getDefaultSharedPreferences(connection).getString("tips", "off"));
    assertEquals(View.VISIBLE, connection.findViewById(R.id.help_img).getVisibility());
  }

  /** Taps a side-menu row and lets the menu slide end; returns the screen it started, if any. */
  private static Intent pick(Activity screen, int position) {
    ((ListView) screen.findViewById(R.id.menuListView)).performItemClick(null, position, 0);
    // A second on the main looper lets the menu's slide finish; the result is null if the row
    // started no activity.
    idle();
    return shadowOf(screen).getNextStartedActivity();
  }

  private static int icon(ListView menu, int position) {
    // With no view to reuse, the adapter builds a fresh row; getCreatedFromResId gives the
    // drawable resource its background came from.
    View row = menu.getAdapter().getView(position, null, menu);
    return shadowOf(row.findViewById(R.id.categoryIcon).getBackground()).getCreatedFromResId();
  }

  private static <T extends Activity> T open(Intent intent, Class<T> type) {
    assertEquals(type.getName(), intent.getComponent().getClassName());
    return Robolectric.buildActivity(type, intent).setup().get();
  }

  private static String text(Activity screen, int id) {
    return ((TextView) screen.findViewById(id)).getText().toString();
  }

  private static void idle() {
    // Advances the looper's clock by one second and runs every task that falls due in that time.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
  }
}
