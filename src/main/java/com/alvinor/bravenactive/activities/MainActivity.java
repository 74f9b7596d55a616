/*
 * Runs the main speaker-control screen. It sends vendor commands over the shared static GAIA link
 * through sendGaiaPacket, and replies and notifications come back as messages on GaiaHandler,
 * which passes them to handlePacket and handleNotification. Those handlers update shared fields
 * such as isPaused, isMuted, current_audio_source and the two-slot audiosourceslist, then redraw
 * the views on the UI thread. onCreate builds the full screen through init(), or only a
 * placeholder layout when both the Close_clicked and is_disconnected extras are true; onResume
 * sends the start-up queries and starts a once-a-minute battery poll that onPause, onDestroy and
 * the side menu stop. A lost link, reported by a broadcast or a DISCONNECTED message, runs
 * handleConnectionStateChange, which may try one reconnect and wait ten seconds before offering
 * Setup or Retry.
 */
package com.alvinor.bravenactive.activities;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.alvinor.bravenactive.R;
import com.alvinor.bravenactive.activities.sidemenu.AboutUs;
import com.alvinor.bravenactive.activities.sidemenu.SocialActivity;
import com.alvinor.bravenactive.activities.sidemenu.StoreLocatorActivity;
import com.alvinor.bravenactive.adapters.AlarmItem;
import com.alvinor.bravenactive.adapters.AudioSourcesAdapter;
import com.alvinor.bravenactive.adapters.MenuListViewAdapter;
import com.alvinor.bravenactive.adapters.SpeakersListAdapter;
import com.alvinor.bravenactive.classes.AlbumArt;
import com.alvinor.bravenactive.classes.AlvinorDevice;
import com.alvinor.bravenactive.utils.AnimParams;
import com.alvinor.bravenactive.utils.Application_holder;
import com.alvinor.bravenactive.utils.Utils;
import com.alvinor.gaia.library.Gaia;
import com.alvinor.gaia.library.GaiaError;
import com.alvinor.gaia.library.GaiaLink;
import com.alvinor.gaia.library.GaiaPacket;
import com.squareup.picasso.Picasso;
import com.vdurmont.emoji.EmojiParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import org.apache.commons.codec.binary.Hex;

/**
 * Implements the click, info, album-art and animation listener interfaces itself, so one instance
 * is the listener for its views, for AlbumArt downloads and for the side-menu slide. Most state
 * sits in instance fields shared between these callbacks and GaiaHandler. Several public static
 * fields (disconnect, speaker_rename, audiosourceslist, current_audio_source) are static rather
 * than per instance, so their values carry over to the next MainActivity created in the same
 * process.
 */
public class MainActivity extends ModelActivity implements View.OnClickListener, GaiaPacket.InfoListener,
    AlbumArt.IAlbumArtListener,
    Animation.AnimationListener {

  /* -------------------------------------------------------- Private & Static Attributes */
  private static final String TAG = "MainActivity";
  public static final int INSERTED = 1;
  public static final int NOT_INSERTED = 0;

  // AV Commands
  private static final int AV_PAUSE = 0x46;
  /**
   * The AV_ values are sent as the payload of command 0x021F. bt_play picks AV_PLAY or AV_PAUSE
   * from isPaused, and AV_MUTE is sent both by the mute button and, when isMuted is set, before a
   * volume step so the speaker is unmuted first.
   */
  private static final int AV_PLAY = 0x44;
  private static final int AV_STOP = 0x45;
  private static final int AV_FORWARD = 0x4B;
  private static final int AV_REWIND = 0x4C;
  private static final int AV_VOLUME_UP = 0x41;
  private static final int AV_VOLUME_DOWN = 0x42;
  private static final int AV_MUTE = 0x43;

  // Primary and Secondary Audio Source constants
  public final static int NO_SOURCE_DETECTED = 0;
  /**
   * These are compared with byte 2 of a 0x13 sync notification in handleNotification. A value of
   * 0x20 in the same byte is handled separately as aux input detected.
   */
  public final static int PRIMARY_SOURCE_DETECTED = 0x01;
  public final static int SEC_SOURCE_DETECTED = 0x02;

  /**
   * Static flag checked in onResume to show the power-on rename dialog. While it is set, a
   * no-audio-sources notification shows no dialog. Both buttons of the rename dialog clear it.
   */
  public static boolean speaker_rename = false;
  public static boolean close_app = false;
  /**
   * Battery poll period in milliseconds: batteryCheck reposts itself with this delay, so the
   * speaker is asked for its battery state once every 60 seconds while polling runs.
   */
  private static int batteryRequestDelay = 60000;
  private static final int BATTERY_THRESHOLD_0 = 1020;
  private static final int BATTERY_THRESHOLD_1 = 1100;
  private static final int BATTERY_THRESHOLD_2 = 1160;
  private static final int BATTERY_THRESHOLD_3 = 1200;
  private static final int BATTERY_THRESHOLD_4 = 1290;
  private static final int BATTERY_LEVEL_0 = 0;
  private static final int BATTERY_LEVEL_1 = 20;
  private static final int BATTERY_LEVEL_2 = 40;
  private static final int BATTERY_LEVEL_3 = 70;

  private static final int BATTERY_LEVEL_4 = 100;

  private static final int BATTERY_2300_THRESHOLD = 150;
  /**
   * When onResume finds this set, it clears it and runs the reconnect flow instead of the normal
   * start-up queries. onPause also clears it.
   */
  public static boolean disconnect = false;
  /**
   * Name of the private SharedPreferences file from which getInformation loads the saved alarm
   * time ("Alarm") and its checked state ("AlarmChecked").
   */
  public static String alarmPreference = "Alarms";
  /**
   * Static counter that getInformation increments on every call. The saved alarm is added to
   * AlarmActivity's list only while the counter is still 0, so it is added at most once per
   * process.
   */
  public static int numAlarms = 0;
  public static int from_Main = 0;

  //to Check if speaker is connected
  public static Boolean isdisConnected = false;
  /**
   * Slot 0 holds the primary source, which getInformation fills with the phone's Bluetooth adapter
   * name. Slot 1 holds the secondary source name or one of the action labels "+ Add Audio Source"
   * / "+ Change Audio Source", and the list click handler checks for these labels.
   * AudioSourcesAdapter is rebuilt from this array after each change.
   */
  public static String[] audiosourceslist = {"No Audio Source",
      "No Audio Source"};
  public static String current_audio_source = "No Audio Source";
  /**
   * Set by handleNotification to "primary", "secondary" or "no source". The 0x77 source-name
   * notification uses it to decide which slot of audiosourceslist receives the reported name.
   */
  public static String playing_source = "No Audio Source";
  public static boolean isTutorialClicked = false;
  public static boolean setup_new_speaker = false;
  /**
   * Static guard so the system enable-Bluetooth prompt opens at most once. While it is set, a
   * disconnect broadcast does not start the reconnect flow; the prompt's result is handled under
   * REQUEST_ENABLE_BT in onActivityResult.
   */
  public static boolean requestedEnable = false;
  /**
   * PS key number taken from the header packet of a 0x0313 reply. The following data packet is
   * interpreted by this key. Because it is copied from a byte, keys of 0x80 and above are stored
   * as negative values, which is why the case labels cast them with (byte).
   */
  int lastPSKey = -1;
  String currentArtist = "";
  String currentTitle = "";
  boolean isOpen = false;
  /**
   * Which bottom list is in use: 1 is the speakers list, 2 is the audio sources list. Many
   * handlers only redraw the source header and adapter when this is 2.
   */
  int list_type = 0;
  /**
   * Keeps show_alert_dc from stacking a second disconnect dialog. Only the Settings button resets
   * it.
   */
  Boolean isdialog_showing = false;
  int bonded_items_size = 0;
  // Bluetooth connected or not(Aux)
  Boolean isBluetoothConnected = true;
  /**
   * isBluetoothConnected and isAuxConnected track which input the speaker is playing from. Source
   * picks and notifications set them as an opposite pair, and setSourceHeaderText and setPlayPause
   * use them to choose header text and icon sets.
   */
  Boolean isAuxConnected = false;
  int nameclick = 0;
  int btclick = 0;
  Boolean power_status = true;



  /* -------------------------------------------------------- Menus Elements */
  ListView list;
  Button audio;
  Button control;
  LinearLayout lay_ble;
  LinearLayout lay_auxilary;
  LinearLayout lay_add_new_tv;
  LinearLayout find_ll;
  View arrow_img;
  Typeface univers_55;
  Typeface univers_65_bold;
  Typeface sfui_text_reg;
  TextView strip_header;
  TextView bluetooth_label, auxlabel, text_speaker;
  private TextView add_new_tv;
  private ImageView iv_arrow, pointer_img, pointer1_img;
  private View view11, view13, view12;
  private boolean isPaused = true;
  private boolean isMuted = false;
  private boolean isCharging = false;
  /**
   * Delay in milliseconds between the three steps of bluetooth_swap, and also the delay before its
   * first follow-up step.
   */
  private long btSwapDelay = 500;
  /**
   * Step flag for bluetooth_swap: false means the next delayed run sends the middle command and
   * reschedules itself; true means it sends the last command and resets.
   */
  private boolean bt_toggle_sent = false;
  private boolean ble;
  private boolean proximity;
  private boolean google_now;
  private int voice_prompt;
  private Button powerButton;
  private int eq_level;
  private Switch bt_swap;
  private TextView battery;
  public String sourceName = "";
  public String auxSource = "ANALOG";
  /**
   * Set only from byte 5 of a sync notification, to "Inserted" or "Not Inserted". The aux source
   * button switches to aux only when this equals "Inserted", ignoring case.
   */
  public String auxConnect = "Not Inserted";
  /**
   * Last raw battery reading from a 0x0302 reply, not the percentage shown; it stays -1 until the
   * first successful reply.
   */
  public int batteryLevel = -1;
  /**
   * Incremented for each packet handlePacket sees. onResume only logs when it is still zero.
   */
  public int commandsReceived = 0;
  public int commandsSent = 0;
  String audio_source1 = "";
  String audio_source2 = "";
  String artist_name = "";
  String song_name = "";
  int counter = 0;
  int command = 0;
  Boolean isFirst = false;
  View cross_ok;
  private ImageView bt_play;
  private ImageView bt_rewind;
  private ImageView bt_forward;
  private ImageView muteButton;
  private AlbumArt album;
  private TextView version;
  ImageView itunesicon;
  ImageView help;
  View dismissaux;
  View dismissplaybar;
  View playbackbar;
  private ImageView albumart;
  private RelativeLayout bottom_ll;
  private TextView song, artist;
  private TextView sourcelabel;
  private TextView audio_source;
  private TextView auxConnected;
  private ImageView soundBarView;
  private TextView keylock_txt;
  private TextView led_txt,audioSourceTextView;
  private TextView speaker;
  private ImageView batteryLevelIcon;
  private TextView batteryLevelView;
  private SharedPreferences preferences;
  ImageView audiosource_icon;
  private TextView privacy;
  private Switch button_lock_switch;
  private LinearLayout backLayout_operations;
  private LinearLayout mask_ll;
  private FrameLayout frontLayout_operations;
  private ListView menuListView;
  private boolean menuOut = false;
  private boolean isMenuSelected = false;
  private boolean is_connected = false;
  private boolean isInbackground = false;
  private AnimParams animParams = new AnimParams();
  /**
   * Menu row tapped in the side menu. It is acted on in onAnimationEnd after the closing slide,
   * not at the moment of the tap.
   */
  private int selectedPositionFromMenu;
  /**
   * Known speakers that are also bonded to the phone, in the order of
   * ConnectionActivity.alvinorDevices. It is the data behind the speakers list and the index space
   * of currentConnectedDevicePosition.
   */
  private ArrayList<AlvinorDevice> speakersList;
  // AutoConnect Handler and Manager
  private AutoConnect autoConnect;
  private Handler autoConnectHandler;
  // Index to know which speaker is playing music => auto connect mechanism
  private int currentConnectedDevicePosition = -1;
  private boolean multiple_sources = false;
  private int num_sources = 0;
  ProgressDialog progress;
  ProgressDialog progressDialog;
  ProgressDialog progressDialog1;
  ProgressDialog progressDialog2;
  int on_resume = 0;
  /**
   * Set to 1 when the user picks a source in onClick, so the next aux-detected (0x20) notification
   * does not reapply the aux screen state. Every 0x20 notification resets it to 0.
   */
  int on_aux_change = 0;
  int first_start_of_activity = 0;
  String itunes_link = "";
  int fw_major = 0;
  int fw_minor = 0;
  Typeface berthold_akzidenz_grotesk_be_bold_condensed_tf,berthold_akzidenz_grotesk_be_bold_tf,sf_ui_text_regular_tf;
  Typeface berthold_akzidenz_grotesk_be_medium_tf;
  /**
   * While this or power_on_rename_dialog_showing is true, handleConnectionStateChange does
   * nothing, so reconnect dialogs do not cover those two alerts.
   */
  private boolean no_sources_dialog_showing = false;
  private boolean power_on_rename_dialog_showing = false;
  private boolean fw_update_bypass = false;
  /**
   * Internal firmware build number built from two reply bytes. checkFirmwareVersion compares it
   * after the major and minor numbers.
   */
  int fw_internal = 0;






  /**
   * Expects the launching intent to carry an extras bundle, because the Close_clicked and
   * is_disconnected booleans are read from getExtras() without a null check.
   */
  @Override protected void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);

    // Hide Actionbar here
    try {
      // getSupportActionBar() can return null under a theme without an action bar; the empty catch
      // lets the screen build anyway.
      final ActionBar actionbar = getSupportActionBar();
      actionbar.hide();
    } catch (Exception ignored) {
    }
    // Default preferences shared by this screen for the "tips" switch, the last artist and song,
    // "image_data" album art, and the saved-device keys.
    preferences = PreferenceManager.getDefaultSharedPreferences(this);

    // Receives AutoConnect's messages and only logs them; connection changes are acted on through
    // GaiaHandler and connectionReceiver.
    autoConnectHandler = new Handler() {

      @Override public void handleMessage(Message msg) {
        Log.i(TAG, "AutoConnectHandler messaage received: " + msg.what);
      }
    };

    // Created here so onResume can bind it to the A2DP service and onPause can unbind it; speaker
    // switching later calls startConnect and isA2dpConnected on it.
    autoConnect = new AutoConnect(this, autoConnectHandler);

    Log.v("TAG",
        "Close_clicked = " + getIntent().getExtras().getBoolean("Close_clicked"));
    Log.v("TAG",
        "is_disconnected = " + getIntent().getExtras().getBoolean("is_disconnected"));
    // The first clause needs Close_clicked true, which makes the first alternative of the second
    // clause false, so the branch runs only when Close_clicked and is_disconnected are both true.
    // That placeholder mode skips init(), so most view fields stay null; onResume then picks its
    // branch from Close_clicked alone.
    if ((getIntent().getExtras().getBoolean("Close_clicked") == true) && ((getIntent().getExtras()
        .getBoolean("Close_clicked") == false) || (getIntent().getExtras()
        .getBoolean("is_disconnected") == true))) {
      if ((getIntent().getExtras().getBoolean("is_disconnected") == true) && (getIntent().getExtras()
          .getBoolean("Close_clicked") == true)) {

        RelativeLayout frame = (RelativeLayout) findViewById(R.id.dummylayout);
        frame.setVisibility(View.VISIBLE);

        muteButton = (ImageView) findViewById(R.id.bt_mute);
        muteButton.setImageResource(R.drawable.ic_volume_off_black_36dp);
        text_speaker = (TextView) findViewById(R.id.text_speaker);
        text_speaker.setText("Audio Source:");
        FrameLayout frametop = (FrameLayout) findViewById(R.id.frameheader);
        frametop.setVisibility(View.INVISIBLE);
        findViewById(R.id.back).setOnClickListener(this);
      }
    } else {
      // The full screen opens on the audio sources tab (list_type 2).
      list_type = 2;
      // Static flag owned by SettingsActivity. onResume checks it to clear the stored artist and
      // song, and it is cleared here so that a new screen starts clean.
      SettingsActivity.song_changed_from_settings = false;

      // The typefaces must be loaded before init() runs, because init() applies univers_55,
      // univers_65_bold and sfui_text_reg to its views; run in the other order, those setTypeface
      // calls would get null.
      String fontPath1 = "fonts/univers_55.otf";
      berthold_akzidenz_grotesk_be_medium_tf = Typeface.createFromAsset(getAssets(), fontPath1);

      String fontPath = "fonts/berthold_akzidenz_grotesk_be_bold_condensed.ttf";
      berthold_akzidenz_grotesk_be_bold_condensed_tf = Typeface.createFromAsset(getAssets(),
          fontPath);

      String fontPath3 = "fonts/univers_65_bold.otf";
      berthold_akzidenz_grotesk_be_bold_tf = Typeface.createFromAsset(getAssets(), fontPath3);

      String fontPath2 = "fonts/sf_ui_text_regular.otf";
      sf_ui_text_regular_tf = Typeface.createFromAsset(getAssets(), fontPath2);

      String font_univers_65_bold = "fonts/univers_65_bold.otf";
      univers_65_bold = Typeface.createFromAsset(getAssets(), font_univers_65_bold);

      String font_univers_55 = "fonts/univers_55.otf";
      univers_55 = Typeface.createFromAsset(getAssets(), font_univers_55);

      String font_sfui_reg = "fonts/sf_ui_text_regular.otf";
      sfui_text_reg = Typeface.createFromAsset(getAssets(), font_sfui_reg);



      // Hides the placeholder layout that the disconnected mode shows.
      RelativeLayout frame = (RelativeLayout) findViewById(R.id.dummylayout);
      frame.setVisibility(View.GONE);

      soundBarView = (ImageView) findViewById(R.id.sound_bar);
      soundBarView.setVisibility(View.VISIBLE);

      muteButton = (ImageView) findViewById(R.id.bt_mute);
      muteButton.setImageResource(R.drawable.ic_volume_mute_black_36dp);
      text_speaker = (TextView) findViewById(R.id.text_speaker);
      text_speaker.setText("Audio Source:");
      FrameLayout frametop = (FrameLayout) findViewById(R.id.frameheader);
      frametop.setVisibility(View.VISIBLE);




      // The menu button and its surrounding layout both call startAnimation, which opens or closes
      // the side menu depending on menuOut.
      LinearLayout buttonlayout = (LinearLayout) findViewById(R.id.buttonlayout);
      ImageButton menu = (ImageButton) findViewById(R.id.menu);
      menu.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          startAnimation();
        }
      });
      buttonlayout.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          startAnimation();
        }
      });

      backLayout_operations =
          (LinearLayout) findViewById(R.id.backLayout_operations);
      frontLayout_operations =
          (FrameLayout) findViewById(R.id.frontLayout_operations);
      menuListView = (ListView) findViewById(R.id.menuListView);
      MenuListViewAdapter adapter = new MenuListViewAdapter(this, 0);
      menuListView.setAdapter(adapter);
      // A tapped menu row only records its position and starts the closing slide; the matching
      // screen is opened later in onAnimationEnd, once the slide is over.
      menuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
          isMenuSelected = true;
          selectedPositionFromMenu = position;
          startAnimation();
        }
      });
      // The mask is shown over the content while the menu is out, so a tap anywhere on it closes
      // the menu.
      mask_ll = (LinearLayout) findViewById(R.id.mask_ll);
      mask_ll.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          startAnimation();
        }
      });
      isTutorialClicked = false;
      // The Tutorial link turns tips on and then behaves as if menu row 0 was chosen, so
      // onAnimationEnd starts the tutorial arrow animation because isTutorialClicked is set.
      privacy = (TextView) findViewById(R.id.privacypolicy);
      String htmlString = "<u>Tutorial</u>";
      privacy.setText(Html.fromHtml(htmlString));
      privacy.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          isTutorialClicked = true;
          SharedPreferences.Editor editor = preferences.edit();
          editor.putString("tips", "on");
          editor.commit();

          isMenuSelected = true;
          selectedPositionFromMenu = 0;
          MainActivity.this.startAnimation();
        }
      });
      // If the package lookup fails, versionName stays null and the label reads "v null".
      String versionName = null;
      try {
        versionName =
            getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
      } catch (PackageManager.NameNotFoundException e1) {
        e1.printStackTrace();
      }
      version = (TextView) findViewById(R.id.versionnumber);
      version.setText("v " + versionName);



      // Runs after the typefaces above are created, which the font calls inside init() depend on.
      init();
      Log.i(TAG, "onCreate");
    }
  }



  private static final int REQUEST_ENABLE_BT = 10;
  private int screenHeight = 0;
  /**
   * Registered in onResume, only for ACTION_CONNECTION_STATE_CHANGED, and unregistered in onPause.
   * These two calls must stay paired, because unregistering a receiver that is not registered
   * throws IllegalArgumentException.
   */
  private final BroadcastReceiver connectionReceiver = new BroadcastReceiver() {

    @Override public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      Log.i("BluetoothState", "action " + action);
      switch (action) {
        case BluetoothAdapter.ACTION_STATE_CHANGED:
          Log.i("BluetoothState", "Received broadcast state change");
          break;
        case BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED:
          final int state_change = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE,
              BluetoothAdapter.ERROR);
          Log.i("BluetoothState", "state " + state_change);
          // The power button is looked up on each broadcast; only the CONNECTED case changes it
          // back to its ON look.
          Button b = (Button) findViewById(R.id.btn_pwr);
          switch (state_change) {
            case BluetoothAdapter.STATE_DISCONNECTED:
              Log.i(TAG, "Bluetooth State Disconnected");
              // Marks the link as lost. handleConnectionStateChange tries a reconnect only while
              // this static flag is true and at least one device is bonded.
              isdisConnected = true;

              //Turn on bluetooth if it's disabled
              final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
              if (mBluetoothAdapter != null) {
                if (!mBluetoothAdapter.isEnabled()){
                  Log.v("TAG","REQUEST_ENABLE_BT --------------------------");
                  // While the enable prompt is pending, the reconnect flow is skipped; if the user
                  // refuses, onActivityResult moves the app to the background.
                  if (!requestedEnable) {
                    requestedEnable = true;
                    final Intent enableBtIntent =
                        new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                  }
                }

              }
              if (!requestedEnable) {
                handleConnectionStateChange();
              }
              break;
            case BluetoothAdapter.STATE_CONNECTING:
              Log.i("BluetoothState", "STATE_CONNECTING ");
              break;
            case BluetoothAdapter.STATE_CONNECTED:
              Log.i("BluetoothState", "STATE_CONNECTED ");
              // Reopens the GAIA link to the device and transport that ConnectionActivity last
              // used. is_connected is what the ten-second check in handleConnectionStateChange
              // reads to decide whether the reconnect succeeded.
              mGaiaLink.connect(ConnectionActivity.mDevice, ConnectionActivity.mTransport);
              is_connected = true;
              isdisConnected = false;
              b.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.power, 0, 0);
              b.setText("ON");
              break;
            case BluetoothAdapter.STATE_DISCONNECTING:
              Log.i("BluetoothState", "STATE_DISCONNECTING ");
              break;
            default:
              break;
          }
          Log.i("BluetoothState", "Received broadcast connection state change");
          // Only logs whether A2DP audio is routed to Bluetooth and whether the GAIA link is up;
          // neither value changes any state.
          AudioManager audioManager =
              (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
          Log.i("BluetoothState", "audioManager.isBluetoothA2dpOn()      " + audioManager
              .isBluetoothA2dpOn());
          Log.i("BluetoothState", "mGaiaLink.isConnected()      " + mGaiaLink.isConnected());
          break;
        default:
          Log.i("BluetoothState", "default case");
          break;
      }

    }
  };






  /**
   * Created in init(), or in onResume's placeholder branch, and posts batteryCheck; every path
   * that starts or stops polling goes through this one handler.
   */
  private Handler batteryHandler;
  /**
   * Central click dispatcher for the views that registered this activity as their listener. Most
   * cases send a GAIA command with sendGaiaPacket and update the local flags at once, without
   * waiting for the speaker's reply; later notifications may overwrite those flags.
   */
  @Override public void onClick(View v) {
    switch (v.getId()) {
      case R.id.go_device_list:
        Log.v("click", "back");
        // Leaving for the device list: the GAIA receive handler is cleared before disconnect() and
        // this screen finishes, so it does not stay behind the new ConnectionActivity.
        findViewById(R.id.go_device_list).setOnClickListener(this);
        Intent intentDevice = new Intent(this, ConnectionActivity.class);
        intentDevice.putExtra("from_main_activity", true);
        startActivity(intentDevice);
        mGaiaLink.setReceiveHandler(null);
        mGaiaLink.disconnect();
        IntroductionActivity.isOnFirstDeviceScreen = false;
        finish();
        break;

      case R.id.batteryIcon:
        // Manual battery refresh; the reply is handled like a polled one, under 0x0302 in
        // handlePacket.
        requestBatteryStatus();
        Log.i(TAG, "battery status requested!");
        break;

      case R.id.settings_btn:
        // Passes the speaker settings last read from replies to getInformation's queries. If a
        // reply has not arrived yet, the field still holds its default (false or 0).
        Intent intentSettings = new Intent(this, SettingsActivity.class);
        intentSettings.putExtra("has_information", true);
        intentSettings.putExtra("ble", ble);
        intentSettings.putExtra("proximity", proximity);
        intentSettings.putExtra("google_now", google_now);
        intentSettings.putExtra("eq_level", eq_level);
        intentSettings.putExtra("voice_prompt", voice_prompt);
        intentSettings.putExtra("multiple_sources", multiple_sources);

        startActivity(intentSettings);
        break;

      case R.id.playbackbar:
        // The playback help overlay appears only when the "tips" preference is "on", ignoring
        // case; dismiss_playbar hides it again.
        if(preferences.getString("tips", "off").equalsIgnoreCase("on"))
        {
          help.setImageResource(R.drawable.playback_control);
          help.setVisibility(View.VISIBLE);
          dismissplaybar.setVisibility(View.VISIBLE);
        }
        break;

      case R.id.bt_rewind:
        // Skipping is assumed to leave the speaker playing, so isPaused is cleared without waiting
        // for a notification.
        sendGaiaPacket(0x021F, AV_REWIND);
        isPaused = false;
        Log.v("TAG", "menuOut 222222222222" + menuOut);
        break;

      case R.id.bt_play:
        // isPaused is only a local guess: it decides which command to send and is flipped right
        // away, while the next sync notification from the speaker may set it again.
        if (isPaused) {
          Log.i(TAG, "Now Playing...");
          isPaused = false;
          sendGaiaPacket(0x021F, AV_PLAY);
        } else {
          isPaused = true;
          sendGaiaPacket(0x021F, AV_PAUSE);
        }
        try {
          mGaiaLink.getNotification(Gaia.EventId.USER_ACTION);
        } catch (Exception e) {
          Log.v("Mainactivity Exc",""+e);
        }

        break;

      case R.id.bt_forward:
        sendGaiaPacket(0x021F, AV_FORWARD);
        isPaused = false;
        Log.v("TAG", "menuOut 11111111111" + menuOut);
        break;

      case R.id.bt_volume_down:
        // Volume down sends payload 0x01 and volume up sends 0x00 with command 0x0201. When
        // isMuted is set, AV_MUTE goes first so the step is applied unmuted.
        if (isMuted) {
          // It was muted but user clicked to decrease when app opened, unmute it
          sendGaiaPacket(0x021F, AV_MUTE);
          mGaiaLink.getNotification(Gaia.EventId.AV_COMMAND);
          sendGaiaPacket(0x0201, 0x01);
        } else {
          sendGaiaPacket(0x0201, 0x01);
        }
        break;

      case R.id.bt_mute:
        sendGaiaPacket(0x021F, AV_MUTE);
        mGaiaLink.getNotification(Gaia.EventId.AV_COMMAND);
        break;

      case R.id.bt_volume_up:
        Log.v("TAG","mGaiaLink.isConnected "+mGaiaLink.isConnected());
        if (isMuted) {
          // It was muted but user clicked to increase when app opened, unmute it
          sendGaiaPacket(0x021F, AV_MUTE);
          mGaiaLink.getNotification(Gaia.EventId.AV_COMMAND);
          sendGaiaPacket(0x0201, 0x00);
        } else {
          sendGaiaPacket(0x0201, 0x00);
        }
        break;

      case R.id.dismiss_aux:
        help.setVisibility(View.GONE);
        dismissaux.setVisibility(View.GONE);
        break;
      case R.id.dismiss_playbar:
        help.setVisibility(View.GONE);
        dismissplaybar.setVisibility(View.GONE);
        break;
      case R.id.bluetoothLayout:
        // Only acts when Bluetooth is not already the active input. on_aux_change keeps the next
        // aux-detected notification from switching the screen back.
        if(!isBluetoothConnected) {
          Log.i("MainActivity", "BluetoothLayout selected");
          on_aux_change = 1; // For avoiding AUX packets getting in
          sendGaiaPacket(0x0314, 0x3C, 0x40);

          runOnUiThread(new Runnable() {
            @Override
            public void run() {

            bt_play.setEnabled(true);
            bt_rewind.setEnabled(true);
            bt_forward.setEnabled(true);

              bt_play.setImageResource(R.drawable.ic_av_pause_circle_fill);
              bt_rewind.setImageResource(R.drawable.ic_av_previous);
              bt_forward.setImageResource(R.drawable.ic_av_next);
              isBluetoothConnected = true;
              isAuxConnected = false;
              findViewById(R.id.bluetoothactive_tv).setVisibility(View.VISIBLE);

              findViewById(R.id.auxilary).setVisibility(View.GONE);
              // The Bluetooth source is labelled with the phone's own adapter name, the same value
              // getInformation puts in slot 0.
              current_audio_source = mBtAdapter.getName();
              setSourceHeaderText(current_audio_source);
              audiosource_icon.setImageResource(R.drawable.bluetooth_small);
              setPlayPause(true);

              // Set divider visibility here
              list.setDivider(null);

              list_type = 2;
              list.setAdapter(new AudioSourcesAdapter(getApplicationContext(), audiosourceslist));
            }
          });
        }

        break;
      case R.id.auxLayout:
        Log.i("MainActivity", "AuxLayout selected");
        if(!isAuxConnected) {
          // auxConnect comes from byte 5 of the speaker's sync notification; without an inserted
          // cable the user only gets the insert-cable dialog and no command is sent.
          if (auxConnect.equalsIgnoreCase("Inserted")) {
            String valuetips = preferences.getString("tips", "off");
            Log.v("tips", valuetips);

            on_aux_change = 1; // For avoiding AUX packets getting in
            sendGaiaPacket(0x0314, 0x3A, 0x40);
            runOnUiThread(new Runnable() {
              @Override
              public void run() {
                audioSourceTextView.setText("Playing From " + auxSource);
                current_audio_source = auxSource;
                setSourceHeaderText(current_audio_source);
                isBluetoothConnected = false;
                isAuxConnected = true;
                itunesicon.setVisibility(View.VISIBLE);
                audiosource_icon.setImageResource(R.drawable.aux_input_icon);

                // Aux input has no track metadata, so artist and title are blanked and setMetadata
                // redraws them; setMetadata also requests album art for the blank names.
                currentArtist = "";
                currentTitle = "";
                setMetadata();

                findViewById(R.id.auxilary).setVisibility(View.VISIBLE);
                findViewById(R.id.bluetoothactive_tv).setVisibility(View.GONE);
                // Set divider visibility here
                list.setDivider(null);
                list_type = 2;
                list.setAdapter(new AudioSourcesAdapter(getApplicationContext(), audiosourceslist));
              }
            });
          } else {


            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            itunesicon.setVisibility(View.GONE);
            builder.setTitle("Notification");
            builder.setMessage("Please insert the Aux Cable.");
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss(); // dismiss dialog

              }
            });
            builder.show();
          }
        }
        break;
      case R.id.btn_pwr:
        // Fire power off command
        sendGaiaPacket(0x0204);
        Button b = (Button) findViewById(R.id.btn_pwr);
        b.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.power_unselect, 0, 0);
        b.setText("OFF");
        power_status = false;
        break;

      case R.id.back:
        Log.v("click", "back");
        findViewById(R.id.go_device_list).setOnClickListener(this);
        // Back from the placeholder layout starts a new scan through StartScan and finishes this
        // screen.
        Intent i1 = new Intent(this, StartScan.class);
        i1.putExtra("start_scan_process", true);
        startActivity(i1);
        finish();
        break;
      default:
        break;
    }
  }





  /**
   * Picks its work from the Close_clicked extra. When it is false: start the reconnect flow if the
   * link is down, or otherwise send the start-up queries, close the bottom list and restore the
   * selected tab. When it is true: only set up the battery views and register for charger
   * notifications. Both paths register connectionReceiver and bind AutoConnect, which onPause
   * undoes.
   */
  @Override protected void onResume() {
    super.onResume();
    Log.i(TAG, "onResume");
    on_resume = 1;

    if (getIntent().getExtras().getBoolean("Close_clicked") == false) {
      BluetoothAdapter mBtAdapter =
          ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
      // With the link down and no disconnect request, the reconnect flow runs only when no devices
      // are bonded, and in that case it ends in show_alert_dc.
      bonded_items_size = mBtAdapter.getBondedDevices().size();
      if ( (!mGaiaLink.isConnected()) && (disconnect == false) ) {
        Log.v("on_resume", "change");
        if (bonded_items_size == 0) {
          // Skipped while a progressDialog is showing, so repeated resumes do not start
          // overlapping reconnect attempts.
          if (progressDialog == null || !progressDialog.isShowing()) {
            handleConnectionStateChange();
          }
        }
      } else {
        if (disconnect) {
          disconnect = false;
          if (progressDialog == null || !progressDialog.isShowing()) {
            handleConnectionStateChange();
          }
        } else {
          // After the command on this line, updateSpeaker shows the name and saves the address,
          // and getInformation sends the settings queries; their replies arrive later through
          // GaiaHandler.
          sendGaiaPacket(0x0314, 0x33, 0x40);
          commandsSent++;
          updateSpeaker();
          getInformation();

          // Reset all views here
          list.setVisibility(View.GONE);
          view11.setVisibility(View.GONE);
          view12.setVisibility(View.GONE);
          view13.setVisibility(View.GONE);
          lay_add_new_tv.setVisibility(View.GONE);
          add_new_tv.setVisibility(View.GONE);
          lay_ble.setVisibility(View.GONE);
          lay_auxilary.setVisibility(View.GONE);
          isOpen = false;
          // If List type is audio, set it up as so
          if (list_type == 2) {
            pointer_img.setVisibility(View.VISIBLE);
            pointer1_img.setVisibility(View.INVISIBLE);

            text_speaker.setText("Audio Source:");
            setSourceHeaderText(current_audio_source);
            // always show the arrow
            iv_arrow.setVisibility(View.VISIBLE);
            iv_arrow.setClickable(true);
            find_ll.setClickable(true);

            if (isBluetoothConnected) {
              audiosource_icon.setImageResource(R.drawable.bluetooth_small);
            } else if (isAuxConnected) {
              audiosource_icon.setImageResource(R.drawable.aux_input_icon);
            }

            //control and speaker icon image
            Drawable top_speaker = getResources().getDrawable(R.drawable.speaker_unselect_icon);
            control.setCompoundDrawablesWithIntrinsicBounds(null, top_speaker, null,
                null);
            //audio
            Drawable top_audio = getResources().getDrawable(R.drawable.audio_select_icon);
            audio.setCompoundDrawablesWithIntrinsicBounds(null, top_audio, null, null);
          } else {
            pointer_img.setVisibility(View.INVISIBLE);
            pointer1_img.setVisibility(View.VISIBLE);
            text_speaker.setText("Speakers:");
            audiosource_icon.setImageResource(0);
            // always hide the arrow
            iv_arrow.setVisibility(View.GONE);
            iv_arrow.setClickable(false);
            find_ll.setClickable(false);

            try {
              setSourceHeaderText(mGaiaLink.getName().trim());
            } catch (Exception ignored) {
            }
          }
          // Setup the global Battery Handler to fire battery status repeatedly
          Log.i(TAG, "Posting batteryHandler check");
          // Starts the battery poll chain; onPause removes it, so a resume never runs two chains
          // at once through this path.
          batteryHandler.post(batteryCheck);
        }
      }
      if (commandsReceived == 0) {
        Log.i(TAG, "No commands received yet!");
      }
      // A song change in Settings clears the locally cached artist and song names, so the next
      // metadata notification counts as new.
      if (SettingsActivity.song_changed_from_settings) {
        command = 0;
        artist_name = "";
        song_name = "";
      }
    } else {
      // Setup all views
      batteryLevelView = (TextView) findViewById(R.id.batteryPercentage);
          batteryLevelView.setTextSize(10);
          batteryLevelView.setTypeface(sfui_text_reg);
      batteryLevelIcon = (ImageView) findViewById(R.id.batteryIcon);
          batteryHandler = new Handler();

      // Speaker-type lookup and charger registration are in a try block because the GAIA link may
      // have no device in this mode; any failure leaves the battery views as they are.
      try {
        AlvinorDevice.speakerType type = AlvinorDevice.getTypeFromDevice(ConnectionActivity.alvinorDevices,
            mGaiaLink.getBluetoothDevice());
        String speaker_type_string = AlvinorDevice.getSpeakerTypeString(type);

        Log.i(TAG, "Getting speaker type:::::::::::::::" + speaker_type_string);
        batteryLevelView.setVisibility(View.VISIBLE);
        batteryLevelIcon.setVisibility(View.VISIBLE);
        mGaiaLink.registerNotification(Gaia.EventId.CHARGER_CONNECTION);
      } catch (Exception ignored) {
      }
    }
    // Runs on every resume while speaker_rename is set. The dialog flag it sets blocks the
    // reconnect flow until a button is pressed.
    if(speaker_rename == true) {
      show_alert_power_on_rename();
    }
    // Registration here and unregistration in onPause must stay paired across every resume and
    // pause.
    registerReceiver(connectionReceiver, new IntentFilter(
        BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED));
    autoConnect.bindToA2dpService();

  }







  /**
   * Uses the same 0x0313 PS-key read format as getInformation; handlePacket has no case for the
   * key read here, so only lastPSKey changes when the reply comes in.
   */
  private void getSpeakerName() {
    sendGaiaPacket(0x0313, 0x01, 0x00, 0x01);
  }

  /**
   * Shortens the speaker name for the toolbar: an all-uppercase name longer than 10 characters
   * keeps its first 10 plus "..", any other name longer than 13 keeps 13 plus "..". For example
   * "LIVINGROOMSPEAKER" (17 capitals) shows "LIVINGROOM..", while "Kitchen Speaker One" shows
   * "Kitchen Speak..". It then saves the address for auto connect.
   */
  private void updateSpeaker() {
    runOnUiThread(new Runnable() {
      public void run() {
        // Get name here
        TextView textView = (TextView) findViewById(R.id.toolbar_title);
        String speakertext = mGaiaLink.getName().trim();
        if (speakertext.length() > 10 && isUpperCase(speakertext)) {
          textView.setText(speakertext.substring(0,10) + "..");
        } else if (speakertext.length() > 13 && !isUpperCase(speakertext)) {
          textView.setText(speakertext.substring(0,13) + "..");
        } else {
          textView.setText(speakertext);
        }
        textView.setTypeface(univers_65_bold);
        textView.setTextSize(16);
        // Remember the connected speaker for auto connect
        updateSavedSpeaker();
      }
    });
  }

  /**
   * Returns false at the first character that is not an uppercase letter, so spaces and digits
   * make the result false ("AB 1" is false). An empty string returns true.
   */
  public static boolean isUpperCase(String s)
  {
    for (int i=0; i<s.length(); i++)
    {
      if (!Character.isUpperCase(s.charAt(i)))
      {
        return false;
      }
    }
    return true;
  }
  /**
   * Stops battery polling and releases the receiver and the A2DP binding taken in onResume.
   * removeCallbacks is wrapped in a try block because batteryHandler can still be null here.
   */
  @Override public void onPause() {
    super.onPause();
    if (menuOut == true) {
      menuOut=false;
    }
    try {
      disconnect = false;
      batteryHandler.removeCallbacks(batteryCheck);
    } catch (Exception ignored) {
    }
    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

    // Unregister receivers
    unregisterReceiver(connectionReceiver);

    // Disconnected from a2dp
    autoConnect.unBindToA2dpService();
  }

  /**
   * A progress dialog still showing when the activity is destroyed would leak its window, so
   * progressDialog1 is dismissed here; the catch covers the case where it was never created.
   */
  @Override public void onDestroy() {
    super.onDestroy();
    if (batteryHandler != null) {
      batteryHandler.removeCallbacks(batteryCheck);
    }

    Log.i(TAG, "onDestroy");

    try {
      progressDialog1.dismiss();
    } catch (Exception ignored) {
    }
  }

  /**
   * Request 200 toggles playback like bt_play, then reopens ConnectionActivity for result 100 and
   * disconnects. Request 100, which gotoSettings also uses, keeps reopening ConnectionActivity
   * until the GAIA link reports connected. REQUEST_ENABLE_BT handles the answer to the enable
   * prompt.
   */
  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    Log.v("TAG", "MainActivity onresult------------" + requestCode);
    if (requestCode == 200) {
      from_Main = 1;
      if (isPaused) {
        Log.i(TAG, "Now Playing...");
        isPaused = false;
        sendGaiaPacket(0x021F, AV_PLAY);
      } else {
        isPaused = true;
        sendGaiaPacket(0x021F, AV_PAUSE);
      }
      try {
        mGaiaLink.getNotification(Gaia.EventId.USER_ACTION);
      } catch (Exception e) {
        Log.v("Mainactivity Exc",""+e);
      }
      Intent intentDevice = new Intent(this, ConnectionActivity.class);
      startActivityForResult(intentDevice, 100);
      mGaiaLink.disconnect();
      IntroductionActivity.isOnFirstDeviceScreen = false;
    } else if (requestCode == 100) {
      current_audio_source = mBtAdapter.getName();
      if (!mGaiaLink.isConnected()) {
        Intent intentDevice = new Intent(this, ConnectionActivity.class);
        startActivityForResult(intentDevice, 100);
        mGaiaLink.disconnect();
        IntroductionActivity.isOnFirstDeviceScreen = false;
      }
    } else if (requestCode == REQUEST_ENABLE_BT) {
        Log.i("MainActivity", "Result code: " + resultCode);
        // If the user refused to turn Bluetooth on, the app goes to the background and this screen
        // finishes with close_app set.
        if (resultCode == RESULT_CANCELED) {
          moveTaskToBack(true);
          close_app = true;
          finish();
        }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override public void onBackPressed() {
    // Back navigation is disabled on this screen
    if (getIntent().getExtras().getBoolean("Close_clicked") == false) {
    }
  }
  /**
   * Binds the full screen's views, fonts and listeners, builds speakersList from the known and
   * bonded devices, and prepares the tutorial overlay steps. It relies on the typefaces created in
   * onCreate and on the GAIA link already pointing at a device, because it reads that device's
   * address.
   */
  private void init() {
    album = new AlbumArt(this);
    albumart = (ImageView) findViewById(R.id.albumart);
    itunesicon = (ImageView) findViewById(R.id.itunesimg);
    help = (ImageView) findViewById(R.id.ivInstruction);
    muteButton = (ImageView) findViewById(R.id.bt_mute);
    muteButton.setOnClickListener(this);
    audiosource_icon = (ImageView) findViewById(R.id.audiosource_icon);
    auxConnected = (TextView) findViewById(R.id.aux_not_connected);
    soundBarView = (ImageView) findViewById(R.id.sound_bar);
    bt_play = (ImageView) findViewById(R.id.bt_play);
    bt_play.setOnClickListener(this);
    bt_rewind = (ImageView) findViewById(R.id.bt_rewind);
    bt_rewind.setOnClickListener(this);
    bt_forward = (ImageView) findViewById(R.id.bt_forward);
    bt_forward.setOnClickListener(this);
    powerButton = (Button) findViewById(R.id.btn_pwr);
    powerButton.setTag("power off");
    powerButton.setOnClickListener(this);
    findViewById(R.id.settings_btn).setOnClickListener(this);
    bt_swap = (Switch) findViewById(R.id.led_switch);
    button_lock_switch = (Switch) findViewById(R.id.lock_keys_btn);
    findViewById(R.id.go_device_list).setOnClickListener(this);
    findViewById(R.id.bt_volume_down).setOnClickListener(this);
    findViewById(R.id.bt_volume_up).setOnClickListener(this);
    audioSourceTextView = (TextView) findViewById(R.id.source_name);

    // May need to get updated after every connection
    batteryLevelView = (TextView) findViewById(R.id.batteryPercentage);
        batteryLevelView.setTextSize(10);
        batteryLevelView.setTypeface(sfui_text_reg);

    batteryLevelIcon = (ImageView) findViewById(R.id.batteryIcon);
    batteryLevelIcon.setOnClickListener(this);

    led_txt = (TextView) findViewById(R.id.led_txt);
    led_txt.setTypeface(univers_55);
    keylock_txt = (TextView) findViewById(R.id.keylock_txt);
    keylock_txt.setTypeface(univers_55);
    audioSourceTextView.setTypeface(univers_55);
    sourcelabel = (TextView) findViewById(R.id.sourcelabel);
    sourcelabel.setTypeface(univers_55);
    dismissaux = findViewById(R.id.dismiss_aux);
    dismissplaybar = findViewById(R.id.dismiss_playbar);
    dismissplaybar.setOnClickListener(this);
    playbackbar = findViewById(R.id.playbackbar);
    playbackbar.setOnClickListener(this);
    dismissaux.setOnClickListener(this);
    bottom_ll = (RelativeLayout) findViewById(R.id.bottom_ll);
    list = (ListView) findViewById(R.id.list);
    audio = (Button) findViewById(R.id.audio);
    control = (Button) findViewById(R.id.control);
    lay_ble = (LinearLayout) findViewById(R.id.bluetoothLayout);
    lay_ble.setOnClickListener(this);
    lay_auxilary = (LinearLayout) findViewById(R.id.auxLayout);
    lay_auxilary.setOnClickListener(this);
    text_speaker = (TextView) findViewById(R.id.text_speaker);
    strip_header = (TextView) findViewById(R.id.strip_header);
    bluetooth_label = (TextView) findViewById(R.id.bluetooth_label);
    auxlabel = (TextView) findViewById(R.id.auxlabel);

    text_speaker.setText("Audio Source:");
    // Set default
    setSourceHeaderText(current_audio_source);

    text_speaker.setTypeface(univers_65_bold);
    text_speaker.setTextSize(14);
    audio.setTypeface(univers_65_bold);
    audio.setTextSize(12);
    control.setTypeface(univers_55);
    control.setTextSize(12);
    powerButton.setTypeface(univers_55);
    powerButton.setTextSize(12);
    strip_header.setTypeface(univers_55);
    strip_header.setTextSize(14);
    bluetooth_label.setTypeface(univers_55);
    bluetooth_label.setTextSize(14);
    auxlabel.setTypeface(univers_55);
    auxlabel.setTextSize(14);





    find_ll = (LinearLayout) findViewById(R.id.find_ll);

    //This is the arrow image in main screen of right side corner
    iv_arrow = (ImageView) findViewById(R.id.iv_arrow);
    //This is the blue image
    pointer_img = (ImageView) findViewById(R.id.pointer_img);
    //This is the blue small line image of 5dp
    pointer1_img = (ImageView) findViewById(R.id.pointer1_img);



    view11 = findViewById(R.id.view11);
    view12 = findViewById(R.id.view12);
    view13 = findViewById(R.id.view13);
    add_new_tv = (TextView) findViewById(R.id.add_new_tv);
    lay_add_new_tv = (LinearLayout) findViewById(R.id.lay_add_new_tv);


    //Changing the font for new added text in set up new speaker
    add_new_tv.setTypeface(univers_55);
    bluetooth_label.setTextSize(14);

    //Speakers list for currently paired speakers
    speakersList = new ArrayList<>();

    // speakersList holds the known devices that are also bonded, in alvinorDevices order.
    // currentConnectedDevicePosition stays -1 if none of them matches the GAIA address.
    Log.i(TAG, "Building speakers list with alvinorDevices: " + ConnectionActivity.alvinorDevices.size());
    Log.i(TAG, "Building from paired devices: " + mBtAdapter.getBondedDevices().size());
    for (AlvinorDevice device : ConnectionActivity.alvinorDevices) {
      for (BluetoothDevice btDevice : mBtAdapter.getBondedDevices()) {
        // Devices are matched by Bluetooth address. speakersList.indexOf returns the first equal
        // entry, so if a device appears twice in alvinorDevices the position points to its first
        // copy.
        if (device.getDevice().getAddress().equals(btDevice.getAddress())) {
          speakersList.add(device);
          // Get the currently connected device to set the current position
          if (device.getDevice().getAddress().equals(mGaiaLink.getBluetoothAddress())) {
            currentConnectedDevicePosition = speakersList.indexOf(device);
          }
        }
      }
    }
    Log.i(TAG, "SpeakersList size: " + speakersList.size());

    // bottom_ll has no height until its first layout pass, so its height is taken in a one-time
    // layout listener; slideUpDown shifts by nothing while screenHeight is still 0.
    ViewTreeObserver vto = bottom_ll.getViewTreeObserver();
    vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override public void onGlobalLayout() {
        screenHeight = bottom_ll.getHeight();

        Log.v("TAG", "drawer.getHeight() = " + (screenHeight));
        ViewTreeObserver obs = bottom_ll.getViewTreeObserver();
        obs.removeGlobalOnLayoutListener(this);
      }
    });

    itunesicon.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        Uri webpage = Uri.parse(itunes_link);
        if (!itunes_link.startsWith("http://") && !itunes_link.startsWith("https://")) {
          webpage = Uri.parse("http://" + itunes_link);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
        if (intent.resolveActivity(getPackageManager()) != null) {
          startActivity(intent);
        }
      }
    });

    // Click listener for Speaker
    control.setOnClickListener(new View.OnClickListener() {
      // Speakers tab. pointer1_img visible means this tab is marked and its list is closed, so the
      // speakers list opens. Otherwise an open audio list is closed without animation, or the tab
      // marker is just moved here. The arrow shows up whenever pointer1_img ends up visible.
      @Override public void onClick(View arg0) {
        //control and speaker icon image
        Drawable top_speaker = getResources().getDrawable(R.drawable.speaker_select_icon);
        control.setCompoundDrawablesWithIntrinsicBounds(null, top_speaker, null, null);
        //audio
        Drawable top_audio = getResources().getDrawable(R.drawable.audio_unselect_icon);
        audio.setCompoundDrawablesWithIntrinsicBounds(null, top_audio, null, null);
        audiosource_icon.setImageResource(0);

        //Changing the Speaker and audio fonts,colors and type face
        audio.setTypeface(univers_55);
        audio.setTextSize(12);
        audio.setTextColor(Color.parseColor("#000000"));

        // Switch to light and strong
        control.setTypeface(univers_65_bold);
        control.setTextSize(12);
        control.setTextColor(Color.parseColor("#000000"));

        powerButton.setTypeface(univers_55);
        powerButton.setTextSize(12);
        powerButton.setTextColor(Color.parseColor("#000000"));


        text_speaker.setText("Speakers:");
        // always show the arrow
        iv_arrow.setVisibility(View.VISIBLE);
        find_ll.setClickable(true);
        try {
          setSourceHeaderText(mGaiaLink.getName().trim());
        } catch (Exception ignored) {
        }

        if (pointer1_img.getVisibility() == View.VISIBLE) {
          list_type = 1;
          lay_add_new_tv.setVisibility(View.GONE);
          add_new_tv.setVisibility(View.GONE);

          add_new_tv.setText("+ Add New Speaker");
          add_new_tv.setTextColor(Color.parseColor("#4A4A4A"));

          list.setDivider(new ColorDrawable(getResources().getColor(android.R.color.darker_gray)));
          list.setDividerHeight(1);
          list.setAdapter(new SpeakersListAdapter(getApplicationContext(), speakersList));
          slideUpDown(getApplicationContext(), list_type);
        } else {
          //Close the speakers list
          if (list_type == 2 && isOpen) {
            list_type = 1;
            isOpen = false;
            list.setVisibility(View.GONE);
            view11.setVisibility(View.GONE);
            view12.setVisibility(View.GONE);
            view13.setVisibility(View.GONE);
            lay_add_new_tv.setVisibility(View.GONE);
            add_new_tv.setVisibility(View.GONE);
            lay_ble.setVisibility(View.GONE);
            lay_auxilary.setVisibility(View.GONE);
            pointer_img.setVisibility(View.INVISIBLE);
            pointer1_img.setVisibility(View.VISIBLE);
          } else if (isOpen) {
            list_type = 1;
          } // If list isnt open, and it isn't speakers
          else {
            list_type = 1;
            pointer_img.setVisibility(View.INVISIBLE);
            pointer1_img.setVisibility(View.VISIBLE);
          }
        }
        if (pointer1_img.getVisibility() == View.VISIBLE) {
          iv_arrow.setImageResource(R.drawable.up_arrow);
        } else {
          iv_arrow.setImageResource(R.drawable.down_arrow);
        }
      }
    });

    // Click listener for Audio sources
    audio.setOnClickListener(new View.OnClickListener() {
      // Audio tab, the mirror of the speakers tab. pointer_img visible opens the sources list from
      // audiosourceslist; otherwise an open speakers list is closed, an open audio list is slid
      // shut, or the marker moves here.
      @Override public void onClick(View arg0) {
        //control and speaker icon image
        Drawable top_speaker = getResources().getDrawable(R.drawable.speaker_unselect_icon);
        control.setCompoundDrawablesWithIntrinsicBounds(null, top_speaker, null, null);
        //audio
        Drawable top_audio = getResources().getDrawable(R.drawable.audio_select_icon);
        audio.setCompoundDrawablesWithIntrinsicBounds(null, top_audio, null, null);
        powerButton.setTypeface(null, Typeface.NORMAL);
        control.setTypeface(null, Typeface.NORMAL);
        audio.setTypeface(null, Typeface.BOLD);


        // Make audio arrow visible
        iv_arrow.setVisibility(View.VISIBLE);
        iv_arrow.setClickable(true);
        find_ll.setClickable(true);

        if (isBluetoothConnected) {
          audiosource_icon.setImageResource(R.drawable.bluetooth_small);
        } else if (isAuxConnected) {
          audiosource_icon.setImageResource(R.drawable.aux_input_icon);
        }
        //Changing the Speaker and audio fonts,colors and type face
        powerButton.setTypeface(univers_55);
        powerButton.setTextSize(12);
        powerButton.setTextColor(Color.parseColor("#000000"));

        control.setTypeface(univers_55);
        control.setTextSize(12);
        control.setTextColor(Color.parseColor("#000000"));

        // Switch to light and strong
        audio.setTypeface(univers_65_bold);
        audio.setTextSize(12);
        audio.setTextColor(Color.parseColor("#000000"));
        text_speaker.setText("Audio Source:");
        setSourceHeaderText(current_audio_source);
        pointer1_img.setVisibility(View.INVISIBLE);
        if (pointer_img.getVisibility() == View.VISIBLE) {
          pointer_img.setVisibility(View.INVISIBLE);
          list_type = 2;
          audio_source1 = "";
          audio_source2 = "";
          command = 0;
          lay_add_new_tv.setVisibility(View.GONE);
          add_new_tv.setVisibility(View.GONE);
          add_new_tv.setText("+ Add New Source");
          add_new_tv.setTextColor(Color.parseColor("#4A4A4A"));

          list.setDivider(null);

          list.setAdapter(new AudioSourcesAdapter(getApplicationContext(), audiosourceslist));
          if (isBluetoothConnected) {
            findViewById(R.id.bluetoothactive_tv).setVisibility(View.VISIBLE);
            findViewById(R.id.auxilary).setVisibility(View.GONE);
          } else if (isAuxConnected) {
            findViewById(R.id.auxilary).setVisibility(View.VISIBLE);
            findViewById(R.id.bluetoothactive_tv).setVisibility(View.GONE);
          }

          slideUpDown(getApplicationContext(), list_type);
        } else {
          //Close the Audio list
          if (list_type == 1 && isOpen) {
            list_type = 2;
            isOpen = false;
            list.setVisibility(View.GONE);
            view11.setVisibility(View.GONE);
            view12.setVisibility(View.GONE);
            view13.setVisibility(View.GONE);
            lay_add_new_tv.setVisibility(View.GONE);
            add_new_tv.setVisibility(View.GONE);
            lay_ble.setVisibility(View.GONE);
            lay_auxilary.setVisibility(View.GONE);
            pointer_img.setVisibility(View.VISIBLE);
          } else if (isOpen) {
            list_type = 2;
            slideUpDown(getApplicationContext(), list_type);
          } else {
            list_type = 2;
            pointer_img.setVisibility(View.VISIBLE);
          }
        }
        if (pointer_img.getVisibility() == View.VISIBLE) {
          iv_arrow.setImageResource(R.drawable.up_arrow);
        } else {
          iv_arrow.setImageResource(R.drawable.down_arrow);
        }
      }
    });

    //Clicklistener for Arrow of right side for open list
    find_ll.setOnClickListener(new View.OnClickListener() {
      // The arrow opens the audio list only while pointer_img is marked. With the speakers marker
      // shown it does nothing; with a list open it closes that list. The source icon is picked by
      // comparing the header text with "ANALOG", the text setSourceHeaderText writes for aux.
      @Override public void onClick(View arg0) {
        //onclick for Source arrow
        if (pointer_img.getVisibility() == View.VISIBLE) {
          pointer_img.setVisibility(View.INVISIBLE);
          audio_source1 = "";
          audio_source2 = "";
          command = 0;
          lay_add_new_tv.setVisibility(View.GONE);
          add_new_tv.setVisibility(View.GONE);
          add_new_tv.setText("+ Add New Source");
          add_new_tv.setTextColor(Color.parseColor("#4A4A4A"));

          text_speaker.setText("Audio Source:");
          setSourceHeaderText(current_audio_source);
          if (strip_header.getText().toString().equalsIgnoreCase("ANALOG")) {
            audiosource_icon.setImageResource(R.drawable.aux_input_icon);
          } else {
            audiosource_icon.setImageResource(R.drawable.bluetooth_small);
          }
          list.setDivider(null);
          list_type = 2;
          list.setAdapter(new AudioSourcesAdapter(getApplicationContext(), audiosourceslist));
          if (isBluetoothConnected) {
            findViewById(R.id.bluetoothactive_tv).setVisibility(View.VISIBLE);
            findViewById(R.id.auxilary).setVisibility(View.GONE);
          } else if (isAuxConnected) {
            findViewById(R.id.auxilary).setVisibility(View.VISIBLE);
            findViewById(R.id.bluetoothactive_tv).setVisibility(View.GONE);
          }
          slideUpDown(getApplicationContext(), 2);
        } else if (pointer1_img.getVisibility() == View.VISIBLE) {
          // Speaker arrow shown, nothing to do
        } else if (isOpen && list_type == 1) {
          slideUpDown(getApplicationContext(), 1);
        } else if (isOpen && list_type == 2) {
          slideUpDown(getApplicationContext(), 2);
        }
      }
    });

    // This is the actual onClick that happens for the add new speaker
    add_new_tv.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        // Adding a speaker is only possible from the speakers list. It saves the current
        // connection state, clears saved_device so no auto connect is attempted, and hands over to
        // StartScan.
        if (list_type == 1) {
          SharedPreferences preferences =
              PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
          SharedPreferences.Editor editor = preferences.edit();
          editor.putBoolean("isConnected", mGaiaLink.isConnected());
          editor.putBoolean("saved_device", false);
          editor.apply();
          setup_new_speaker = true;
          Intent i = new Intent(MainActivity.this, StartScan.class);
          i.putExtra("start_scan_process", true);
          startActivity(i);
          finish();
        }
      }
    });

    // List onItemClick starts here
    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (list_type == 2) {
          // A tap switches source through bluetooth_swap only when aux is not playing, the row is
          // not an action label and it is not already the current source. Metadata is reset to
          // single spaces so that the next artist and title notifications differ and redraw.
          if (!current_audio_source.equalsIgnoreCase("ANALOG") &&
                !audiosourceslist[position].equalsIgnoreCase("+ Add Audio Source") &&
                  !current_audio_source.equals(audiosourceslist[position]) &&
                    !audiosourceslist[position].equalsIgnoreCase("+ Change Audio Source") ) {

            bluetooth_swap();
            // Clear out metadata
                artist_name = " ";
                song_name = " ";
                currentArtist = " ";
                currentTitle = " ";
                artist.setText(" ");
                song.setText(" ");

          } else if (audiosourceslist[position].equalsIgnoreCase("+ Add Audio Source")||
              audiosourceslist[position].equalsIgnoreCase("+ Change Audio Source")) {
            sendGaiaPacket(0x0314, 0x03, 0x40);
          }
        } else if (list_type == 1) {
          // Tapping another speaker: after 500 ms the runnable disconnects the GAIA link, starts
          // an A2DP connect to the target and reposts itself every second until the link reports
          // disconnected. It then opens GAIA over BT_SPP and after five more seconds checks A2DP.
          // While the old link still reports connected, each pass calls startConnect again.
          if (!speakersList.get(position)
              .getDevice()
              .getAddress()
              .equals(mGaiaLink.getBluetoothAddress())) {
            sendGaiaPacket(0x0314, 0x55, 0x40);
            final BluetoothDevice deviceToConnect = speakersList.get(position).getDevice();
            final Handler switch_connection_handler = new Handler();
            final Handler checkA2DPHandler = new Handler();
            switch_connection_handler.postDelayed(new Runnable() {
              @Override public void run() {
                // GaiaLink disconnect starts here
                if (mGaiaLink.isConnected()) {
                  mGaiaLink.disconnect();
                  switch_connection_handler.postDelayed(this, 1000);
                  autoConnect.startConnect(deviceToConnect);
                } else {
                  // GaiaLink connect starts here
                  mGaiaLink.connect(deviceToConnect, GaiaLink.Transport.BT_SPP);
                  list.invalidateViews();
                  list.setAdapter(new SpeakersListAdapter(getApplicationContext(), speakersList));
                  // Check for a2dp connection after connection should have been made
                  checkA2DPHandler.postDelayed(new Runnable() {
                    @Override public void run() {
                      try {
                        if (!autoConnect.isA2dpConnected()) {
                          // Display pairing failed
                          displayConnectionFailed();
                        }
                      } catch (Exception ignored) {
                        // Display pairing failed
                        displayConnectionFailed();
                      }
                    }
                  }, 5000);
                }
              }
            }, 500);
          }
        }
      }
    });
    // Checked sends option 0x30 and unchecked sends 0x31 with command 0x0314; the switch is not
    // set from any speaker reply in this class.
    button_lock_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
          sendGaiaPacket(0x0314, 0x30, 0x40);
        } else {
          sendGaiaPacket(0x0314, 0x31, 0x40);
        }
      }
    });

    // Either direction of the switch runs the same three-step bluetooth_swap.
    bt_swap.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        bluetooth_swap();
      }
    });
    mBtAdapter = BluetoothAdapter.getDefaultAdapter();
    batteryHandler = new Handler();
    nameclick = 0;
    btclick = 0;
    final View bt_ok = findViewById(R.id.bt_ok);
    final View name_remote_ok = findViewById(R.id.name_remote_ok);
    cross_ok = findViewById(R.id.cross_ok);
    final View aux = findViewById(R.id.aux);
    arrow_img = findViewById(R.id.arrow_img);
    // The bouncing tutorial arrow moves 50 px down and back over one second, repeating until
    // cross_ok or aux cancels it.
    final TranslateAnimation mAnimation = new TranslateAnimation(0, 0, 0, 50);
    mAnimation.setDuration(1000);
    mAnimation.setRepeatCount(Animation.INFINITE);
    mAnimation.setRepeatMode(Animation.REVERSE);
    mAnimation.setInterpolator(new LinearInterpolator());

    // Two-tap tutorial step: the first tap changes the image, the second moves on to the bt_ok
    // step. nameclick and btclick are reset only in init, so each step advances only once per
    // screen.
    name_remote_ok.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        if (nameclick == 0) {
          nameclick = 1;
          help.setBackgroundResource(R.drawable.remote2);
        } else {
          help.setBackgroundResource(R.drawable.swap3);
          name_remote_ok.setVisibility(View.GONE);
          bt_ok.setVisibility(View.VISIBLE);
        }
      }
    });
    bt_ok.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        if (btclick == 0) {
          btclick = 1;
          help.setBackgroundResource(R.drawable.lock4);
        } else {
          help.setBackgroundResource(R.drawable.audio_source5);
          bt_ok.setVisibility(View.GONE);
          cross_ok.setVisibility(View.VISIBLE);
          arrow_img.startAnimation(mAnimation);
          arrow_img.setVisibility(View.VISIBLE);
        }
      }
    });
    cross_ok.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        ConnectionActivity.isTutorialClicked = false;
        help.setVisibility(View.GONE);
        cross_ok.setVisibility(View.GONE);
        mAnimation.cancel();
        arrow_img.setAnimation(null);
        arrow_img.setVisibility(View.GONE);
        aux.setVisibility(View.GONE);
      }
    });
    // Closing the tutorial through aux also shows the aux tip when tips are on and sends option
    // 0x39.
    aux.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        ConnectionActivity.isTutorialClicked = false;
        help.setVisibility(View.GONE);
        cross_ok.setVisibility(View.GONE);
        mAnimation.cancel();
        arrow_img.setAnimation(null);
        arrow_img.setVisibility(View.GONE);
        aux.setVisibility(View.GONE);

        String valuetips = preferences.getString("tips", "off");
        Log.v("tips", valuetips);
        if (valuetips.equalsIgnoreCase("on")) {
          Log.v("tips", "tips on");
          help.setImageResource(R.drawable.aux_tips);
          help.setVisibility(View.VISIBLE);
          dismissaux.setVisibility(View.VISIBLE);
        }
        sendGaiaPacket(0x0314, 0x39, 0x40);
      }
    });
    if (ConnectionActivity.isTutorialClicked) {
      help.setBackgroundResource(R.drawable.name1);
      help.setVisibility(View.VISIBLE);
      name_remote_ok.setVisibility(View.VISIBLE);
    }
    song = (TextView) findViewById(R.id.song_name);
    artist = (TextView) findViewById(R.id.artist_name);
    //Applying fonts for currently playing song and artist
    song.setTypeface(univers_55);
    song.setTextSize(14);
    artist.setTypeface(univers_65_bold);
    artist.setTextSize(14);
    audio_source1 = "";
    audio_source2 = "";
    command = 0;
  }

  /**
   * Writes the header only for a non-empty name while Bluetooth is active, or "ANALOG" while aux
   * is active. With neither flag set, or an empty name on Bluetooth, the header keeps its old
   * text.
   */
  private void setSourceHeaderText(String source) {
    if (!source.equals("") && isBluetoothConnected) {
      strip_header.setText(source);
    } else if (isAuxConnected) {
      strip_header.setText("ANALOG");
    }
  }

  /**
   * Sends three commands 500 ms apart, labelled in the logs as pause, toggle and play: the first
   * at once, then the delayed runnable sends the toggle, sets bt_toggle_sent and reposts itself,
   * and its second run sends the last one and resets the flag. Overlapping calls share
   * bt_toggle_sent, so their steps interleave.
   */
  public void bluetooth_swap() {
      Log.i(TAG, "bluetooth swap pause: " + System.currentTimeMillis());
      sendGaiaPacket(0x0314, 0x55, 0x40);
    final Handler btSwapHandler = new Handler();
      btSwapHandler.postDelayed(new Runnable() {
        @Override
        public void run() {
          Log.i("swap", "" + bt_toggle_sent);
          if (bt_toggle_sent) {
            Log.i(TAG, "bluetooth swap play: " + System.currentTimeMillis());
            sendGaiaPacket(0x0314, 0x54, 0x40);
            bt_toggle_sent = false;
          } else {
            Log.i(TAG, "bluetooth swap toggle: " + System.currentTimeMillis());
            sendGaiaPacket(0x0314, 0x56, 0x40);
            bt_toggle_sent = true;
            btSwapHandler.postDelayed(this, btSwapDelay);
          }

        }
      }, btSwapDelay);
  }

  /**
   * Fires the start-up queries in one go; each reply is decoded later in handlePacket, so nothing
   * here waits. It also loads the saved alarm once, and puts the phone's adapter name in source
   * slot 0.
   */
  private void getInformation() {
    askForApplicationVersion();
    askForLedState();
    // Firmware build PS key
    sendGaiaPacket(0x0313, 0x09, 0x00, 0x01);
    // BLE, proximity and Google Now PS key
    sendGaiaPacket(0x0313, 0x98, 0x00, 0x01);
    // EQ level
    sendGaiaPacket(0x0294);
    // Voice prompts PS key
    sendGaiaPacket(0x0313, 0x99, 0x00, 0x01);
    // Multiple sources
    sendGaiaPacket(0x02a7);
    // Charger PS key
    sendGaiaPacket(0x0313, 0xA1, 0x00, 0x01);

    // Get speaker information here
    AlvinorDevice.speakerType type = AlvinorDevice.getTypeFromDevice(ConnectionActivity.alvinorDevices,
        mGaiaLink.getBluetoothDevice());
    String speaker_type_string = AlvinorDevice.getSpeakerTypeString(type);

    Log.i(TAG, "Getting speaker type:::::::::::::::" + speaker_type_string);

    Log.i(TAG, "Getting information");
    SharedPreferences sharedPref = getSharedPreferences(alarmPreference, Context.MODE_PRIVATE);
    long currentAlarm = sharedPref.getLong("Alarm", 0);
    boolean alarmChecked = sharedPref.getBoolean("AlarmChecked", false);
    // An alarm time of 0 means none is saved. numAlarms goes up either way, so a later call never
    // adds the alarm again.
    if (currentAlarm != 0 && numAlarms == 0) {
      numAlarms++;
      Calendar alarmCalendar = Calendar.getInstance();
      alarmCalendar.setTimeInMillis(currentAlarm);
      Log.i(TAG, "Loaded: " + Long.toString(currentAlarm));
      // HOUR_OF_DAY is the 24-hour field (0–23), as AlarmItem keeps it, and MONTH is 0-based.
      AlarmItem alarmToAdd =
          new AlarmItem(alarmCalendar.get(Calendar.HOUR_OF_DAY),
              alarmCalendar.get(Calendar.MINUTE),
              alarmCalendar.get(Calendar.DAY_OF_MONTH),
              alarmCalendar.get(Calendar.MONTH),
              alarmCalendar.get(Calendar.YEAR),
              alarmChecked);
      AlarmActivity.AlarmHolder.alarms.add(alarmToAdd);
    } else {
      numAlarms++;
      Log.i(TAG, "Saved alarm is null: " + Long.toString(currentAlarm));
    }

    // Slot 0 becomes the phone's own Bluetooth name before the list adapter is rebuilt.
    setAudioSource(mBtAdapter.getName(), 0);
    list.setAdapter(new AudioSourcesAdapter(getApplicationContext(), audiosourceslist));
    commandsSent += 4;

  }


  private void askForLedState() {
    // COMMAND_GET_LED_CONTROL
    sendGaiaPacket(0x0287);
  }

  private void askForApplicationVersion() {
    // COMMAND_GET_APPLICATION_VERSION
    sendGaiaPacket(0x0304);
  }

  private void receivePacketGetLedControl(GaiaPacket packet) {
    if (packet.getBoolean()) {
    }
  }

  /**
   * Each call returns a new GaiaHandler that holds this activity only through a weak reference.
   */
  @Override protected Handler getGaiaHandler() {
    return new GaiaHandler(this);
  }

  /**
   * Runs on GaiaHandler for every PACKET message and branches on the command id. Payload bytes are
   * read by fixed index without length checks; most branches only store fields read elsewhere
   * (eq_level, ble, fw_major and others).
   */
  private void handlePacket(Message msg) {
    GaiaPacket packet = (GaiaPacket) msg.obj;
    commandsReceived++;

    switch (packet.getCommand()) {
      // COMMAND_GET_APPLICATION_VERSION
      case 0x0304:
        boolean validate = checkStatus(packet);
        Log.i(TAG, "Received \"COMMAND_GET_APPLICATION_VERSION\" packet with a "
            + validate + " status.");
        break;
      // COMMAND_GET_LED_CONTROL
      case 0x0287:
        validate = checkStatus(packet);
        Log.i(TAG, "Received \"COMMAND_GET_LED_CONTROL\" packet with a " + validate + " status.");
        if (validate) {
          receivePacketGetLedControl(packet);
        }
        break;

      // Eq level state changes
      case 0x0294:
        // Byte 1 of the EQ reply is kept as is and only passed to SettingsActivity.
        eq_level = packet.getPayload()[1];
        break;

      // Multiple sources enabled and disabled
      case 0x02a7:
        // A zero in byte 1 means multiple sources are enabled. Slot 1 then shows the current
        // source if it is neither slot 0 nor "ANALOG", otherwise "+ Add Audio Source"; when
        // disabled it shows "+ Change Audio Source". The list click handler checks for these
        // labels.
        multiple_sources = (packet.getPayload()[1] == 0x00);
        if(multiple_sources == true) {
          if ( !(current_audio_source.equals(audiosourceslist[0])) ) {
            if ( !(current_audio_source.equals("ANALOG")) ) {
              setAudioSource(current_audio_source, 1);
            }
            else {
              setAudioSource("+ Add Audio Source", 1);
            }
          }
          else {
            setAudioSource("+ Add Audio Source", 1);
          }
        } else{
          setAudioSource("+ Change Audio Source", 1);
        }

        // and set the adapter
        list.setAdapter(new AudioSourcesAdapter(getApplicationContext(), audiosourceslist));

        break;
      // Battery level packet received
      case 0x0302:
        Log.i(TAG, "Battery Status Received");
        // Process data only if the first byte reports success
        if (packet.getPayload()[0] == 0x00) {
          // Grab payload bytes, combine into 2 byte number
          int level =
              Utils.extractIntField(packet.getPayload(), 1, 2, false);
          Log.i(TAG, "Battery level: " + Integer.toString(level));
          batteryLevel = level;
          setBatteryLevel(level);
        }
        break;
      case Gaia.COMMAND_EVENT_NOTIFICATION:
        Log.i(TAG, "Received \"Notification\" packet.");
        handleNotification(packet);
        break;

      case 0x0313:
        // PS-key replies come as a header packet, recognised by 0xAA in byte 1 and 0xEE in byte 4,
        // followed by a data packet. The header stores the key in lastPSKey, and the data packet
        // is decoded by that key.
        if (packet.getPayload()[1] == (byte) 0xAA && packet.getPayload()[4] == (byte) 0xEE) {
          // Header, set the last PS key,
          // Current PS Key is the third byte of the header packet
          lastPSKey = packet.getPayload()[2];
        } else {
          switch (lastPSKey) {
            // Firmware build
            case 9:
              // Key 9 data of exactly three bytes carries the internal build number, e.g. bytes 1
              // and 2 of 0x01 and 0x02 give 258. Longer packets carry major and minor at indexes
              // 11 and 12. The check runs on the three-byte packet and uses whatever major and
              // minor are stored at that moment, 0 if none has arrived.
              if (packet.getPayload().length == 3) {
                Log.i(TAG, "Firmware internal version: " + Arrays.toString(packet.getPayload()));
                Log.i(TAG, "Internal: " + packet.getPayload()[2]);
                fw_internal = ((packet.getPayload()[1] & 0xFF) << 8 | (packet.getPayload()[2] & 0xFF));
                if (Application_holder.fw_check_bypass == false) {
                  checkFirmwareVersion();
                }
              } else {
                Log.i(TAG, "Firmare major and minor version: " + Arrays.toString(packet.getPayload()));
                Log.i(TAG, "Major: " + packet.getPayload()[11]);
                Log.i(TAG, "Minor: " + packet.getPayload()[12]);
                fw_major = packet.getPayload()[11];
                fw_minor = packet.getPayload()[12];
              }
              break;
            // Second audio source
            case (byte) 0x9B:
              Log.i(TAG,"PSKEY_SOURCE_2: " + Arrays.toString(packet.getPayload()));
              break;
            // BLE, Proximity, and GoogleNow Status
            case (byte) 0x98:
              // ble is true when byte 4 differs from 0x45, while proximity and google_now are true
              // when bytes 6 and 8 equal it.
              ble = packet.getPayload()[4] != 0x45;
              proximity = packet.getPayload()[6] == 0x45;
              google_now = packet.getPayload()[8] == 0x45;
              break;
            // Voice prompt status
            case (byte) 0x99:
              voice_prompt = packet.getPayload()[4];
              break;
            // Charger
            case (byte) 0xA1:
              Log.i(TAG,"Charger PS Key Read!: " +  Arrays.toString(packet.getPayload()));

              break;
            default:
              break;
          }
        }
        break;
      default:
        Log.d(TAG,
            "Received unhandled packet - command: "
                + Utils.getIntToHexadecimal(packet.getCommandId())
                + " - payload: "
                + Utils.getStringFromBytes(packet.getPayload())
        );
        break;
    }
  }

  /**
   * Only the two listed speaker types are checked; other types get no prompt. For the first, below
   * 1.4 asks for a firmware update, exactly 1.4 with internal 0 needs nothing, and anything newer
   * (1.5, 2.0, or 1.4 with internal 3) offers an app update. The second type uses 1.2 the same
   * way. A firmware update takes precedence.
   */
  private void checkFirmwareVersion() {
    Log.i(TAG, "checkFirmwareVersion");
    AlvinorDevice.speakerType type = AlvinorDevice.getTypeFromDevice(ConnectionActivity.alvinorDevices,
        mGaiaLink.getBluetoothDevice());
    boolean fw_update = false;
    boolean app_update = false;
    if (type == AlvinorDevice.speakerType.Stryde) {
      // The version is compared in order: major, then minor, then internal.
      if (fw_major > 1 || fw_major == 1 && fw_minor >= 4) {
        if (fw_major > 1 || fw_minor > 4 || fw_internal > 0) {
          app_update = true;
        }
      } else {
        fw_update = true;
      }
    } else if (type == AlvinorDevice.speakerType.StrydeXL) {
      if (fw_major > 1 || fw_major == 1 && fw_minor >= 2) {
        if (fw_major > 1 || fw_minor > 2 || fw_internal > 0) {
          app_update = true;
        }
      } else {
        fw_update = true;
      }
    }
    if (fw_update == true) {
      show_alert_firmware_update();
    } else if(app_update == true) {
      show_alert_app_update();
    }
  }

  /**
   * Shown with setCancelable(false), so only the OK button closes it.
   */
  private void show_alert_app_update() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle("App Update Available");
    builder.setMessage("There is an app update available. Please visit the Google Play Store to download the latest update.");
    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
      }
    });
    builder.show().setCancelable(false);
  }

  /**
   * Also not cancelable; Update is the only way out and leads to gotoUpdate.
   */
  private void show_alert_firmware_update() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle("Firmware Update Required");
    builder.setMessage("There is a firmware update required. To ensure proper speaker functionality your speaker needs to be updated.");
    builder.setPositiveButton("Update", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        gotoUpdate();
      }
    });
    builder.show().setCancelable(false);
  }

  /**
   * Copies the firmware file bundled for the speaker type into app storage and passes its file
   * name to UpdateActivity. A copy failure is only printed, and UpdateActivity still starts with
   * that name; for types other than the two listed, nothing is copied.
   */
  private void gotoUpdate() {
    AlvinorDevice.speakerType type = AlvinorDevice.getTypeFromDevice(ConnectionActivity.alvinorDevices,
        mGaiaLink.getBluetoothDevice());
    Intent updateIntent = new Intent(this, UpdateActivity.class);
    String updateFile;
    if((type == AlvinorDevice.speakerType.Stryde)) {
      updateFile = "blade_le_v1_4_0_20170809.bin";
    } else {
      updateFile = "teton_v1_2_0_20170810.bin";
    }
    // Add the file to our files and directories
    try {
      if (type == AlvinorDevice.speakerType.Stryde) {
        addFileToUpdateFolder(R.raw.blade_le_v1_4_0_20170809, updateFile);
      }
      else if (type == AlvinorDevice.speakerType.StrydeXL){
        addFileToUpdateFolder(R.raw.teton_v1_2_0_20170810, updateFile);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    updateIntent.putExtra("has_file", true);
    updateIntent.putExtra("update_file", updateFile);
    startActivity(updateIntent);
  }

  /**
   * createNewFile leaves an existing file in place, and FileOutputStream then truncates it, so
   * each update starts from an empty file. The raw resource is copied in 1 KB chunks until read
   * returns -1.
   */
  private void addFileToUpdateFolder(int updateResourceID, String filePath) throws IOException {
    File dest = new File(getFilesDir(), filePath);
    dest.createNewFile();

    Log.i(TAG, "Creating output");
    // Create file output
    final OutputStream out = new FileOutputStream(dest);
    byte buffer[] = new byte[1024];
    int length;

    Log.i(TAG, "Reading input");
    final InputStream in = getResources().openRawResource(updateResourceID);
    while ((length = in.read(buffer)) > 0) {
      out.write(buffer, 0, length);
    }
    in.close();
    out.flush();
    out.close();
  }

  /**
   * Static, so any code can send through the shared link. Every exception from sendCommand is
   * swallowed, so callers get no sign that a send failed; link-side send failures may still come
   * back as ERROR messages to handleError.
   */
  public static void sendGaiaPacket(int command, int... payload) {
    Log.i(TAG, "Sending packet with command: " + Integer.toHexString(command) + " and payload: "
        + Arrays.toString(payload));
    try {
      mGaiaLink.sendCommand(Gaia.VENDOR_ID, command, payload);
    } catch (Exception ignored) {
    }
  }




  /**
   * Only SENDING_FAILED is logged, with the command number when it is positive; other error types
   * are dropped.
   */
  private void handleError(GaiaError error) {
    switch (error.getType()) {
      case SENDING_FAILED:
        String message;
        if (error.getCommand() > 0) {
          message = "Send command " + error.getCommand() + " failed";
        } else {
          message = "Send command failed";
        }
        Log.w(TAG, message + ": " + error.getStringException());
        break;
      default:
        break;
    }
  }

  /**
   * Reconnect opens GAIA over BT_GAIA to the entry at currentConnectedDevicePosition, which the
   * CONNECTED handler keeps up to date.
   */
  private void displayConnectionFailed() {
    new AlertDialog.Builder(this).setTitle("Unable to Reconnect")
        .setMessage("Connection to the speaker failed. Make sure the speaker is powered on. Would you like to reconnect to the last speaker you were connected to?")
        .setPositiveButton("Reconnect", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            mGaiaLink.connect(speakersList.get(currentConnectedDevicePosition).getDevice(), GaiaLink.Transport.BT_GAIA);
          }
        })
        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int i) {
            dialogInterface.dismiss();

          }
        })
        .show().setCancelable(false);
  }

  private void makeToast(int idText, int length) {
    Toast.makeText(this, idText, length).show();
  }

  // Stores the audio source name in the given slot of the sources list
  private void setAudioSource(String source, int which_one) {
    // Only slots 0 and 1 are written; an empty name or any other slot number leaves the array
    // unchanged.
    if (which_one == 0) {
      if (!source.equals("")) {
        audiosourceslist[0] = source;
      }
    } else if (which_one == 1) {
      if (!source.equals("")) {
        audiosourceslist[1] = source;
      }
    }
  }

  /**
   * True only for an acknowledgement with SUCCESS status. Non-acknowledgements and every other
   * status give false, and the packet's data is then not used.
   */
  private boolean checkStatus(GaiaPacket packet) {
    boolean ok = false;

    if (packet.isAcknowledgement()) {
      switch (packet.getStatus()) {
        case SUCCESS:
          ok = true;
          break;

        case NOT_SUPPORTED:
          receivePacketCommandNotSupported(packet);
          break;

        case AUTHENTICATING:
        case INCORRECT_STATE:
        case INSUFFICIENT_RESOURCES:
        case INVALID_PARAMETER:
        case NOT_AUTHENTICATED:
          break;

        default:
          Log.w(TAG, "Status " + packet.getStatus().toString() +
              " with the command " + packet.getCommand());
          break;
      }
    }

    return ok;
  }


  private void receivePacketCommandNotSupported(GaiaPacket packet) {
    // Grab packet command
    packet.getCommand();
  }

  @Override public void sendInfo(int the_info) {
    Log.d("TAG", "This is the info: " + the_info);
  }


  /**
   * Reconnect flow, skipped when Bluetooth is off, when progressDialog1 is already showing, or
   * while the no-sources or rename dialog is open. With bonded devices and isdisConnected set, it
   * opens the link and checks back after ten seconds. With no bonded devices it shows the
   * disconnect dialog. Any other state does nothing.
   */
  public void handleConnectionStateChange(){
    Log.i(TAG, "handleConnectionStateChange");

    BluetoothAdapter mBtAdapter =
        ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    if (mBtAdapter.isEnabled()) {
      bonded_items_size = mBtAdapter.getBondedDevices().size();
      if (progressDialog1 == null || !progressDialog1.isShowing()) {
        if (!no_sources_dialog_showing && !power_on_rename_dialog_showing) {
          Log.i(TAG, "No_sources_dialog_showing is: " + no_sources_dialog_showing);
          if (bonded_items_size > 0 && isdisConnected) {
            // The progress dialog is kept in a field so the check above blocks a second attempt
            // while this one runs, and so onDestroy can dismiss it.
            progressDialog1 =
                ProgressDialog.show(this, "", "Attempting to reconnect. Please "
                    + "ensure the speaker is powered on..");
            mGaiaLink.connect(ConnectionActivity.mDevice, ConnectionActivity.mTransport);
            // The wait runs on a worker thread so the UI stays responsive; is_connected is set by
            // connectionReceiver's STATE_CONNECTED case while it sleeps.
            new Thread() {

              @Override public void run() {
                try {
                  sleep(10000);
                } catch (Exception e) {
                  Log.e("tag", e.getMessage());
                }
                if (!is_connected) {
                  // The dialog work below runs on this worker thread, and Looper.prepare gives the
                  // thread a looper for it.
                  Looper.prepare();
                  SharedPreferences prefs =
                      getApplicationContext().getSharedPreferences("MyPref", MODE_PRIVATE);
                  String last_device_name = prefs.getString("device_name", "Speaker Name");
                  // The dismiss listener is what brings up the "Unable to Reconnect" choice; Retry
                  // runs this whole flow again, and Setup clears the saved device and opens
                  // Bluetooth settings and StartScan.
                  progressDialog1.setOnDismissListener(
                      new DialogInterface.OnDismissListener() {

                        @Override public void onDismiss(DialogInterface dialogInterface) {
                          new AlertDialog
                              .Builder(MainActivity.this).setTitle("Unable to Reconnect")
                              .setMessage(
                                  "We're having a difficult time locating the last "
                                      + "speaker you were connected to. Make sure its "
                                      + "powered on and tap Retry to try again or Setup to "
                                      + "look for a new speaker.")
                              .setPositiveButton("Setup", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                  // Go to Bluetooth settings, then start a new scan
                                  Intent intentOpenBluetoothSettings = new Intent();
                                  intentOpenBluetoothSettings.setAction(
                                      android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
                                  startActivity(intentOpenBluetoothSettings);

                                  dialog.dismiss();
                                  final SharedPreferences sharedPreferences = PreferenceManager
                                      .getDefaultSharedPreferences(getApplicationContext());
                                  SharedPreferences.Editor editor = sharedPreferences.edit();
                                  editor.putBoolean("saved_device", false);
                                  editor.putString("device_address", "");
                                  editor.commit();
                                  Intent i = new Intent(MainActivity.this, StartScan.class);
                                  i.putExtra("reconnect", true);
                                  startActivity(i);
                                  finish();
                                }
                              })
                              .setNegativeButton("Retry",
                                  new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                        int which) {
                                      dialog.dismiss();
                                      handleConnectionStateChange();
                                    }
                                  }).show();
                        }
                      });
                  // The progress dialog is reshown only when no blocking alert is open, then
                  // dismissed just below to trigger the listener.
                  if (!no_sources_dialog_showing && !power_on_rename_dialog_showing) {
                    progressDialog1.setCancelable(false);
                    progressDialog1.show();
                  }
                }
                // Handle failed connection: dismissed only now, after its dismiss listener is
                // set, so that a failed reconnect shows "Unable to Reconnect".
                if (progressDialog1 != null) {
                  if (progressDialog1.isShowing()) {
                    progressDialog1.dismiss();
                  }
                }
              }
            }.start();
          } else if (bonded_items_size == 0) {
            Log.v("connchange", "dc");
            show_alert_dc();
          }
        }
      }
    }
  }







  /**
   * The reply is handled by the 0x0302 case in handlePacket.
   */
  public void requestBatteryStatus() {
    Log.i(TAG, "requestBatteryStatus");
    sendGaiaPacket(0x0302);
  }

  /**
   * The percentage is (level - 877) / 328 * 100, clamped to 0..100 and truncated: 877 gives 0%,
   * 1205 gives 100%, 1041 gives exactly 50%, 1040 gives 49.7 shown as 49%. The text is set on the
   * UI thread, and the same clamped value picks the icon.
   */
  public void setBatteryLevel(final int level) {
    // Convert the raw battery reading into a percentage
    double batteryLevelTemp = (level - 877.0) / 328.0 * 100.0;
    Log.i(TAG,"BatteryLevelTemp: " + batteryLevelTemp);

    // Make sure it isn't greater than 100 or lower than 0
    if (batteryLevelTemp > 100){
      batteryLevelTemp = 100;
    } else if (batteryLevelTemp < 0) {
      batteryLevelTemp = 0;
    }

    final int batteryLevelText = (int) batteryLevelTemp;

    runOnUiThread(new Runnable() {
      public void run() {
        // Bottom level battery indicator
        batteryLevelView.setText(Integer.toString(batteryLevelText) + "%");
      }
    });


    // Find the right icon to user and set it
    setBatteryIcon((int) batteryLevelTemp);
  }

  /**
   * Each band takes values strictly above its bound, so 100 and 99 show full, 95 shows 90, 50
   * shows the 30 icon (not above 50), 21 shows 20, 5 and below show empty.
   */
  public void setBatteryIcon(int level) {
    final int resourceId;
    if (level > 98){ // great
      resourceId = R.drawable.ic_battery_full;
    } else if (level > 90){ // almost full
      resourceId = R.drawable.ic_battery_90;
    } else if (level > 80){ // really good
      resourceId = R.drawable.ic_battery_80;
    } else if (level > 60){ // good
      resourceId = R.drawable.ic_battery_60;
    } else if (level > 50){ // halfway
      resourceId = R.drawable.ic_battery_50;
    } else if (level > 30){ // lowish
      resourceId = R.drawable.ic_battery_30;
    } else if (level > 20){ // really low but fine
      resourceId = R.drawable.ic_battery_20;
    } else if (level > 5){ // almost 0
      resourceId = R.drawable.ic_battery_05;
    } else{ // 0
      resourceId = R.drawable.ic_battery_00;
    }

    runOnUiThread(new Runnable() {
      public void run() {
        batteryLevelIcon.setImageResource(resourceId);
      }
    });
  }

  // Handler used for repeating battery fetch
  final Runnable batteryCheck = new Runnable() {
    // Each run asks for the battery state and reposts itself after batteryRequestDelay, so one
    // post keeps the chain going until removeCallbacks stops it.
    public void run() {
      requestBatteryStatus();
      batteryHandler.postDelayed(this, batteryRequestDelay);
    }
  };

  /**
   * Passing true draws the play icons, as handleNotification does when the speaker reports paused;
   * false draws the pause icon. Aux uses the grey icon set. It also resets on_resume on the UI
   * thread.
   */
  public void setPlayPause(final boolean playing) {
    Log.i(TAG, "Current artist: " + currentArtist);
    Log.i(TAG, "Current title: " + currentTitle);
    Log.v("TAG", "menuOut 5555555555555555" + menuOut +
        "\n___________________");
    Log.i(TAG, "setPlayPause is: " + playing);
    runOnUiThread(new Runnable() {
      public void run() {
        if (playing) {
          if (isAuxConnected) {
            bt_play.setImageResource(R.drawable.play_grey);
            bt_rewind.setImageResource(R.drawable.rewind_grey);
            bt_forward.setImageResource(R.drawable.fwd_grey);
          } else {
            bt_play.setImageResource(R.drawable.ic_av_play_circle_fill);
            bt_rewind.setImageResource(R.drawable.ic_av_previous);
            bt_forward.setImageResource(R.drawable.ic_av_next);
          }
        } else {
          if (isAuxConnected) {
            bt_play.setImageResource(R.drawable.pause_grey);
          } else {
            bt_play.setImageResource(R.drawable.ic_av_pause_circle_fill);
          }
        }
        on_resume = 0;
      }
    });
  }

  /**
   * Force updates the UI's metadata to display what is in currentArtist and currentTitle
   */
  public void setMetadata() {
    // Skipped while the menu mask is showing, so metadata that arrives with the menu open is not
    // drawn. Otherwise it also stores the names in preferences and asks AlbumArt for a cover; the
    // result comes back through the OnAlbumArt callbacks.
    if (mask_ll.getVisibility() == View.GONE) {
      Log.i("Metadata", "Current artist: " + currentArtist);
      Log.i("Metadata", "Current title: " + currentTitle);

      song.setText(currentTitle.trim());
      artist.setText(currentArtist.trim());

      SharedPreferences.Editor editor = preferences.edit();
      editor.putString("artist", currentArtist);
      editor.putString("song", currentTitle);
      editor.apply();

      // Get album art here
      album.getAlbumArt(currentArtist.trim(), currentTitle.trim());
    }
  }





  /**
   * Opening raises bottom_ll by a quarter of screenHeight and shows the rows for the field
   * list_type, e.g. a height of 800 px moves it up 200 px. Closing picks the animation from the
   * listType argument and hides every row when the animation ends. isOpen flips at the start of
   * both paths.
   */
  protected void slideUpDown(final Context fragmentActivity, final int listType) {


    if (!isOpen) {

      bottom_ll.layout(bottom_ll.getLeft(),
          (bottom_ll.getTop() - ((screenHeight * 25) / 100)),
          bottom_ll.getRight(),
          (bottom_ll.getBottom() - ((screenHeight * 25) / 100)));

      list.setVisibility(View.VISIBLE);
      Log.v("TAG", "list_type opening= " + list_type);
      Log.v("TAG", "list_type aaaaaaaaaaaaaaaaaaaaa = " + listType);
      Animation bottomUp;
      // Audio list shows the Bluetooth and aux rows; the speakers list shows the add-new row
      // instead.
      if (list_type == 2) {
        view11.setVisibility(View.VISIBLE);
        view12.setVisibility(View.GONE);
        lay_ble.setVisibility(View.VISIBLE);
        lay_auxilary.setVisibility(View.VISIBLE);
        view13.setVisibility(View.VISIBLE);


        bottomUp = AnimationUtils.loadAnimation(fragmentActivity, R.anim.bottom_up);
      } else {
        view13.setVisibility(View.VISIBLE);
        lay_add_new_tv.setVisibility(View.VISIBLE);

        add_new_tv.setVisibility(View.VISIBLE);
        lay_ble.setVisibility(View.GONE);
        lay_auxilary.setVisibility(View.GONE);

        bottomUp = AnimationUtils.loadAnimation(fragmentActivity, R.anim.bottom_up1);
      }

      bottom_ll.startAnimation(bottomUp);
      isOpen = true;
      iv_arrow.setImageResource(R.drawable.down_arrow);
    } else {
      isOpen = false;
      Animation bottomDown;
      if (listType == 2) {
        bottomDown = AnimationUtils.loadAnimation(fragmentActivity, R.anim.top_down);
      } else {
        bottomDown = AnimationUtils.loadAnimation(fragmentActivity, R.anim.top_down1);
      }

      bottomDown.setAnimationListener(new Animation.AnimationListener() {

        @Override public void onAnimationStart(Animation arg0) {
        }

        @Override public void onAnimationRepeat(Animation arg0) {
        }

        // Rows are hidden only after the closing animation ends, so they stay visible while it
        // plays; the tab marker then returns to the tab given by list_type.
        @Override public void onAnimationEnd(Animation arg0) {
          bottom_ll.clearAnimation();
          iv_arrow.setImageResource(R.drawable.up_arrow);
          list.setVisibility(View.GONE);
          view11.setVisibility(View.GONE);
          view12.setVisibility(View.GONE);
          view13.setVisibility(View.GONE);
          lay_add_new_tv.setVisibility(View.GONE);
          add_new_tv.setVisibility(View.GONE);
          lay_ble.setVisibility(View.GONE);
          lay_auxilary.setVisibility(View.GONE);
          Log.v("TAG", "list_type closing= " + list_type);
          Log.v("TAG", "list_type aaaaaaaaaaaaaa = " + listType);
          if (list_type == 2) {
            pointer_img.setVisibility(View.VISIBLE);
            pointer1_img.setVisibility(View.INVISIBLE);
          } else {
            pointer1_img.setVisibility(View.VISIBLE);
            pointer_img.setVisibility(View.INVISIBLE);
          }
        }
      });

      bottom_ll.startAnimation(bottomDown);
    }
  }

  /**
   * Callback function that is triggered when AlbumArt.class is finished downloading album art
   *
   * @param albumArtBitmap- Downloaded Album Art
   */
  @Override public void OnAlbumArtReceived(final Bitmap albumArtBitmap) {
    // Display album art
    runOnUiThread(new Runnable() {
      // Shows the cover, then stores it in "image_data" as a Base64 JPEG at quality 100.
      @Override public void run() {
        albumart.setImageBitmap(albumArtBitmap);
        itunesicon.setVisibility(View.VISIBLE);
        // Also store and update shared preference
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        albumArtBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] b = baos.toByteArray();
        String encodedImage = Base64.encodeToString(b, Base64.DEFAULT);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("image_data", encodedImage);
        editor.apply();
      }
    });
  }

  /**
   * The URL variant loads through Picasso and stores the URL text in the same "image_data" key, so
   * that key can hold either form. Like setMetadata, it is skipped while the menu mask is showing.
   */
  @Override public void OnAlbumArtReceived(String albumArtBitmap) {
    // Display album art
    Log.v("TAG", "albumArtDownloaded = " + albumArtBitmap);
    if (mask_ll.getVisibility() == View.GONE) {
      Picasso.with(this)
          .load(albumArtBitmap)
          .into(albumart, new com.squareup.picasso.Callback() {
            @Override public void onSuccess() {
              itunesicon.setVisibility(View.VISIBLE);
            }

            @Override public void onError() {
              Log.v("Picasso", "Error Loading IPA");
              itunesicon.setVisibility(View.GONE);
            }
          });
      SharedPreferences.Editor editor = preferences.edit();
      editor.putString("image_data", albumArtBitmap);
      editor.apply();
    }
  }

  /**
   * Called when the album art download failed
   */
  @Override public void OnAlbumArtFailure() {
    // Restores the placeholder art and hides the store link icon, whose target would belong to no
    // cover.
    Log.i(TAG, "Album Art downloading failed");
    albumart.setBackgroundResource(0);
    albumart.setBackgroundResource(R.drawable.albumart);
    albumart.setImageResource(R.drawable.albumart);
    itunesicon.setVisibility(View.GONE);
  }

  /**
   * Only stores the link; the itunesicon click handler reads it when tapped.
   */
  @Override public void getiTunesLink(String itunes_link_value) {
    itunes_link = itunes_link_value;
  }






  /**
   * Guarded by isdialog_showing so it appears once. The dialog cannot be cancelled: Settings opens
   * Bluetooth settings for result 100, Setup clears the saved device and starts StartScan.
   */
  public void show_alert_dc() {
    Log.v("inside_dc", "dc");
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle("Disconnected from Speaker");
    builder.setMessage("You have been disconnected from your speaker. Go to your "
        + "settings to connect to reconnect to your speaker or select Setup to connect "
        + "to another speaker.");
    builder.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        isdialog_showing = false;
        gotoSettings();
      }
    });
    builder.setNegativeButton("Setup", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("saved_device", false);
        editor.putString("device_address", "");
        editor.commit();
        Intent i = new Intent(MainActivity.this, StartScan.class);
        startActivity(i);
        finish();
      }
    });
    if (!isdialog_showing) {
      builder.show().setCancelable(false);
      isdialog_showing = true;
    }
  }

  /**
   * Uses request code 100, so returning from settings goes through onActivityResult, which reopens
   * ConnectionActivity while the link is still down.
   */
  public void gotoSettings() {
    Intent intentOpenBluetoothSettings = new Intent();
    intentOpenBluetoothSettings.setAction(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
    startActivityForResult(intentOpenBluetoothSettings, 100);
  }

  /**
   * Handles GAIA notification packets
   *
   * @param packet - GAIA Packet
   */
  private void handleNotification(final GaiaPacket packet) {
    if (packet != null) {
      Log.i(TAG, "Entire sync request!" + Arrays.toString(packet.getPayload()));
      // Get notification type here
      if (packet.getPayload()[0] == 0x13) {
        // Sync notification layout as read here: byte 1 volume step, byte 2 detected source, byte
        // 3 nonzero when paused, byte 4 mute (0 or 1), byte 5 aux cable (1 inserted, 0 not).
        Log.i(TAG, "Sync request!" + packet.getPayload()[1]);// Volume control
        // Volume is redrawn only when the mute byte is 0 or 1.
        if (packet.getPayload()[4] == 0x00 || packet.getPayload()[4] == 0x01) {
          Log.i(TAG, "Changing volume based on payload: " + Arrays.toString(packet.getPayload()));
          changeSoundLevel(packet.getPayload()[1]);
        }

        // Audio detection
        if (packet.getPayload()[2] == PRIMARY_SOURCE_DETECTED) {
          // Primary and no-source detections update current_audio_source directly; the header and
          // list are redrawn only on the audio tab.
          Log.i(TAG, "Sync request! primary");
          playing_source = "primary";
          current_audio_source = audiosourceslist[0];
          Log.i(TAG, "pskey current_audio_source primary " + current_audio_source);
          if (list_type == 2) {
            setSourceHeaderText(audiosourceslist[0]);
            list.setAdapter(new AudioSourcesAdapter(getApplicationContext(), audiosourceslist));
          }
        } else if (packet.getPayload()[2] == SEC_SOURCE_DETECTED) {
          Log.i(TAG, "Sync request! secondary");
          playing_source = "secondary";
          // A secondary detection is ignored while slot 1 still holds the "+ Add Audio Source"
          // label, so the header never shows that label as a playing source.
          if (!(audiosourceslist[1].equals("+ Add Audio Source"))) {
            current_audio_source = audiosourceslist[1];
            Log.i(TAG, "pskey current_audio_source secondary " + current_audio_source);
            if (list_type == 2) {
              setSourceHeaderText(audiosourceslist[1]);
              list.setAdapter(new AudioSourcesAdapter(getApplicationContext(), audiosourceslist));
            }
          }
        }
        // No sources play back
        else if (packet.getPayload()[2] == NO_SOURCE_DETECTED) {
          playing_source = "no source";
          Log.i(TAG, "Sync request! no source");
          current_audio_source = "No Audio Source";
          Log.i(TAG, "pskey current_audio_source secondary " + current_audio_source);
          if (list_type == 2) {
            setSourceHeaderText("No Audio Source");
            list.setAdapter(new AudioSourcesAdapter(getApplicationContext(), audiosourceslist));
          }
        }

        // A cable pulled out switches the screen back to Bluetooth controls, enabled, whichever
        // list is open.
        if (packet.getPayload()[5] == 1) {
          Log.i(TAG, "Sync request! AUX inserted");
          auxConnect = "Inserted";
        } else if (packet.getPayload()[5] == 0) {
          Log.i(TAG, "Sync request! AUX not inserted");
          auxConnect = "Not Inserted";

          runOnUiThread(new Runnable() {
            public void run() {
              bt_play.setEnabled(true);
              bt_rewind.setEnabled(true);
              bt_forward.setEnabled(true);

              bt_play.setImageResource(R.drawable.ic_av_pause_circle_fill);
              bt_rewind.setImageResource(R.drawable.ic_av_previous);
              bt_forward.setImageResource(R.drawable.ic_av_next);
              isBluetoothConnected = true;
              isAuxConnected = false;
              if (list_type == 2) {
                findViewById(R.id.bluetoothactive_tv).setVisibility(View.VISIBLE);
                findViewById(R.id.auxilary).setVisibility(View.GONE);
                setSourceHeaderText(current_audio_source);
                audiosource_icon.setImageResource(R.drawable.bluetooth_small);
                list.setDivider(null);
                list.setAdapter(new AudioSourcesAdapter(getApplicationContext(), audiosourceslist));
              }

            }
          });
        }
        // Aux playback disables the transport buttons and blanks metadata, unless on_aux_change
        // shows the user has just picked a source; the flag is cleared either way.
        if (packet.getPayload()[2] == 0x20) {
          Log.v("button", "notification: aux detected");
          Log.i(TAG, "Auxillary Input Detected");
          if(on_aux_change == 0) {
            isPaused = false;
            runOnUiThread(new Runnable() {
              public void run() {
                bt_play.setEnabled(false);
                bt_rewind.setEnabled(false);
                bt_forward.setEnabled(false);
                bt_play.setImageResource(R.drawable.play_grey);
                bt_rewind.setImageResource(R.drawable.rewind_grey);
                bt_forward.setImageResource(R.drawable.fwd_grey);
                isBluetoothConnected = false;
                isAuxConnected = true;
                  audioSourceTextView.setText("Playing From " + auxSource);
                currentArtist = "";
                currentTitle = "";
                setMetadata();
              }
            });
              findViewById(R.id.auxilary).setVisibility(View.VISIBLE);
              findViewById(R.id.bluetoothactive_tv).setVisibility(View.GONE);
              audiosource_icon.setImageResource(R.drawable.aux_input_icon);
              current_audio_source = auxSource;
              setSourceHeaderText(current_audio_source);
              setPlayPause(true);

          }
          on_aux_change = 0;

        } else if (packet.getPayload()[2] != PRIMARY_SOURCE_DETECTED && packet.getPayload()[2] !=
            NO_SOURCE_DETECTED) {
          // Any source byte other than primary, none or 0x20 (including secondary) uses byte 3 for
          // play state. Paused draws play icons; playing restores Bluetooth controls and draws the
          // pause icon.
          if (packet.getPayload()[3] != 0) {
            isPaused = true;
            setPlayPause(true);
          } else {
            runOnUiThread(new Runnable() {
              public void run() {
                bt_play.setEnabled(true);
                bt_rewind.setEnabled(true);
                bt_forward.setEnabled(true);
                bt_play.setImageResource(R.drawable.ic_av_pause_circle_fill);
                bt_rewind.setImageResource(R.drawable.ic_av_previous);
                bt_forward.setImageResource(R.drawable.ic_av_next);
                isBluetoothConnected = true;
                isAuxConnected = false;
                if (list_type == 2) {
                  findViewById(R.id.bluetoothactive_tv).setVisibility(View.VISIBLE);
                  findViewById(R.id.auxilary).setVisibility(View.GONE);
                  setSourceHeaderText(current_audio_source);
                  audiosource_icon.setImageResource(R.drawable.bluetooth_small);
                  list.setDivider(null);
                  list.setAdapter(new AudioSourcesAdapter(getApplicationContext(), audiosourceslist));
                }
              }
            });
            isPaused = false;
            setPlayPause(false);
          }
        } else {
          Log.v("button", "notification: playback bluetooth");

          Log.i(TAG, Arrays.toString(packet.getPayload()));
          Log.i(TAG, Arrays.toString(Hex.encodeHex(packet.getPayload())));
          Log.i(TAG, "Bluetooth playback");
          // Bluetooth playing
          if (packet.getPayload()[3] != 0) { // if playing is paused, set button
            // Same play-state handling for primary or no source. While playing on the audio tab, a
            // current source different from slot 0 is also copied into slot 1.
            Log.v("button", "notification: playback paused");
            isPaused = true;
            setPlayPause(true);
          } else { // playing
            Log.v("button", "notification: playback playing");
            runOnUiThread(new Runnable() {
              public void run() {
                bt_play.setEnabled(true);
                bt_rewind.setEnabled(true);
                bt_forward.setEnabled(true);
                bt_play.setImageResource(R.drawable.ic_av_pause_circle_fill);
                bt_rewind.setImageResource(R.drawable.ic_av_previous);
                bt_forward.setImageResource(R.drawable.ic_av_next);
                isBluetoothConnected = true;
                isAuxConnected = false;
                if (list_type == 2) {
                  findViewById(R.id.bluetoothactive_tv).setVisibility(View.VISIBLE);
                  findViewById(R.id.auxilary).setVisibility(View.GONE);
                  setSourceHeaderText(current_audio_source);
                  if (!(current_audio_source.equals(audiosourceslist[0]))) {
                    setAudioSource(current_audio_source, 1);
                  }
                  audiosource_icon.setImageResource(R.drawable.bluetooth_small);
                  list.setDivider(null);
                  list.setAdapter(new AudioSourcesAdapter(getApplicationContext(), audiosourceslist));
                }
                isBluetoothConnected = true;
                isAuxConnected = false;
              }
            });
            Log.i(TAG, Arrays.toString(packet.getPayload()));
            isPaused = false;
            setPlayPause(false);
          }
        }

        // Payload[4] - Mute info
        // Payload[5] - Auxillary cable is inserted or not
        runOnUiThread(new Runnable() {
          public void run() {


              // The mute icon and aux label are updated on the UI thread from bytes 4 and 5; any
              // other mute byte leaves isMuted unchanged.
              if(packet.getPayload()[4] == 0x00) {
                isMuted = false;
                muteButton.setImageResource(R.drawable.ic_volume_mute_black_36dp);
                Log.i(TAG, "Unmuted request: " + Byte.toString(packet.getPayload()[4]));
              } else if (packet.getPayload()[4] == 0x01) {
                // set the mute GUI element
                Log.i(TAG, "Muted request: " + Byte.toString(packet.getPayload()[4]));
                isMuted = true;
                muteButton.setImageResource(R.drawable.ic_volume_off_black_36dp);
              }



            if (packet.getPayload()[5] != 0) {
              auxConnected.setText("Connected");
            } else {
              auxConnected.setText("Not Connected");
            }
          }
        });
      } else if (packet.getPayload()[0] == 0x09) {
        // Byte 1 equal to 0x01 means charging; isCharging is only logged.
        isCharging = (packet.getPayload()[1] == 0x01);
        Log.i(TAG,"Speaker charging is: " + (isCharging ? "true" : "false"));

      } else if (packet.getPayload()[0] == 0x77) {
        String response = "";
        // The bytes after the type byte are decoded as UTF-8 and stripped of emoji. The header,
        // the current source and the matching slot are updated only on the audio tab and only when
        // the name differs from the header, ignoring case.
        byte[] data = new byte[packet.getPayload().length - 1];
        for (int i = 0; i < packet.getPayload().length - 1; i++) {
          data[i] = packet.getPayload()[i + 1];
        }
        try {
          response = new String(data, "UTF-8");
        } catch (Exception e) {
          e.printStackTrace();
        }

        try {
          if (!strip_header.getText().toString().equalsIgnoreCase(EmojiParser.removeAllEmojis(response)) && list_type == 2) {
            setSourceHeaderText(EmojiParser.removeAllEmojis(response));
            current_audio_source = EmojiParser.removeAllEmojis(response);
            if(playing_source.equalsIgnoreCase("primary")) {
              setAudioSource(current_audio_source, 0);
            } else if(playing_source.equalsIgnoreCase("secondary")) {
              setAudioSource(current_audio_source, 1);
            }
              // refreshList
              list.setAdapter(new AudioSourcesAdapter(getApplicationContext(), audiosourceslist));
          }
        } catch (Exception ignored) {}
      } else if(packet.getPayload()[0] == 0x14) {
        byte[] temp = new byte[packet.getPayload().length - 1];
        System.arraycopy(packet.getPayload(), 1, temp, 0, packet.getPayload().length - 1);
        // Artist (0x14) and title (0x15) bytes are decoded with the platform default charset.
        // setMetadata runs only when the text differs from what is stored.
        artist_name = new String(temp);
        if(!currentArtist.equals(artist_name)) {
          currentArtist = artist_name;
          setMetadata();
        }
        Log.i("Metadata", "From payload Artist: " + currentArtist);
      } else if(packet.getPayload()[0] == 0x15) {
        byte[] temp = new byte[packet.getPayload().length - 1];
        System.arraycopy(packet.getPayload(), 1, temp, 0, packet.getPayload().length - 1);
        song_name = new String(temp);
        if(!currentTitle.equals(song_name)) {
          currentTitle = song_name;
          setMetadata();
        }
        Log.i("Metadata", "From payload Song: " + currentTitle);
      } else if(packet.getPayload()[0] == 0x18) {
        byte[] temp = new byte[packet.getPayload().length - 1];
        System.arraycopy(packet.getPayload(), 1, temp, 0, packet.getPayload().length - 1);
        String album_art = new String(temp);
      } else if(packet.getPayload()[0] == 0x17) {
        byte[] temp = new byte[packet.getPayload().length - 1];
        System.arraycopy(packet.getPayload(), 1, temp, 0, packet.getPayload().length - 1);
        String track = new String(temp);
      } else if (packet.getPayload()[0] == (byte) 0x80 && packet.getPayload().length > 1
          && packet.getPayload()[1] == 0x00) {
        // A 0x80 notification with byte 1 zero means no audio sources; its alert is held back
        // during a rename.
        if (!speaker_rename) {
          show_alert_no_audio_sources();
        }
      }
    }
  }

  /**
   * Maps steps 0 to 15 to the matching bar image; anything else shows step 0. Since the caller
   * passes a byte, values of 0x80 and above arrive negative and also fall to step 0.
   */
  public void changeSoundLevel(final int level) {
    Log.i(TAG, "Sound Level: " + level);
    int soundResourceId;
    switch (level) {
      case 0:
        soundResourceId = R.drawable.volume_indication_0;
        break;
      case 1:
        soundResourceId = R.drawable.volume_indication_1;
        break;
      case 2:
        soundResourceId = R.drawable.volume_indication_2;
        break;
      case 3:
        soundResourceId = R.drawable.volume_indication_3;
        break;
      case 4:
        soundResourceId = R.drawable.volume_indication_4;
        break;
      case 5:
        soundResourceId = R.drawable.volume_indication_5;
        break;
      case 6:
        soundResourceId = R.drawable.volume_indication_6;
        break;
      case 7:
        soundResourceId = R.drawable.volume_indication_7;
        break;
      case 8:
        soundResourceId = R.drawable.volume_indication_8;
        break;
      case 9:
        soundResourceId = R.drawable.volume_indication_9;
        break;
      case 10:
        soundResourceId = R.drawable.volume_indication_10;
        break;
      case 11:
        soundResourceId = R.drawable.volume_indication_11;
        break;
      case 12:
        soundResourceId = R.drawable.volume_indication_12;
        break;
      case 13:
        soundResourceId = R.drawable.volume_indication_13;
        break;
      case 14:
        soundResourceId = R.drawable.volume_indication_14;
        break;
      case 15:
        soundResourceId = R.drawable.volume_indication_15;
        break;
      default:
        soundResourceId = R.drawable.volume_indication_0;
        Log.i(TAG, "Invalid volume: " + level);
        break;
    }
    final int soundResId = soundResourceId;
    // Set the image in GUI Thread
    runOnUiThread(new Runnable() {
      public void run() {
        // Set the image here
        soundBarView.setImageResource(soundResId);
      }
    });
  }

  /**
   * Two lowercase hex digits per byte, with the mask dropping the sign, e.g. {0x0A, (byte) 0xFF}
   * gives "0aff".
   */
  public static String bytesToHexString(byte[] bytes) {
    StringBuilder sb = new StringBuilder();
    for (byte b : bytes) {
      sb.append(String.format("%02x", b & 0xff));
    }
    return sb.toString();
  }

  /**
   * Parses the text two digits at a time and drops a trailing odd digit, e.g. "4142" gives "AB"
   * and "41420" also gives "AB".
   */
  private static String hexToASCII(String hexValue) {
    StringBuilder output = new StringBuilder("");
    for (int i = 0; i < hexValue.length(); i += 2) {
      if (i + 2 <= hexValue.length()) {
        output.append((char) Integer.parseInt(hexValue.substring(i, i + 2), 16));
      }
    }
    System.out.println(output.toString());
    return output.toString();
  }

  /**
   * Connects on a worker thread and dismisses the progress dialog after ten seconds, whatever the
   * outcome.
   */
  public void reconnect_dialog() {
    progressDialog = ProgressDialog.show(this, "",
        "Attempting to reconnect. Please ensure the speaker is powered on..");
    new Thread() {
      @Override public void run() {
        Log.v("connchange", "connected toast");
        Looper.prepare();
        mGaiaLink.connect(ConnectionActivity.mDevice, ConnectionActivity.mTransport);
        try {
          sleep(10000);
        } catch (Exception e) {
          Log.e("tag", e.getMessage());
        }
        progressDialog.dismiss();
      }
    }.start();
  }

  @Override public void onAnimationStart(Animation animation) {
    Log.v("animation start", "start");
  }

  /**
   * Fires at the end of each menu slide. menuOut flips here, not when the slide starts, and
   * layoutApp moves the front layout to its end position so it stays there once the animation is
   * cleared.
   */
  @Override public void onAnimationEnd(Animation animation) {
    Log.v("animation end", "end");
    frontLayout_operations.clearAnimation();
    menuOut = !menuOut;
    if (!menuOut) {
      backLayout_operations.setVisibility(View.INVISIBLE);
      mask_ll.setVisibility(View.GONE);
      // Resume battery polling once the menu is closed
      batteryHandler.post(batteryCheck);
    }
    // Battery polling paused by startAnimation starts again only on the closing path above.
    layoutApp(menuOut);
    if (isMenuSelected) {
      isMenuSelected = false;
      // Menu rows: 0 is the tutorial, 1 the store locator (behind the location permission, request
      // 103), 2 about, 3 social, and 10 opens WebActivity. The adapter is rebuilt with a per-row
      // argument to mark the selected row.
      if (selectedPositionFromMenu == 0) {
        MenuListViewAdapter adapter = new MenuListViewAdapter(this, 0);
        menuListView.setAdapter(adapter);
        if (isTutorialClicked) {
          final TranslateAnimation mAnimation = new TranslateAnimation(0, 0, 0, 100);
          mAnimation.setDuration(1000);
          mAnimation.setRepeatCount(Animation.INFINITE);
          mAnimation.setRepeatMode(Animation.REVERSE);
          mAnimation.setInterpolator(new LinearInterpolator());
          arrow_img.startAnimation(mAnimation);
        }
      } else if (selectedPositionFromMenu == 1) {
        MenuListViewAdapter adapter = new MenuListViewAdapter(this, 1);
        menuListView.setAdapter(adapter);


        // store locator
        if (ContextCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission
            .ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
          // The store locator opens from onRequestPermissionsResult once the permission is
          // granted.
          ActivityCompat.requestPermissions(MainActivity.this, new String[]{android.Manifest
              .permission.ACCESS_FINE_LOCATION}, 103);
        } else {
          Intent intent = new Intent(this, StoreLocatorActivity.class);
          // setFlags replaces all flags, so after these two calls only FLAG_ACTIVITY_CLEAR_TOP is
          // set.
          intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          startActivity(intent);
        }
      } else if (selectedPositionFromMenu == 2) {
        // about us
        MenuListViewAdapter adapter = new MenuListViewAdapter(this, 3);
        menuListView.setAdapter(adapter);

        Intent intent = new Intent(this, AboutUs.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("PageUrl", "About");
        startActivity(intent);
      } else if (selectedPositionFromMenu == 3) {
        // social connect
        MenuListViewAdapter adapter = new MenuListViewAdapter(this, 4);
        menuListView.setAdapter(adapter);

        Intent intent = new Intent(this, SocialActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("PageUrl", "StoreLocator");
        startActivity(intent);
      } else if (selectedPositionFromMenu == 10) {
        Intent intent = new Intent(this, WebActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
      }
    }
  }

  @Override public void onAnimationRepeat(Animation animation) {
  }

  /**
   * The front layout slides right by 60% of its measured width, e.g. 1080 px moves 648 px, in 100
   * ms, and back in 10 ms. animParams holds where layoutApp puts the layout when the animation
   * ends.
   */
  public void startAnimation() {
    int w = frontLayout_operations.getMeasuredWidth();
    int h = frontLayout_operations.getMeasuredHeight();



    double openFraction = 0.6;
    int left = (int) (frontLayout_operations.getMeasuredWidth() * openFraction);
    Animation anim;
    if (!menuOut) {
      // Pause battery polling while the menu is open
      batteryHandler.removeCallbacks(batteryCheck);

      anim = new TranslateAnimation(0, left, 0, 0);
      backLayout_operations.setVisibility(View.VISIBLE);
      mask_ll.setVisibility(View.VISIBLE);
      animParams.init(left, 0, left + w, h);
      anim.setDuration(100);
    } else {
      anim = new TranslateAnimation(0, -left, 0, 0);
      animParams.init(0, 0, w, h);
      anim.setDuration(10);
    }
    anim.setAnimationListener(this);
    anim.setFillAfter(true);
    frontLayout_operations.startAnimation(anim);
  }

  /**
   * Fixes the front layout at animParams so it stays in place after the slide's animation is
   * cleared.
   */
  void layoutApp(boolean menuOut) {
    frontLayout_operations.layout(animParams.left, animParams.top, animParams.right,
        animParams.bottom);
    frontLayout_operations.clearAnimation();
  }

  /**
   * Request 103 comes from the store locator row; an empty result array, as on a cancelled
   * request, counts as denied.
   */
  @Override public void onRequestPermissionsResult(int requestCode, String permissions[],
      int[] grantResults) {
    switch (requestCode) {
      case 103:
                    /* If request is cancelled, the result arrays are empty. */
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // Permission Granted
          Intent intent = new Intent(this, StoreLocatorActivity.class);
          intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          startActivity(intent);
        } else {
          // Permission Denied
          Toast.makeText(MainActivity.this,
              "Please grant app specific Location permission to use Alvinor Audio", Toast
                  .LENGTH_SHORT)
              .show();
        }
        break;
      default:
        break;
    }
  }

  /**
   * Uses commit, so the address is written before the method returns.
   */
  public void updateSavedSpeaker() {
    SharedPreferences.Editor editor = preferences.edit();
    editor.putBoolean("saved_device", true);
    editor.putString("device_address", mGaiaLink.getBluetoothAddress());
    editor.commit();
  }

  /**
   * Disconnects GAIA first. The dialog's flag blocks the reconnect flow, so that disconnect does
   * not start a retry on top of it. Settings reconnects and opens Bluetooth settings; Cancel
   * starts a new scan and finishes the screen.
   */
  private void show_alert_no_audio_sources() {
    // Disconnect from the speaker and alert user to connect via BT
    mGaiaLink.disconnect();
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle("No Bluetooth Media Connected");
    builder.setMessage("There are no Bluetooth sources connected to your speaker. If you want to " +
        "reconnect to your speaker, please ensure speaker is powered on and then go to your phone " +
        "Settings and make sure your speaker is connected.");
    builder.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        // Let GaiaLink reconnect and go to settings
        mGaiaLink.connect(ConnectionActivity.mDevice, ConnectionActivity.mTransport);

        dialog.dismiss();
        gotoSettings();
        no_sources_dialog_showing = false;

      }
    });
    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        no_sources_dialog_showing = false;

        Intent i = new Intent(MainActivity.this, StartScan.class);
        i.putExtra("start_scan_process", true);
        startActivity(i);
        finish();
      }
    });
    builder.show().setCancelable(false);
    no_sources_dialog_showing = true;
  }

  /**
   * Both buttons clear the rename state and start a new scan, so the speaker is found again under
   * its new name. The flag set after show() blocks the reconnect flow meanwhile.
   */
  private void show_alert_power_on_rename() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle("Power your speaker on");
    builder.setMessage("Turn on your speaker. After powering on, you will hear a beep indicating "
        + "that the speaker has reconnected. Press OK to finish the renaming process. You will be "
        + "asked to reconnect to your speaker.");
    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        power_on_rename_dialog_showing = false;
        speaker_rename = false;

        Intent i = new Intent(MainActivity.this, StartScan.class);
        i.putExtra("start_scan_process", true);
        startActivity(i);
        finish();
      }


    });

    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        power_on_rename_dialog_showing = false;
        speaker_rename = false;

        Intent i = new Intent(MainActivity.this, StartScan.class);
        i.putExtra("start_scan_process", true);
        startActivity(i);
        finish();
      }
    });
    builder.show().setCancelable(false);
    power_on_rename_dialog_showing = true;
  }

  public void minimizeApp() {
    moveTaskToBack(true);
  }


  /**
   * Delivers GAIA link messages to the activity. The weak reference lets a destroyed activity be
   * collected while messages are still queued.
   */
  private static class GaiaHandler extends Handler {

    final WeakReference<MainActivity> mActivity;

    public GaiaHandler(MainActivity activity) {
      this.mActivity = new WeakReference<MainActivity>(activity);
    }

    @Override public void handleMessage(Message msg) {
      final MainActivity parentActivity = this.mActivity.get();
      String handleMessage = "Handle a message from Gaia: ";
      // Cleared once the activity is collected; its messages are then dropped.
      if (parentActivity == null) {
        return;
      }

      // While the side menu is out every message is dropped, including packets, connects and
      // disconnects, so nothing that arrives during that time updates the screen.
      if(parentActivity.menuOut != true) {
        switch (GaiaLink.Message.valueOf(msg.what)) {
          case PACKET:
            parentActivity.handlePacket(msg);

            break;

          case CONNECTED:
            Log.v("TAG", handleMessage + "CONNECTED");
            // Get current position of speaker in loop every time (comparing with addresses)
            for (AlvinorDevice device : parentActivity.speakersList) {
              // The position is looked up again on each connect, since the newly connected speaker
              // may sit at a different index of speakersList.
              if (device.getDevice().getAddress().equals(ModelActivity.mGaiaLink.getBluetoothAddress())) {
                // Let the list know what position this speaker has (some may also be unpaired)
                parentActivity.currentConnectedDevicePosition = parentActivity.speakersList.indexOf(device);
              }
            }

            parentActivity.updateSpeaker();
            Log.d("MainActivity", handleMessage + "CONNECTED");
            break;

          case DISCONNECTED:
            Log.d("power", handleMessage + "DISCONNECTED");

            MainActivity.isdisConnected = true;

            Log.d("MainActivity", handleMessage + "DISCONNECTED");

            parentActivity.is_connected = false;
            // The DISCONNECTED message sets the flags that handleConnectionStateChange needs
            // before it runs, so the reconnect attempt starts from here as well as from the
            // broadcast.
            parentActivity.handleConnectionStateChange();

            break;

          case ERROR:
            Log.d("MainActivity", handleMessage + "ERROR");
            GaiaError error = (GaiaError) msg.obj;
            parentActivity.handleError(error);
            break;

          case STREAM:
            Log.d("MainActivity", handleMessage + "STREAM");
            break;

          default:
            Log.d("MainActivity", handleMessage + "OTHER MESSAGE: " + msg);
            break;
        }
      }
    }
  }
}
