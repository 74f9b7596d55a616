/*
 * Finds nearby speakers, lets the user pick or pair one, and connects to it through GaiaLink
 * before opening MainActivity. onCreate loads the fonts and calls init, which creates the GaiaLink
 * instance, the ConnectionFragment, the BLE scan filters and the set of bonded devices. The
 * IConnectionFragmentListener methods (start, connect, startLEScan, stopLEScan, end_connection)
 * then drive the screen. Scan callbacks add devices that advertise a speaker UUID to the static
 * alvinorDevices set, and updateListDevices matches that set against the bonded devices to choose
 * a device list, a pairing or retry screen, a reconnect offer or a direct connection. connect
 * closes any open link first, GaiaHandler starts the new connection on DISCONNECTED, and on
 * CONNECTED it runs onConnect, which waits for A2DP before startMainActivity; current_page decides
 * whether that handler acts on a connection or an error at all.
 */
package com.alvinor.bravenactive.activities;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelUuid;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alvinor.bravenactive.R;
import com.alvinor.bravenactive.activities.sidemenu.AboutUs;
import com.alvinor.bravenactive.activities.sidemenu.Settings_Activity;
import com.alvinor.bravenactive.activities.sidemenu.SocialActivity;
import com.alvinor.bravenactive.activities.sidemenu.StoreLocatorActivity;
import com.alvinor.bravenactive.adapters.MenuListViewAdapter;
import com.alvinor.bravenactive.classes.AlvinorDevice;
import com.alvinor.bravenactive.fragments.ConnectionFragment;
import com.alvinor.bravenactive.utils.AnimParams;
import com.alvinor.bravenactive.utils.Consts;
import com.alvinor.bravenactive.utils.Utils;
import com.alvinor.gaia.library.GaiaError;
import com.alvinor.gaia.library.GaiaLink;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * This activity is used to connect to a device. It hosts a {@link ConnectionFragment} which
 * lists the paired Alvinor speakers found by a BLE scan, and guides the user through pairing
 * when no speaker is found.
 *
 * Once connected, the {@link MainActivity} is called.
 *
 * @see GaiaLink
 * @see ConnectionFragment
 *
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ConnectionActivity extends ModelActivity implements ConnectionFragment.IConnectionFragmentListener , Animation.AnimationListener{
    private static final String TAG = "ConnectionActivity";
    /**
     * Request code for the enable-Bluetooth prompt in onResumeFragments. onActivityResult only
     * reacts to code 100, so the answer to this prompt goes to the superclass and nothing else
     * here.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    /**
     * Upper bound on the disconnects handleError makes for repeated ALREADY_CONNECTED errors; the
     * count itself is kept in nbAttemptConnection.
     */
    private static final int NB_ATTEMPTS_CONNECTION_MAX = 3;

    /**
     * Set by connect when a GAIA link is already open. The DISCONNECTED case of GaiaHandler then
     * calls connectDevice and clears it, so the new connection only starts after the old link has
     * closed.
     */
    private boolean mWaitingForConnection = false;
    /**
     * Static, so every instance shares it. GaiaHandler adds one for each ERROR seen while
     * current_page is 0, onResume sets it back to 0, and handleError resets it once it passes 2.
     */
    public static int errorCount=0;
    /**
     * Device and transport that connectDevice hands to GaiaLink. connect stores both before it
     * either connects or disconnects, because the deferred connectDevice call made on DISCONNECTED
     * reads them later.
     */
    public static BluetoothDevice mDevice;
    /**
     * Set in connect to the same device as mDevice; being public and static, it stays readable
     * after this activity is gone.
     */
    public static BluetoothDevice device_to_be_connected;
    public static GaiaLink.Transport mTransport;
    /**
     * Static, and replaced by a new fragment on each init call. displayWaitingProcess reaches the
     * fragment only through this field, so that static method needs init to have run in some
     * instance first.
     */
    public static ConnectionFragment mConnectionFragment;
    private BluetoothGatt mGatt;

    /**
     * setup is a two-state button driven by its tag: init sets "setup", the first tap or
     * gridSetupClick turns it to "done", and a tap in the "done" state starts the connection.
     * setupnew opens the pairing walkthrough.
     */
    ImageView setup, setupnew;
    LinearLayout layout;
    private TextView otherDevices;
    ImageView line1_iv;
    View underline;
    FrameLayout frame_devices;
    private int nbAttemptConnection = 0;
    /**
     * Guard that lets startMainActivity open MainActivity once per visit; onResume clears it.
     */
    private boolean mainActivityStarted = false;

    private SharedPreferences preferences;
    /**
     * Loaded once in onCreate from the "saved_device" preference, false when absent. When true,
     * updateListDevices may offer a reconnect, and the close icon on the first screen does
     * nothing.
     */
    private Boolean saved_device;

    /**
     * Scan state for Android 5.0 and later, built in init: a low-latency scan that reports only
     * devices advertising one of the two speaker service UUIDs from Consts.
     */
    private List<ScanFilter> filters;
    private BluetoothLeScanner mLEScanner;
    private ScanSettings settings;
    /**
     * Created on first use by getScanCallback. startScan and stopScan must receive the same
     * callback object for the stop to match the running scan, which is why it is kept in a field.
     */
    private ScanCallback scanCallback;
    /**
     * Typefaces loaded from the app assets in onCreate; several screen builders load some of them
     * again. They are static, so every instance shares whichever copies were loaded last.
     */
    public static Typeface univers_65_bold, univers_55, berthold_akzidenz_grotesk_be_bold_condensed_tf, berthold_akzidenz_grotesk_bold_tf,
            sf_ui_text_regular_tf, berthold_akzidenz_grotesk_be_regular_tf,berthold_akzidenz_grotesk_bold_be,berthold_akzidenz_grotesk_be_medium_tf;
    TextView text_label1,text_label2;
    ImageView img_logo;

    // A2DP check after connecting: delay between checks (ms), max number of checks, checks done.
    private int a2dpDelay = 1000;
    /**
     * With a2dpDelay at 1000 ms and 9 retries, onConnect checks A2DP at about 1 s, 2 s and so on
     * up to 9 s; the run at about 10 s finds a2dpTries at 9 and shows the media-disconnected alert
     * instead of checking.
     */
    private int a2dpRetry = 9;
    private int a2dpTries = 0;

    private LinearLayout backLayout_operations;
    private FrameLayout frontLayout_operations;
    private LinearLayout mask_ll;
    private ListView menuListView;
    private boolean isMenuSelected = false;

    /**
     * Whether the side menu is open. It is flipped only in onAnimationEnd, once a slide has
     * finished, and startAnimation reads it to choose the direction of the next slide.
     */
    private boolean menuOut = false;
    /**
     * Final bounds of the front layout, set by startAnimation and applied by layoutApp when the
     * slide ends.
     */
    private AnimParams animParams = new AnimParams();
    /**
     * Keeps show_alert and show_alert_connection_failed from stacking dialogs: each shows its
     * dialog only while this is false and then sets it. The dialog buttons and onResume clear it.
     */
    Boolean isdialog_showing = false;
    /**
     * A second handle on the same adapter as mBtAdapter, both taken from
     * BluetoothManager.getAdapter; the LE scanner, the saved-speaker lookup and discovery go
     * through this one.
     */
    private BluetoothAdapter mBluetoothAdapter;
    ImageView arrow_img, help_img;
    /**
     * Menu row chosen by the user or by the Tutorial link; onAnimationEnd acts on it once the menu
     * has slid.
     */
    private int selectedPositionFromMenu;
    private ProgressDialog progressDialog;
    IntentFilter bluetoothFilter,uuidFilter;
    IntentFilter discoveryFilter;
    /**
     * Static and ordered by insertion. init recreates it and fills it with the bonded devices, and
     * updateListDevices adds the current bonded devices on each call. Condition 4 of
     * updateListDevices connects to its first element.
     */
    public static Set<BluetoothDevice> bluetoothPairedDevices;
    private Set<BluetoothDevice> bluetoothOtherDevices;
    /**
     * Index of the speaker chosen on the grid, -1 for none. gridSetupClick stores the tapped
     * position; the setup button treats -1 as 0 and puts -1 back after its connection attempt.
     */
    public static int speakerIndex = -1;
    /**
     * from_settings is read from the launching intent in onCreate and is true when the activity
     * was relaunched after the Bluetooth settings screen; showRetryInstructions clears it.
     * from_close is read in onResume from "back_from_no_connection" and stops condition 6 of
     * updateListDevices from redrawing the list.
     */
    Boolean from_settings = false,from_close=false;
    /**
     * Read in onResume from the "next_setup" extra; in updateListDevices it sends the user to the
     * pairing steps instead of connecting or opening MainActivity.
     */
    Boolean from_first_screen_scan = false;
    /**
     * 0 while the main device screen is in use, 1 once a pairing or list branch of
     * updateListDevices has run. GaiaHandler runs onConnect on CONNECTED and the error path on
     * ERROR only at 0; at 1 it just dismisses the progress dialog.
     */
    private int current_page = 0;

    private TextView privacy,version;
    /**
     * Static; set by the Tutorial link and cleared in onCreate. While set, choosing menu row 0
     * starts the bouncing help arrow in onAnimationEnd.
     */
    public static boolean isTutorialClicked = false;
    /**
     * Alvinor speakers seen by either scan callback, at most one entry per device. It is static, so
     * the results outlive this activity instance.
     */
    public static Set<AlvinorDevice> alvinorDevices = new LinkedHashSet<>();
    /**
     * Milliseconds show_alert_reconnect waits after starting discovery before it connects to the
     * saved speaker.
     */
    private long reconnectDialogTimeout = 1000;
    /**
     * Set in onResume from the "from_main_activity" extra, false when absent; when true,
     * updateListDevices skips the reconnect offer for the saved speaker.
     */
    private Boolean from_main_activity;

    // Logs the Bluetooth adapter state and connection state changes.
    private final BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i("BluetoothState", "action " + action);
            // onResume registers this receiver only for ACTION_CONNECTION_STATE_CHANGED, so that
            // is the action this switch receives.
            switch (action) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    Log.i("BluetoothState", "Received broadcast state change");
                    break;
                case BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED:
                    // Integer.MIN_VALUE stands for a missing extra; it matches no state and falls
                    // to the default case.
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, Integer.MIN_VALUE);
                    Log.i("BluetoothState", "state " + state);
                    Button button = (Button) findViewById(R.id.btn_pwr);
                    switch (state) {
                        case BluetoothAdapter.STATE_DISCONNECTED:
                            Log.i("BluetoothState", "STATE_DISCONNECTED ");
                            break;
                        case BluetoothAdapter.STATE_CONNECTING:
                            Log.i("BluetoothState", "STATE_CONNECTING ");
                            break;
                        case BluetoothAdapter.STATE_CONNECTED:
                            Log.i("BluetoothState", "STATE_CONNECTED ");
                            break;
                        case BluetoothAdapter.STATE_DISCONNECTING:
                            Log.i("BluetoothState", "STATE_DISCONNECTING ");
                            break;
                        default:
                            break;
                    }
                    Log.i("BluetoothState", "Received broadcast connection state change");
                    // The A2DP and GAIA states are only logged, so the screen does not change in
                    // response to this broadcast.
                    AudioManager audioManager = (AudioManager) getApplicationContext()
                            .getSystemService(Context.AUDIO_SERVICE);
                    Log.i("BluetoothState", "audioManager.isBluetoothA2dpOn()      " + audioManager.isBluetoothA2dpOn());
                    Log.i("BluetoothState", "mGaiaLink.isConnected()      " + mGaiaLink.isConnected());
                    break;
                default:
                    Log.i("BluetoothState", "default case");
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connection);

        // getExtras returns null when the intent carries no extras; the exception is swallowed and
        // from_settings keeps its default of false.
        try {
            from_settings = getIntent().getExtras().getBoolean("from_settings");
        }catch (Exception e4){

        }

        // getSupportActionBar returns null when the theme has no action bar, and the catch lets
        // onCreate continue in that case.
        try{
            ActionBar actionbar = getSupportActionBar();
            actionbar.hide();
        }catch (Exception e4){

        }
        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // mBtAdapter has to be set before init, which reads the bonded devices from it.
        mBtAdapter = bluetoothManager.getAdapter();
        Log.i(TAG, "onCreate from settings"+from_settings);

        // Fonts are loaded before init because init applies univers_65_bold and univers_55 to the
        // labels; on a first launch those static fields are still null until these lines run.
        String fontPath = "fonts/berthold_akzidenz_grotesk_be_bold_condensed.ttf";
        berthold_akzidenz_grotesk_be_bold_condensed_tf = Typeface.createFromAsset(getAssets(), fontPath);

        String fontPath1 = "fonts/sf_ui_text_regular.otf";
        sf_ui_text_regular_tf = Typeface.createFromAsset(getAssets(), fontPath1);

        String fontPath3 = "fonts/berthold_akzidenz_grotesk_be_regular.ttf";
        berthold_akzidenz_grotesk_be_regular_tf = Typeface.createFromAsset(getAssets(), fontPath3);

        String fontPath4 = "fonts/berthold_akzidenz_grotesk_bold.otf";
        berthold_akzidenz_grotesk_bold_tf  = Typeface.createFromAsset(getAssets(), fontPath4);

        String fontPath_univers_65_bold = "fonts/univers_65_bold.otf";
        univers_65_bold = Typeface.createFromAsset(getAssets(), fontPath_univers_65_bold);

        String fontPath_univers_55 = "fonts/univers_55.otf";
        univers_55 = Typeface.createFromAsset(getAssets(), fontPath_univers_55);


        // init finds setup, setupnew and the other views the listeners below use, so it must run
        // before any of them is wired.
        init();

        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        saved_device = preferences.getBoolean("saved_device", false);

        text_label1 = (TextView) findViewById(R.id.label1);
        // The power and control labels may be absent from this layout; findViewById then returns
        // null, and the first call on it throws into this catch.
        try {
            TextView text_power = (TextView) findViewById(R.id.text_power);
            TextView text_control = (TextView) findViewById(R.id.text_control);
            text_control.setTextSize(12);
            text_power.setTextSize(12);
            text_power.setTypeface(univers_55);
            text_control.setTypeface(univers_55);
        } catch(Exception e4){
            System.out.print("Exception "+e4);
        }
        text_label1.setTypeface(univers_65_bold);
        text_label1.setTextSize(14);


        text_label2 = (TextView) findViewById(R.id.txtLabel2);
        text_label2.setTypeface(univers_55);
        text_label2.setTextSize(12);


        TextView textView = (TextView) findViewById(R.id.toolbar_title);
        textView.setText("MY SPEAKERS");
        textView.setTypeface(univers_65_bold);

        LinearLayout buttonlayout=(LinearLayout) findViewById(R.id.buttonlayout);
        ImageButton menu = (ImageButton) findViewById(R.id.menu);

        // The menu button and the layout around it both toggle the side menu.
        menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startAnimation();
            }
        });

        buttonlayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startAnimation();
            }
        });

        backLayout_operations = (LinearLayout) findViewById(R.id.backLayout_operations);
        frontLayout_operations = (FrameLayout) findViewById(R.id.frontLayout_operations);
        menuListView = (ListView) findViewById(R.id.menuListView);
        MenuListViewAdapter adapter = new MenuListViewAdapter(ConnectionActivity.this, 0);
        menuListView.setAdapter(adapter);

        // A row tap only records the choice and slides the menu; the matching screen is opened in
        // onAnimationEnd after the slide.
        menuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                isMenuSelected = true;
                selectedPositionFromMenu = position;
                startAnimation();
            }
        });

        mask_ll = (LinearLayout) findViewById(R.id.mask_ll);
        // The mask covers the front screen while the menu is open; tapping it slides the menu
        // back.
        mask_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startAnimation();
            }
        });

        isTutorialClicked = false;

        privacy = (TextView)findViewById(R.id.privacypolicy);

        String htmlString = "<u>Tutorial</u>";
        privacy.setText(Html.fromHtml(htmlString));

        // Turns the "tips" preference on and replays menu row 0. startAnimation slides in
        // whichever direction menuOut gives, and when that slide ends onAnimationEnd sees row 0
        // with isTutorialClicked set and starts the help arrow.
        privacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                isTutorialClicked = true;

                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("tips","on");
                editor.commit();
                isMenuSelected = true;
                selectedPositionFromMenu = 0;
                startAnimation();

            }
        });
        
        // If the package lookup fails, versionName stays null and the label reads "v null".
        String versionName = null;
        try
        {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        version=(TextView)findViewById(R.id.versionnumber);
        version.setText("v "+versionName);

        arrow_img = (ImageView)findViewById(R.id.arrow_img);
        help_img = (ImageView)findViewById(R.id.help_img);

        otherDevices = (TextView)findViewById(R.id.more_devices);
        otherDevices.setTextSize(12);
        otherDevices.setTypeface(univers_65_bold);
        underline = findViewById(R.id.underlineView);
        // Clearing isOnFirstDeviceScreen makes updateListDevices skip the first-screen branches
        // and take condition 5 or 6, which hand every matched speaker to the fragment.
        otherDevices.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntroductionActivity.isOnFirstDeviceScreen = false;
                Log.i(TAG,"Update list devices otherDevices");
                updateListDevices();
            }
        });


        // Acts only without a saved speaker: opens MainActivity flagged as closed, with
        // is_disconnected taken from the GAIA link, or true if reading it throws. Every close icon
        // in this class and gotoControlsScreen build these same extras.
        final ImageView close_icon = (ImageView) findViewById(R.id.close_icon);
        close_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (!saved_device) {
                    Intent mainIntent = new Intent(getApplicationContext(),
                            MainActivity.class);

                    mainIntent.putExtra("Close_clicked",true);
                    try {
                        mainIntent
                                .putExtra("is_disconnected", !mGaiaLink.isConnected());
                    } catch (Exception e) {
                        mainIntent.putExtra("is_disconnected", true);
                    }
                    startActivity(mainIntent);
                }
            }
        });


        // Walks through pairing on the same two screens as showPairingInstructions:
        // active_pairing_mode, whose Next button swaps in pair_layout, whose Pair button opens the
        // Bluetooth settings. Returning from there reaches onActivityResult with code 100, which
        // relaunches this activity. setContentView replaces the whole view tree, so the view
        // fields found in init keep pointing at the previous views.
        setupnew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG,"Setupnew clicked");

                setContentView(R.layout.active_pairing_mode);
                TextView tv_label_header = (TextView) findViewById(R.id.label_header);

                TextView tv_label1 = (TextView) findViewById(R.id.tvline1);
                TextView tv_label2 = (TextView) findViewById(R.id.tvline2);
                TextView tv_label3 = (TextView) findViewById(R.id.tvline3);

                TextView pairing_mode_power,pairing_mode_control;
                String fontPath1 = "fonts/berthold_akzidenz_grotesk_be_medium.ttf";
                berthold_akzidenz_grotesk_be_medium_tf = Typeface.createFromAsset(getAssets(), fontPath1);

                String fontPathbold =  "fonts/berthold_akzidenz_grotesk_bold_be.otf" ;
                berthold_akzidenz_grotesk_bold_be =  Typeface.createFromAsset(getAssets(), fontPathbold);

                final String font_univers_55 = "fonts/univers_55.otf";
                univers_55 = Typeface.createFromAsset(getAssets(), font_univers_55);
                final String font_univers_65_bold = "fonts/univers_65_bold.otf";
                univers_65_bold = Typeface.createFromAsset(getAssets(), font_univers_65_bold);
                pairing_mode_power = (TextView) findViewById(R.id.pairing_mode_power);
                pairing_mode_power.setTypeface(univers_55);
                pairing_mode_power.setTextSize(12);
                pairing_mode_control = (TextView) findViewById(R.id.pairing_mode_control);
                pairing_mode_control.setTypeface(univers_55);
                pairing_mode_control.setTextSize(12);

                tv_label_header.setTypeface(univers_65_bold);
                tv_label_header.setTextSize(14);

                tv_label1.setTypeface(univers_55);
                tv_label1.setTextSize(12);

                tv_label2.setTypeface(univers_55);
                tv_label2.setTextSize(12);

                tv_label3.setTypeface(univers_55);
                tv_label3.setTextSize(12);

                // Same close behaviour as the first screen's icon, except that it acts whether or
                // not a speaker is saved.
                final ImageView close_icon = (ImageView) findViewById(R.id.close_icon);
                close_icon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                            Intent mainIntent = new Intent(getApplicationContext(),
                                    MainActivity.class);

                            mainIntent.putExtra("Close_clicked",true);
                            try {
                                mainIntent
                                        .putExtra("is_disconnected", !mGaiaLink.isConnected());
                            } catch (Exception e) {
                                mainIntent.putExtra("is_disconnected", true);
                            }
                            startActivity(mainIntent);

                    }
                });
                // Second step: pair_layout, whose Pair button opens the Bluetooth settings and
                // whose close icon opens MainActivity.
                final ImageView next = (ImageView) findViewById(R.id.next);
                next.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setContentView(R.layout.pair_layout);
                        TextView tv_label_header = (TextView) findViewById(R.id.label_header);
                        TextView tv_label1 = (TextView) findViewById(R.id.tv);

                        String fontPath1 = "fonts/berthold_akzidenz_grotesk_be_medium.ttf";
                        berthold_akzidenz_grotesk_be_medium_tf = Typeface.createFromAsset(getAssets(), fontPath1);

                        String fontPathbold =  "fonts/berthold_akzidenz_grotesk_bold_be.otf" ;
                        berthold_akzidenz_grotesk_bold_be =  Typeface.createFromAsset(getAssets(), fontPathbold);

                        tv_label_header.setTypeface(univers_65_bold);
                        tv_label_header.setTextSize(14);
                        tv_label1.setTypeface(univers_55);
                        tv_label1.setTextSize(12);
                        try {
                            TextView text_power = (TextView) findViewById(R.id.connect_mode_power);
                            TextView text_control = (TextView) findViewById(R.id.connect_mode_control);
                            text_control.setTextSize(12);
                            text_power.setTextSize(12);
                            text_power.setTypeface(univers_55);
                            text_control.setTypeface(univers_55);
                        } catch(Exception e4){
                            System.out.print("Exception "+e4);
                        }
                        final ImageView pair = (ImageView) findViewById(R.id.pair);
                        pair.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                gotoSettings();
                            }
                        });
                        final ImageView close_icon = (ImageView) findViewById(R.id.close_icon);
                        close_icon.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                Intent mainIntent = new Intent(getApplicationContext(),
                                        MainActivity.class);

                                mainIntent.putExtra("Close_clicked",true);
                                try {
                                    mainIntent
                                            .putExtra("is_disconnected", !mGaiaLink.isConnected());
                                } catch (Exception e) {
                                    mainIntent.putExtra("is_disconnected", true);
                                }
                                startActivity(mainIntent);

                            }
                        });
                    }
                });

            }
        });

        // Tag-driven: a tap while the tag is "setup" only redraws the page as the "Sounds Good"
        // step and sets the tag to "done"; the next tap matches "DONE" case-insensitively and
        // connects. gridSetupClick reaches the same "done" state from a grid tap.
        setup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (setup.getTag().toString().equalsIgnoreCase("DONE")) {
                    current_page = 0;

                    // The button is disabled and a progress dialog shown so a second tap cannot
                    // start another attempt; onResume and the null-device branch below enable it
                    // again.
                    setup.setEnabled(false);
                    progressDialog = ProgressDialog.show(ConnectionActivity.this, "",
                            "Attempting to connect. Please wait...");
                    Log.v("TAG","speakerIndex = "+speakerIndex);
                    if (speakerIndex == -1)
                        speakerIndex = 0;

                    // A selected grid item replaces ConnectionFragment.deviceToConnect; with no
                    // selection, or if reading it throws, the earlier value is used.
                    try {
                        if (ConnectionFragment.mPairedDevicesGridAdapter.getSelectedItem() != null) {
                            ConnectionFragment.deviceToConnect = ConnectionFragment.mPairedDevicesGridAdapter.getSelectedItem();
                        }
                    } catch (Exception e) {

                    }
                    // With no device to connect, the dialog is dismissed and the button enabled
                    // again so the user can retry.
                    if (ConnectionFragment.deviceToConnect != null) {
                        connect(GaiaLink.Transport.BT_SPP,
                                ConnectionFragment.deviceToConnect);
                    } else {
                        Log.i(TAG,"Device selected is null");
                        progressDialog.dismiss();
                        setup.setEnabled(true);
                    }
                    // Reset after every attempt, so the next pass through this branch starts from
                    // an unset index.
                    speakerIndex = -1;
                } else {
                    String fontPath1 = "fonts/berthold_akzidenz_grotesk_be_medium.ttf";
                    berthold_akzidenz_grotesk_be_medium_tf = Typeface.createFromAsset(getAssets(), fontPath1);

                    String fontPathbold =  "fonts/berthold_akzidenz_grotesk_bold_be.otf" ;
                    berthold_akzidenz_grotesk_bold_be =  Typeface.createFromAsset(getAssets(), fontPathbold);

                    // First tap: the header, text and step images switch to the finished state,
                    // but no connection is made yet.
                    setup.setVisibility(View.VISIBLE);

                    setupnew.setVisibility(View.GONE);
                    otherDevices.setVisibility(View.GONE);
                    underline.setVisibility(View.GONE);
                    frame_devices.setVisibility(View.GONE);
                    img_logo.setBackgroundResource(R.drawable.sound_icon);
                    text_label1.setText("Sounds Good");
                    text_label2.setText("\nYou're all set!\n\n Let's play some music!\n\nSelect and play music from your favorite music app\n and use the Alvinor Active Stryde Speaker to control\n playback.");
                    text_label2.setTypeface(univers_55);
                    text_label2.setTextSize(12);
                    setup.setBackgroundResource(R.drawable.done_btn);
                    text_label2.setGravity(Gravity.CENTER);
                    otherDevices.setVisibility(View.GONE);
                    underline.setVisibility(View.GONE);
                    ImageView power = (ImageView) findViewById(R.id.power_iv);
                    power.setBackgroundResource(R.drawable.power_select);

                    ImageView control = (ImageView) findViewById(R.id.control_iv);
                    control.setBackgroundResource(R.drawable.controler_select);

                    ImageView audio = (ImageView) findViewById(R.id.audio_iv);
                    audio.setBackgroundResource(R.drawable.audio_select);

                    ImageView line2 = (ImageView) findViewById(R.id.line2_iv);
                    line2.setBackgroundResource(R.drawable.line_select);

                    setup.setTag("done");

                    // Unlike gridSetupClick, which stores the tapped position, this path sets
                    // index 0.
                    speakerIndex = 0;
                }
            }
        });

    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();

        // Add the fragment containing the views to control the different GaiaLink connection.
        if (!mConnectionFragment.isVisible()) {
            // replace, not add, so a fragment already in the container is swapped out rather than
            // stacked under the new one.
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager
                    .beginTransaction();
            fragmentTransaction.replace(R.id.fragment_container, mConnectionFragment);

            fragmentTransaction.commit();
        }

        // Make the application ask the user to enable the Bluetooth if not done.
        if(!mBtAdapter.isEnabled()) {
            final boolean requestedEnable = false;
            if(!requestedEnable) {
                // The prompt appears on every resume while the adapter is off; its answer comes
                // back with REQUEST_ENABLE_BT.
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            }
        }

        // The "other devices" link shows only while the setup button is visible and still in its
        // first, "setup" state.
        if (setup.getVisibility()==View.VISIBLE && setup.getTag().toString().equalsIgnoreCase("setup")){
           otherDevices.setVisibility(View.VISIBLE);
            underline.setVisibility(View.VISIBLE);
        }else {
            otherDevices.setVisibility(View.GONE);
            underline.setVisibility(View.GONE);
        }

    }

    private void init() {
        // Instanciate the GaiaLink for the first usage.
        if (mGaiaLink == null)
            mGaiaLink = GaiaLink.getInstance();

        if (mGaiaLink.isConnected())
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // GaiaLink instanciated, let's instanciate the Fragment containing the views which use it.
        mConnectionFragment = ConnectionFragment.newInstance(GaiaLink.getDefaultTransport());

        // BLE scans return results on Android 6.0 and later only with location permission, so
        // coarse location is requested when it is missing.
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            Log.i(TAG,"permission refused");
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
        }
        // Both sets are recreated on each init, so a new instance starts without whatever a
        // previous one gathered in the static bluetoothPairedDevices.
        bluetoothPairedDevices = new LinkedHashSet<>();
        bluetoothOtherDevices = new LinkedHashSet<>();
        bluetoothFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        discoveryFilter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        uuidFilter = new IntentFilter(BluetoothDevice.ACTION_UUID);

        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        // Below Android 5.0, filters and settings stay null and scanLeDevice uses the legacy
        // startLeScan with mLeScanCallback instead.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
            settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();
            filters = new ArrayList<ScanFilter>();

            // A scan given a list of filters reports a device that matches any one of them, here
            // either speaker service UUID.
            ScanFilter filterStryde = new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(Consts.bladeLE_UUID)).build();
            ScanFilter filterStrydeXL = new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(Consts.teton_UUID)).build();

            filters.add(filterStryde);
            filters.add(filterStrydeXL);
        }

        layout = (LinearLayout) findViewById(R.id.linearlayout);
        setup = (ImageView)findViewById(R.id.setup);
        // Starting tag of the two-state setup button; its click listener in onCreate reads it.
        setup.setTag("setup");
        setupnew = (ImageView)findViewById(R.id.setupnew);
        ImageView power = (ImageView) findViewById(R.id.power_iv);
        line1_iv = (ImageView) findViewById(R.id.line1_iv);
        line1_iv.setBackgroundResource(R.drawable.line_select);
        power.setBackgroundResource(R.drawable.power_select);
        text_label1 = (TextView) findViewById(R.id.label1);
        text_label1.setTypeface(univers_65_bold);
        text_label1.setTextSize(14);

        text_label2 = (TextView) findViewById(R.id.txtLabel2);
        text_label2.setTypeface(univers_55);
        text_label2.setTextSize(12);
        img_logo = (ImageView) findViewById(R.id.img);
        frame_devices = (FrameLayout) findViewById(R.id.fragment_container);
        // Seeds the paired set now; updateListDevices adds devices bonded later.
        for (BluetoothDevice device : mBtAdapter.getBondedDevices())
            bluetoothPairedDevices.add(device);

    }

    /**
     * Each call returns a new GaiaHandler that holds this activity only weakly.
     */
    @Override
    protected Handler getGaiaHandler() {
        return new GaiaHandler(ConnectionActivity.this);
    }

    /*
     * Implementation of the IConnectionFragmentListener interface.
     */
    @Override
    public void onBluetoothEnabled() {
        // Called through IConnectionFragmentListener. Any exception from updateListDevices is
        // swallowed, leaving the current screen as it was.
        try{
            Log.i(TAG, "Update list devices onBluetoothEnabled");
            updateListDevices();
        }catch(Exception e){

        }

    }

    /**
     * Chooses the screen to show from the bonded devices and the Alvinor speakers found by
     * scanning. Scanning is asynchronous, so the lists built here only hold speakers already
     * stored in alvinorDevices. When the adapter is off, no list or screen is chosen.
     */
    public void updateListDevices(){

        Log.i(TAG,"Update list devices");
        // The connected speaker's name goes to the fragment with each list and stays null without
        // a GAIA link.
        String name=null;
        if (mGaiaLink.isConnected())
            name=mGaiaLink.getName();
        // A saved speaker is offered for reconnection only if its address is still among the
        // bonded devices. When the adapter is on and it is not, the saved entry is cleared so the
        // offer is not made again; while the adapter is off it is kept.
        // from_main_activity is read from the intent in onResume.
        if (saved_device && !from_main_activity) {
            final String reconnectAddress = preferences.getString("device_address", "");
            Boolean bondedDeviceFound = false;

            //we will now search through the bonded devices to see if the saved speaker is paired to the phone
            if (mBtAdapter != null && mBtAdapter.isEnabled()) {
                // Bonded devices are read through mBluetoothAdapter while the check above uses
                // mBtAdapter; both come from the same BluetoothManager.
                for (BluetoothDevice device : mBluetoothAdapter.getBondedDevices()) {
                    if (device.getAddress().equals(reconnectAddress)) {
                        bondedDeviceFound = true;
                        break;
                    }
                }
                // A match shows the reconnect dialog and returns at once, so no scan starts and no
                // list is built on this pass.
                if (bondedDeviceFound) {
                    show_alert_reconnect();
                    return;
                }
                // Otherwise the saved entry is dropped; commit writes it synchronously, before the
                // branches below run.
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("saved_device", false);
                editor.putString("device_address", "");
                editor.commit();
            }
        }
        // alvinorDevices is static and nothing in this class empties it, so a scan starts here only
        // while no instance has yet seen a Alvinor speaker.
        if (alvinorDevices.size()==0)
            scanLeDevice(true);
        // Without an enabled adapter nothing below runs and the screen stays as it was.
        if (mBtAdapter != null && mBtAdapter.isEnabled()) {
            Set<AlvinorDevice> listDevices = new LinkedHashSet<>();
            Set<AlvinorDevice> listDevicesFirst = new LinkedHashSet<>();

            // max ends as the highest (strongest) RSSI among the listed speakers. With RSSIs of -45
            // and -70 it ends at -45.
            int max=Integer.MIN_VALUE;

            // Adding to a set keeps each bonded device once across repeated calls; devices
            // unpaired since an earlier call remain in it.
            for (BluetoothDevice device : mBtAdapter.getBondedDevices()) {
                bluetoothPairedDevices.add(device);
            }

            for (BluetoothDevice device : bluetoothPairedDevices) {

                // Only bonded devices that were also seen advertising a Alvinor UUID are listed.
                // Their type and RSSI come from that scan entry.
                if (AlvinorDevice.isDeviceInSet(alvinorDevices, device)) {
                    // Type and RSSI are copied from the scan entry stored for this device; the new
                    // AlvinorDevice is what the fragment receives.
                    AlvinorDevice.speakerType speaker_type=AlvinorDevice.getTypeFromDevice(alvinorDevices,device);
                    int rssi=AlvinorDevice.getRssiFromDevice(alvinorDevices,device);
                    final AlvinorDevice alvinorDevice = new AlvinorDevice(device, speaker_type, rssi);
                    Log.i(TAG,"Added to listDevices");

                    listDevices.add(alvinorDevice);
                    if(max<rssi)
                        max=rssi;
                }
            }

           // In this second pass, only speakers whose RSSI equals max go into listDevicesFirst.
           // With -45 and -70 that is just the -45 speaker; speakers tied on that value all go in.
           for (BluetoothDevice device : bluetoothPairedDevices) {

                if (AlvinorDevice.isDeviceInSet(alvinorDevices, device)) {
                    AlvinorDevice.speakerType speaker_type=AlvinorDevice.getTypeFromDevice(alvinorDevices,device);
                    int rssi=AlvinorDevice.getRssiFromDevice(alvinorDevices,device);
                    final AlvinorDevice alvinorDevice = new AlvinorDevice(device, speaker_type, rssi);

                    Log.i("rssi","rssi"+rssi+"");
                    Log.i("rssi","max"+max+"");


                        if (rssi == max) {
                            Log.i("adding", max + "");
                            Log.i(TAG,"Added to listDevicesFirst");

                            listDevicesFirst.add(alvinorDevice);
                        }
                }
            }
                // The branches below are tried in order and only the first match runs, so
                // reordering them changes which screen appears. This one covers the first screen
                // with no speaker at the top RSSI when not back from settings: it clears
                // setup_new_speaker and shows the pairing steps.
                if(IntroductionActivity.isOnFirstDeviceScreen && listDevicesFirst.size()==0 && !from_settings){
                    Log.i(TAG,"Condition 1");

                    current_page = 1;
                    mConnectionFragment.setListDevicesFirst(listDevicesFirst,name);
                    MainActivity.setup_new_speaker = false;
                    showPairingInstructions();
                }
                else if(IntroductionActivity.isOnFirstDeviceScreen && listDevicesFirst.size()==0 && from_settings){
                    Log.i(TAG,"Condition 1a with speaker bonded: "+mBtAdapter.getBondedDevices().size());
                    mConnectionFragment.setListDevicesFirst(listDevicesFirst,name);
                    showRetryInstructions();
                    scanLeDevice(true);
                }
                else if(IntroductionActivity.isOnFirstDeviceScreen && listDevices.size()==0 ){
                    // "reconnect" extra of the launching intent; a missing bundle throws and the
                    // value stays false.
                    Boolean value_from_reconnect = false;
                    try {
                        value_from_reconnect = getIntent().getExtras().getBoolean("reconnect");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    Log.v("condition:","2 setup:");
                    mConnectionFragment.setListDevicesFirst(listDevicesFirst,name);
                    if(from_settings) {
                        showRetryInstructions();

                    }
                    else {
                        // After a reconnect request or the "next setup" route the pairing steps
                        // are shown; otherwise MainActivity opens through gotoControlsScreen.
                        if(value_from_reconnect || from_first_screen_scan) {
                            current_page = 1;
                            showPairingInstructions();
                        }else {
                            gotoControlsScreen();
                        }
                    }

                }
                else if(IntroductionActivity.isOnFirstDeviceScreen && listDevicesFirst.size()>0){
                    Log.i(TAG,"Condition 3");
                    // Page 1: a later CONNECTED message only dismisses the progress dialog instead
                    // of running onConnect.
                    current_page = 1;

                    // This local is not read from the intent here, so the second branch below runs
                    // whenever setup_new_speaker is true.
                    Boolean value_from_reconnect = false;

                    if(!MainActivity.setup_new_speaker) {
                        Log.i(TAG,"Condition 3.1");
                        // Usual case: the strongest speakers are shown with the "other devices"
                        // link, and the flags from earlier routes are cleared.
                        mConnectionFragment.setListDevicesFirst(listDevicesFirst, name);
                        otherDevices.setVisibility(View.VISIBLE);
                        underline.setVisibility(View.VISIBLE);
                        layout.setVisibility(View.VISIBLE);
                        from_first_screen_scan=false;
                        from_close=false;
                    }
                    else if(!value_from_reconnect && MainActivity.setup_new_speaker){
                        Log.v("value_from_reconnect:",value_from_reconnect+"Main"+MainActivity.setup_new_speaker);
                        Log.i(TAG,"Condition 3.2");
                        MainActivity.setup_new_speaker = false;

                        showPairingInstructions();
                    }
                }
                else if (IntroductionActivity.isOnFirstDeviceScreen && listDevicesFirst.size()>0&& from_settings){
                    Log.i(TAG,"Condition: 3a");
                    current_page = 1;
                    mConnectionFragment.setListDevicesFirst(listDevicesFirst,name);
                    otherDevices.setVisibility(View.VISIBLE);
                    underline.setVisibility(View.VISIBLE);
                    layout.setVisibility(View.VISIBLE);
                    from_first_screen_scan=false;
                    from_close=false;
                }

                else if(IntroductionActivity.isOnFirstDeviceScreen && listDevices.size()>0){
                    Log.i(TAG,"Condition: 4");
                    Boolean value_from_reconnect = false;

                    try {
                        value_from_reconnect = getIntent().getExtras().getBoolean("reconnect");
                        Log.v("value_from_reconnect:",value_from_reconnect+"getting from intent!!!!!!!");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (!value_from_reconnect && !from_first_screen_scan) {
                        Log.i(TAG,"bluetoothPairedDevices size: "+bluetoothPairedDevices.size());

                        if (bluetoothPairedDevices.size()>=1) {
                            Log.v("value_from_reconnect:",value_from_reconnect+"connecting!!!!!!!");
                            setContentView(R.layout.activity_main);
                            progressDialog = ProgressDialog.show(this, "",
                                    "Attempting to connect. Please wait...");
                            // Connects to the first element of bluetoothPairedDevices in insertion
                            // order, the first bonded device recorded, whether or not it was seen
                            // in the scan.
                            connect(GaiaLink.Transport.BT_SPP, bluetoothPairedDevices.iterator().next());
                            IntroductionActivity.isOnFirstDeviceScreen = true;

                        }
                    } else {

                        // The "next setup" route without a reconnect goes to the pairing steps; a
                        // reconnect request leaves the screen unchanged.
                        if (!value_from_reconnect && from_first_screen_scan) {

                            MainActivity.setup_new_speaker = false;
                            current_page = 1;

                            showPairingInstructions();

                        }

                    }
            } else if (!IntroductionActivity.isOnFirstDeviceScreen && MainActivity.from_Main == 1) {
                Log.v("condition:", "5");

                if (bluetoothPairedDevices.size()>=1) {
                    setContentView(R.layout.activity_main);
                    progressDialog = ProgressDialog.show(this, "",
                            "Attempting to connect. Please wait...");
                    mConnectionFragment.setListDevices(listDevices, name);
                    mConnectionFragment.onDeviceItemSelected(false);
                    layout.setVisibility(View.GONE);

                }
            } else if (listDevices.size()>=1 && !IntroductionActivity.isOnFirstDeviceScreen) {
                    Log.v("condition:", "6");
                    if(!from_close) {
                        mConnectionFragment.setListDevices(listDevices, name);
                        otherDevices.setVisibility(View.GONE);
                        underline.setVisibility(View.GONE);
                        img_logo.setBackgroundResource(R.drawable.all_speakers_icons);
                        text_label1.setText("All Speakers");
                        text_label2.setText("We found the following ALVINOR speakers in your area:");

                        getResources().getDrawable(R.drawable.power_unselect);
                        ImageView power = (ImageView) findViewById(R.id.power_iv);
                        power.setBackgroundResource(R.drawable.power_select);
                        line1_iv.setBackgroundResource(R.drawable.line_select);

                        setup.setVisibility(View.GONE);
                        setupnew.setVisibility(View.VISIBLE);
                        // updateGrid receives the speaker count and the first-screen flag, which
                        // is false on this branch.
                        mConnectionFragment.updateGrid(listDevices.size(),IntroductionActivity.isOnFirstDeviceScreen);
                    }

            }
            else { Log.i(TAG,"Condition 7 hit");}


            // The no-device message depends on the bonded devices, not on whether any Alvinor
            // speaker was seen.
            if(bluetoothPairedDevices.size()==0)
                mConnectionFragment.displayMessageNoDevice(true);
            else
                mConnectionFragment.displayMessageNoDevice(false);
        }



    }
    /**
     * Opens MainActivity flagged as closed, with is_disconnected from the GAIA link or true if
     * reading it throws; this activity is not finished.
     */
    private void gotoControlsScreen() {
        Intent mainIntent = new Intent(getApplicationContext(),
                MainActivity.class);

        mainIntent.putExtra("Close_clicked", true);
        try {
            mainIntent
                    .putExtra("is_disconnected", !mGaiaLink.isConnected());
        } catch (Exception e) {
            mainIntent.putExtra("is_disconnected", true);
        }
        startActivity(mainIntent);
    }

    /**
     * Shows retry_layout, whose Retry button opens the Bluetooth settings and whose close icon
     * opens MainActivity flagged as closed.
     */
    private void showRetryInstructions() {
        setContentView(R.layout.retry_layout);
        TextView tv_label_header = (TextView) findViewById(R.id.label_header);
        TextView tv_label1 = (TextView) findViewById(R.id.tv);

        String fontPath1 = "fonts/berthold_akzidenz_grotesk_be_medium.ttf";
        berthold_akzidenz_grotesk_be_medium_tf = Typeface.createFromAsset(getAssets(), fontPath1);

        String fontPathbold =  "fonts/berthold_akzidenz_grotesk_bold_be.otf" ;
        berthold_akzidenz_grotesk_bold_be =  Typeface.createFromAsset(getAssets(), fontPathbold);

        tv_label_header.setTypeface(univers_65_bold);
        tv_label_header.setTextSize(14);
        tv_label1.setTypeface(univers_55);
        tv_label1.setTextSize(12);
        try {
            TextView text_power = (TextView) findViewById(R.id.retry_mode_power);
            TextView text_control = (TextView) findViewById(R.id.retry_mode_control);
            text_control.setTextSize(12);
            text_power.setTextSize(12);
            text_power.setTypeface(univers_55);
            text_control.setTypeface(univers_55);
        } catch (Exception e4) {
            System.out.print("Exception " + e4);
        }

        ImageView retry = (ImageView) findViewById(R.id.retry);
        // Cleared so the retry screen comes back only if the return from settings sets the flag
        // again in onActivityResult.
        from_settings = false;
        retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoSettings();
            }
        });
        final ImageView close_icon = (ImageView) findViewById(R.id.close_icon);
        close_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent mainIntent = new Intent(getApplicationContext(),
                        MainActivity.class);

                mainIntent.putExtra("Close_clicked",true);
                try {
                    mainIntent
                            .putExtra("is_disconnected", !mGaiaLink.isConnected());
                } catch (Exception e) {
                    mainIntent.putExtra("is_disconnected", true);
                }
                startActivity(mainIntent);

            }
        });
    }

    /**
     * Replaces the screen with active_pairing_mode. Next swaps in pair_layout, and Pair there
     * opens the Bluetooth settings, whose return relaunches this activity through
     * onActivityResult. Both screens have a close icon that opens MainActivity flagged as closed.
     */
    private void showPairingInstructions() {
        Log.i(TAG,"Direct user to pair with a speaker");
        setContentView(R.layout.active_pairing_mode);
        TextView tv_label_header = (TextView) findViewById(R.id.label_header);

        TextView tv_label1 = (TextView) findViewById(R.id.tvline1);
        TextView tv_label2 = (TextView) findViewById(R.id.tvline2);
        TextView tv_label3 = (TextView) findViewById(R.id.tvline3);

        String fontPath1 = "fonts/berthold_akzidenz_grotesk_be_medium.ttf";
        berthold_akzidenz_grotesk_be_medium_tf = Typeface.createFromAsset(getAssets(), fontPath1);

        String fontPathbold =  "fonts/berthold_akzidenz_grotesk_bold_be.otf" ;
        berthold_akzidenz_grotesk_bold_be =  Typeface.createFromAsset(getAssets(), fontPathbold);

        tv_label_header.setTypeface(univers_65_bold);
        tv_label_header.setTextSize(14);

        tv_label1.setTypeface(univers_55);
        tv_label1.setTypeface(univers_55);
        tv_label1.setTextSize(12);

        tv_label2.setTypeface(univers_55);
        tv_label2.setTextSize(12);

        tv_label3.setTypeface(univers_55);
        tv_label3.setTextSize(12);

        try {
            TextView text_power = (TextView) findViewById(R.id.pairing_mode_power);
            TextView text_control = (TextView) findViewById(R.id.pairing_mode_control);
            text_control.setTextSize(12);
            text_power.setTextSize(12);
            text_power.setTypeface(univers_55);
            text_control.setTypeface(univers_55);
        } catch (Exception e4) {
            System.out.print("Exception " + e4);
        }
        final ImageView close_icon = (ImageView) findViewById(R.id.close_icon);
        close_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent mainIntent = new Intent(getApplicationContext(),
                        MainActivity.class);

                mainIntent.putExtra("Close_clicked",true);
                try {
                    mainIntent
                            .putExtra("is_disconnected", !mGaiaLink.isConnected());
                } catch (Exception e) {
                    mainIntent.putExtra("is_disconnected", true);
                }
                startActivity(mainIntent);

            }
        });
        final ImageView next = (ImageView) findViewById(R.id.next);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG,"Next clicked");

                setContentView(R.layout.pair_layout);
                TextView tv_label_header = (TextView) findViewById(R.id.label_header);
                TextView tv_label1 = (TextView) findViewById(R.id.tv);

                String fontPath1 = "fonts/berthold_akzidenz_grotesk_be_medium.ttf";
                berthold_akzidenz_grotesk_be_medium_tf = Typeface.createFromAsset(getAssets(), fontPath1);

                String fontPathbold =  "fonts/berthold_akzidenz_grotesk_bold_be.otf" ;
                berthold_akzidenz_grotesk_bold_be =  Typeface.createFromAsset(getAssets(), fontPathbold);

                tv_label_header.setTypeface(univers_65_bold);
                tv_label_header.setTextSize(14);
                tv_label1.setTypeface(univers_55);
                tv_label1.setTextSize(12);
                try {
                    TextView text_power = (TextView) findViewById(R.id.connect_mode_power);
                    TextView text_control = (TextView) findViewById(R.id.connect_mode_control);
                    text_control.setTextSize(12);
                    text_power.setTextSize(12);
                    text_power.setTypeface(univers_55);
                    text_control.setTypeface(univers_55);
                } catch (Exception e4) {
                    System.out.print("Exception " + e4);
                }
                final ImageView pair = (ImageView) findViewById(R.id.pair);
                pair.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        gotoSettings();
                    }
                });
                final ImageView close_icon = (ImageView) findViewById(R.id.close_icon);
                close_icon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        Intent mainIntent = new Intent(getApplicationContext(),
                                MainActivity.class);

                        mainIntent.putExtra("Close_clicked",true);
                        try {
                            mainIntent
                                    .putExtra("is_disconnected", !mGaiaLink.isConnected());
                        } catch (Exception e) {
                            mainIntent.putExtra("is_disconnected", true);
                        }
                        startActivity(mainIntent);

                    }
                });
            }
        });
    }

    /**
     * Back does nothing on this screen: without a call to super the activity is not finished.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the LE scan only with the adapter on; scanLeDevice ignores calls otherwise anyway.
        if(mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            scanLeDevice(false);
        }
        // Cancels the classic discovery that show_alert_reconnect starts, if it is still running.
        if (mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.cancelDiscovery();
        }

        // progressDialog is null until some connection attempt has shown it; the catch covers that
        // case.
        try{
            if(progressDialog.isShowing())
                progressDialog.dismiss();
        }catch (Exception e4){

        }

        // Pairs with the registration made in onResume.
        unregisterReceiver(connectionReceiver);

    }

    @Override
    public void onResume() {
        super.onResume();

        // MainActivity can ask for the whole app to close: this task moves to the back and the
        // activity finishes, with the flag reset so the next launch is not closed too. finish only
        // schedules the close, so the rest of onResume still runs.
        if(MainActivity.close_app) {
            moveTaskToBack(true);
            MainActivity.close_app = false;

            finish();
        }
        // Re-enables the setup button that a connection attempt disabled.
        setup.setEnabled(true);

        // Retry counters start from zero on every visit.
        errorCount=0;
        a2dpTries = 0;
        Log.v("onResume", "Connectionactivity");

        try {
            // Extras are read again on each resume; onNewIntent calls setIntent, so a reused
            // instance sees the values of the newest intent.
            from_close = getIntent().getExtras().getBoolean("back_from_no_connection");
        } catch (Exception e5) {
            from_close =false;
        }

        try {
            from_first_screen_scan = getIntent().getExtras().getBoolean("next_setup");
        } catch (Exception e5) {
            from_first_screen_scan =false;
        }

        try {
            from_main_activity = getIntent().getExtras().getBoolean("from_main_activity");
        } catch (Exception e5) {
            from_main_activity =false;
        }


        Log.v("next setup",""+from_first_screen_scan);
        // Lets startMainActivity open MainActivity again after the user comes back here.
        mainActivityStarted = false;
        isdialog_showing=false;
        try {
            // The progress bar exists only in some layouts; otherwise the lookup returns null and
            // the catch skips it.
            findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        } catch (Exception e4) {
        }

        try {
            // Undone in onPause.
            registerReceiver(connectionReceiver, new IntentFilter(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED));
        } catch (Exception e5) {
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Closes the GATT client if one was set.
        if(mGatt != null) {
            mGatt.close();
            mGatt = null;

            try {
                unregisterReceiver(connectionReceiver);
            } catch (Exception e) {
            }
            Log.i(TAG, "onDestroy");
        }
    }

    // Waits for the A2DP link before opening MainActivity, checking again every a2dpDelay ms.
    public void onConnect() {
        Log.i(TAG, "onConnect");
        final AudioManager manager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // new Handler() posts to the looper of the thread that calls onConnect.
        final Handler handler = new Handler();

        if(!manager.isBluetoothA2dpOn()) {
            Log.i(TAG,"A2DP is not on");
            // The first check runs a2dpDelay ms later; each run either opens MainActivity, posts
            // itself again, or gives up after a2dpRetry checks.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(a2dpTries < a2dpRetry) {
                        Log.i(TAG, "Retry A2DP connection");
                        a2dpTries += 1;
                        // Once MainActivity opens the runnable is not posted again, which ends the
                        // loop.
                        if(manager.isBluetoothA2dpOn()) {
                            if(progressDialog != null && progressDialog.isShowing()){
                                progressDialog.dismiss();
                            }
                            startMainActivity();
                        }
                        else {
                            handler.postDelayed(this, a2dpDelay);
                        }
                    }
                    else {
                        if(progressDialog != null && progressDialog.isShowing()){
                            progressDialog.dismiss();
                        }
                        ConnectionActivity.displayWaitingProcess(false);
                        // Resets the count so a later onConnect starts a fresh round of checks.
                        a2dpTries = 0;
                        show_alert_a2dp_disconnected();
                    }
                }
            }, a2dpDelay);
        }
        else {
            Log.i(TAG, "A2DP is on");
            // A2DP is already up, so MainActivity opens without waiting.
            if(progressDialog != null && progressDialog.isShowing()){
                progressDialog.dismiss();
            }

            startMainActivity();
        }
    }

    private void connectDevice() {
        // Shows the fragment's progress bar, then asks GaiaLink to connect to mDevice over
        // mTransport; GaiaHandler handles the CONNECTED, DISCONNECTED and ERROR messages that
        // follow.
        ConnectionActivity.displayWaitingProcess(true);
        mGaiaLink.connect(mDevice, mTransport);
    }

    private void disconnectDevice() {
        // Closes the GAIA link; if connect set mWaitingForConnection, GaiaHandler reconnects when
        // DISCONNECTED arrives.
        mGaiaLink.disconnect();
    }

    /**
     * Called by GaiaHandler for each ERROR on page 0, after errorCount has been increased; only
     * two error types change state here.
     */
    private void handleError(GaiaError error) {

        switch (error.getType()) {
            case ILLEGAL_ARGUMENT:
                if (mDevice != null && mTransport == null) {
                }
                break;
            case CONNECTION_FAILED:
                Log.v("TEST","CONNECTION_FAILED");

                // With errorCount raised before this call, the first and second failures only log,
                // and the third finds 3 and resets it to 0, so the cycle repeats every three
                // failures.
                if (errorCount<=2) {
                    Log.v("TAG","toast_connection_failed----------------------");
                }else {
                    errorCount = 0;
                }
                break;
            case ALREADY_CONNECTED:
                Log.v("TEST","ALREADY_CONNECTED");

                // The first three ALREADY_CONNECTED errors take the counter to 1, 2 and 3 with a
                // disconnect each; the fourth resets it to 0 without disconnecting.
                if(nbAttemptConnection < NB_ATTEMPTS_CONNECTION_MAX) {
                    nbAttemptConnection++;
                    disconnectDevice();
                }
                else {
                    nbAttemptConnection = 0;
                }
                break;
            default:
                break;
        }

    }


    private void makeToast(int idText, int length) {
        Toast.makeText(this, idText, length).show();
    }

    /**
     * Static, so callers without an instance can show or hide the fragment's progress bar through
     * the static mConnectionFragment.
     */
    public static void displayWaitingProcess(boolean visible) {
        mConnectionFragment.displayProgressBar(visible);
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
	 public void startMainActivity() {
        Log.i(TAG, "startMainActivity");
        // Only the first call per visit opens MainActivity; mainActivityStarted is cleared in
        // onResume.
        if(!mainActivityStarted){
            otherDevices.setVisibility(View.GONE);
            underline.setVisibility(View.GONE);
        if(progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }
        mainActivityStarted = true;

        // Close_clicked false marks a real connection, while the close icons pass true.
        final Intent mainActivity = new Intent(getApplicationContext(), MainActivity.class);
        mainActivity.putExtra("Close_clicked",false);

        try {
            mainActivity.putExtra("is_disconnected", !mGaiaLink.isConnected());
        } catch (Exception e) {
            mainActivity.putExtra("is_disconnected", true);
        }
        // The transition is turned off both by the flag and by overridePendingTransition(0, 0),
        // and this activity finishes so it is not left under MainActivity.
        mainActivity.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(mainActivity);
        overridePendingTransition(0, 0);
            finish();
        }
    }

    /**
     * Legacy scan callback used below Android 5.0, where no filter applies: every advertising
     * device arrives here and is kept only if its raw record lists a speaker UUID.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi,
                             final byte[] scanRecord) {
            // Moved to the UI thread, where updateListDevices reads alvinorDevices, a plain
            // LinkedHashSet.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.i(TAG,"onLeScan device: "+device.getName());
                    // Keep the device if one of its advertised UUIDs belongs to a Alvinor speaker.
                    List<UUID> uuids = Utils.parseUuids(scanRecord);
                    for(UUID uuid: uuids) {
                        AlvinorDevice.speakerType speaker_type = AlvinorDevice.isAlvinorUUID(uuid);
                        if (speaker_type!= AlvinorDevice.speakerType.UNKNOWN) {
                            AlvinorDevice temp;
                            Log.i(TAG, "Alvinor device added1: " + device.getName());
                            // Only the first sighting of a device is stored, so its type and RSSI
                            // stay those of that first advertisement; later, stronger readings do
                            // not replace it.
                            if (!AlvinorDevice.isDeviceInSet(alvinorDevices,device)){
                                temp = new AlvinorDevice(device, speaker_type,rssi);
                                alvinorDevices.add(temp);
                            }

                        }

                    }

                }

            });
        }
    };

    @Override
    public void start() {
        // Listener entry point that runs the same update as the "other devices" link.
        Log.i(TAG,"Update list devices start");
        updateListDevices();
    }

    @Override
    public void connect(GaiaLink.Transport transport, final BluetoothDevice device) {
        // The progress bar is shown before either path, since both end with a connection attempt.
        ConnectionActivity.displayWaitingProcess(true);
        mDevice = device;
        device_to_be_connected = mDevice;
        mTransport = transport;

        // An existing link is closed first; the connection is made once it is disconnected.
        if(mGaiaLink.isConnected()) {
            mWaitingForConnection = true;

            disconnectDevice();
        }
        else {
            mWaitingForConnection = false;
            connectDevice();
        }

    }

    @Override
    public void end_connection() {
        // Listener call that closes the GAIA link; mWaitingForConnection is left as it is, so a
        // pending reconnect still runs on DISCONNECTED.
        disconnectDevice();
    }


    @Override
    public void startLEScan() {
        // Listener calls that start and stop the LE scan; both do nothing while the adapter is
        // off.
        scanLeDevice(true);
    }

    @Override
    public void stopLEScan() {
        scanLeDevice(false);
    }

    /**
     * Starts or stops the LE scan with the API that matches the platform level. With the adapter
     * off both requests are dropped, so a scan asked for then does not start later by itself.
     */
    private void scanLeDevice(final boolean enable) {
        Log.i(TAG, "Scanning in connection activity");

        if (mBtAdapter.isEnabled()) {
            if (enable) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    mBluetoothAdapter.startLeScan(mLeScanCallback);
                } else {
                    // getBluetoothLeScanner returns null while Bluetooth is off, so the scanner is
                    // fetched again when init got none.
                    if (mLEScanner == null) {
                        mLEScanner = mBluetoothAdapter.getBluetoothLeScanner();

                    }
                    mLEScanner.startScan(filters, settings, getScanCallback());
                }
            } else {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);

                } else {
                    Log.i(TAG, "Stopping scan");
                    try {
                        // Any exception from stopScan, such as when no scanner was obtained, is
                        // swallowed.
                        mLEScanner.stopScan(getScanCallback());
                    } catch (Exception e4){

                    }
                }
            }
        }
    }

    /**
     * Lazily creates the Lollipop callback and hands back that same instance on later calls, so
     * the stop request in scanLeDevice refers to the scan that was started.
     */
    public ScanCallback getScanCallback() {
        if (scanCallback == null) {
            scanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {

                    final BluetoothDevice btDevice = result.getDevice();
                    AlvinorDevice temp;
                    // Results already pass the UUID filters, but each service UUID is checked
                    // again; a record without a UUID list is ignored, and a device advertising
                    // both UUIDs is still stored once.
                    if(result.getScanRecord() != null && result.getScanRecord().getServiceUuids() != null){
                        for (ParcelUuid uuid : result.getScanRecord().getServiceUuids()) {
                            AlvinorDevice.speakerType speaker_type = AlvinorDevice.isAlvinorUUID(uuid);
                            if (speaker_type != AlvinorDevice.speakerType.UNKNOWN) {
                                Log.i(TAG, "Alvinor device added: " + btDevice.getName());
                                Log.i(TAG, "Alvinor device all in ConnectionActivity: "+ alvinorDevices);
                                // As in the legacy callback, the entry made on first sighting
                                // keeps its type and RSSI.
                                if (!AlvinorDevice.isDeviceInSet(alvinorDevices,btDevice)){
                                    temp = new AlvinorDevice(btDevice, speaker_type,result.getRssi());
                                    alvinorDevices.add(temp);
                                }

                            }
                        }

                    }

                }
            };
        }
        return scanCallback;
    }


    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // menuOut changes only here, after the slide; when the menu has closed, the back layout
        // and mask are hidden.
        menuOut = !menuOut;
        if(!menuOut){
            backLayout_operations.setVisibility(View.INVISIBLE);
            mask_ll.setVisibility(View.GONE);
        }

        // Makes the slid position permanent before the animation is cleared.
        layoutApp(menuOut);

        // A pending menu choice runs only after the slide. Rows 0, 1, 2, 3, 5 and 10 have actions;
        // any other row only moves the menu. The adapters built for rows 0, 1, 2, 3 and 5 get
        // indexes 0, 1, 3, 4 and 5.
        if(isMenuSelected){
            isMenuSelected = false;
            if(selectedPositionFromMenu==0){
                MenuListViewAdapter adapter = new MenuListViewAdapter(ConnectionActivity.this, 0);
                menuListView.setAdapter(adapter);

                if(isTutorialClicked){
                    // Bounces the help arrow 100 px down over one second and back over the next,
                    // without end, since it repeats infinitely in reverse mode.
                    TranslateAnimation mAnimation = new TranslateAnimation(0, 0, 0, 100);
                    mAnimation.setDuration(1000);
                    mAnimation.setRepeatCount(Animation.INFINITE);
                    mAnimation.setRepeatMode(Animation.REVERSE);
                    mAnimation.setInterpolator(new LinearInterpolator());
                    arrow_img.startAnimation(mAnimation);
                    help_img.setVisibility(View.VISIBLE);
                    arrow_img.setVisibility(View.VISIBLE);

                }

            }
            else if(selectedPositionFromMenu==1){
                MenuListViewAdapter adapter = new MenuListViewAdapter(ConnectionActivity.this, 1);
                menuListView.setAdapter(adapter);

                // The store locator needs fine location; without it the permission is requested
                // with code 103, and onRequestPermissionsResult opens the locator once it is
                // granted.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 103);
                } else {
                    Intent intent = new Intent(this, StoreLocatorActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }

            }
            else if(selectedPositionFromMenu==2){
                MenuListViewAdapter adapter = new MenuListViewAdapter(ConnectionActivity.this, 3);
                menuListView.setAdapter(adapter);

                Intent intent = new Intent(this, AboutUs.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("PageUrl", "About");
                startActivity(intent);
            }else if(selectedPositionFromMenu==3){
                MenuListViewAdapter adapter = new MenuListViewAdapter(ConnectionActivity.this, 4);
                menuListView.setAdapter(adapter);

                Intent intent = new Intent(this, SocialActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("PageUrl", "StoreLocator");
                startActivity(intent);
            }else if(selectedPositionFromMenu==5){
                MenuListViewAdapter adapter = new MenuListViewAdapter(ConnectionActivity.this, 5);
                menuListView.setAdapter(adapter);

                Intent intent = new Intent(this, Settings_Activity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            else if (selectedPositionFromMenu==10){
                Intent intent = new Intent(this, WebActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    public void startAnimation(){
        // Slides the front layout by 60% of its measured width. With a width of 1080 px, left is
        // 648: opening moves it 648 px right in 300 ms and records bounds (648, 0, 1728, h);
        // closing moves it 648 px back in 10 ms to (0, 0, 1080, h).
        int w = frontLayout_operations.getMeasuredWidth();
        int h = frontLayout_operations.getMeasuredHeight();

        int left = (int)(frontLayout_operations.getMeasuredWidth() * .6);
        TranslateAnimation anim;
        if(!menuOut) {
            anim = new TranslateAnimation(0, left, 0, 0);
            backLayout_operations.setVisibility(View.VISIBLE);
            mask_ll.setVisibility(View.VISIBLE);
            animParams.init(left, 0, left+w, h);
            anim.setDuration(300);

        }
        else {
            anim = new TranslateAnimation(0, -left, 0, 0);
            animParams.init(0, 0, w, h);
            anim.setDuration(10);
        }
        // onAnimationEnd receives the end of every slide; fill-after holds the moved image until
        // layoutApp lays the view out at that place.
        anim.setAnimationListener(this);
        anim.setFillAfter(true);

        frontLayout_operations.startAnimation(anim);
    }

    void layoutApp (boolean menuOut){
        // Lays the view out at the bounds from startAnimation, then clears the animation so its
        // transform is not added on top of the new position.
        frontLayout_operations.layout(animParams.left, animParams.top,animParams.right, animParams.bottom);
        frontLayout_operations.clearAnimation();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only code 103, the store locator's fine-location request, is acted on; an empty
        // grantResults, as after a cancelled request, does nothing.
        switch (requestCode) {
            case 103:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(this, StoreLocatorActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
                break;

            default:
        }
    }

    public void gotoSettings() {
        // Opens the system Bluetooth settings with request code 100, which onActivityResult treats
        // as the return from pairing.
        Intent intentOpenBluetoothSettings = new Intent();
        intentOpenBluetoothSettings.setAction(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
        startActivityForResult(intentOpenBluetoothSettings, 100);
    }

    @Override
    public void onNewIntent(Intent intent) {
        // setIntent makes getIntent, and so the extras onResume reads, follow the newest intent.
        setIntent(intent);
        super.onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Back from the Bluetooth settings: restart this activity flagged as coming from settings.
        if (requestCode == 100) {
            Log.v("onresult", "on result");
            // Posting with a 0 ms delay runs the relaunch after this callback returns. The current
            // intent is reused with from_settings true and reconnect false, and this instance
            // finishes, so the new instance's onCreate reads from_settings as true.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {

                    from_settings = true;
                    Intent starterIntent = getIntent();
                    starterIntent.putExtra("from_settings", true);
                    starterIntent.putExtra("reconnect", false);

                    startActivity(starterIntent);
                    finish();

                }
            }, 0);

        }
    }

    // Shown when A2DP is still off after all the checks made in onConnect.
    public void show_alert_a2dp_disconnected(){
        // The GAIA link is closed first, so no control link stays open while media is
        // disconnected. Settings opens the Bluetooth settings; Cancel goes to StartScan.
        mGaiaLink.disconnect();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Media Disconnected");
        builder.setMessage("Your media is disconnected from the speaker. Go to your Settings and select your speaker to connect your media.");
        builder.setPositiveButton("Settings", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();

                isdialog_showing=false;

                gotoSettings();

            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
                isdialog_showing=false;
                gotoScanScreen();

            }
        });
        builder.show();

    }

    /**
     * Asks the user to bond a speaker. Yes stores isConnected false and opens the Bluetooth
     * settings; No swaps in the power_on layout with power-up instructions. The dialog is shown
     * only when isdialog_showing is false.
     */
    public void show_alert(){

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("No Speaker Bonded");
        builder.setMessage("There is no speaker currently bonded. Please go to the Settings View to bond to a speaker.");
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
                isdialog_showing=false;
                SharedPreferences.Editor editor1 = preferences.edit();
                editor1.putBoolean("isConnected",false);

                editor1.apply();
                gotoSettings();

            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
                isdialog_showing=false;
                setContentView(R.layout.power_on);

                final TextView tv = (TextView) findViewById(R.id.textonpower);

                try {
                    TextView text_power = (TextView) findViewById(R.id.text_power);
                    TextView text_control = (TextView) findViewById(R.id.text_control);
                    text_control.setTextSize(12);
                    text_power.setTextSize(12);
                    text_power.setTypeface(univers_55);
                    text_control.setTypeface(univers_55);
                } catch(Exception e4){
                    System.out.print("Exception "+e4);
                }
                tv.setText("Ensure your power cable is connected.\n Short press the power button for one second.\nThe green LED should light up. ");
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                    }
                }, 10000);

            }
        });
        if(!isdialog_showing){
            try{
                builder.show();}
            catch (Exception e){

            }
            isdialog_showing=true;
        }

    }

    /**
     * Shown by GaiaHandler after an ERROR on page 0. Both buttons forget the saved speaker; Retry
     * sets from_settings and opens the Bluetooth settings, and Setup goes to StartScan.
     * setCancelable(false) on the shown dialog means only the buttons close it.
     */
    public void show_alert_connection_failed(){

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Connection Failed");
        builder.setMessage("We are having trouble connecting to your speaker. Please ensure that the speaker is powered on and try again.");
        builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
                isdialog_showing=false;
                from_settings = true;

                SharedPreferences.Editor editor1 = preferences.edit();
                editor1.putBoolean("saved_device",false);
                editor1.putString("device_address","");
                editor1.commit();
                gotoSettings();

            }
        });
        builder.setNegativeButton("Setup", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
                SharedPreferences.Editor editor1 = preferences.edit();
                editor1.putBoolean("saved_device",false);
                editor1.putString("device_address","");
                editor1.commit();
                isdialog_showing=false;
                from_settings = false;
                gotoScanScreen();

            }
        });
        if(!isdialog_showing){
            try{
                builder.show().setCancelable(false);}
            catch (Exception e){

            }
            isdialog_showing=true;
        }

    }

    private void gotoScanScreen() {
        // Opens StartScan with reconnect false; this activity is not finished.
        Intent i = new Intent(this,StartScan.class);

        i.putExtra("reconnect",false);
        startActivity(i);
    }

    /**
     * Opens MainActivity flagged as closed and disconnected, without asking the GAIA link for its
     * state.
     */
    public void show_alert_dc(){

        Intent mainIntent = new Intent(getApplicationContext(),
                MainActivity.class);

        mainIntent.putExtra("Close_clicked",true);
        mainIntent.putExtra("is_disconnected", true);

        startActivity(mainIntent);

    }

    /**
     * Grid counterpart of the setup button's first tap: the same "Sounds Good" page and "done"
     * tag, but speakerIndex becomes the tapped position; the next setup tap then connects.
     */
    public void gridSetupClick(int position){
        TextView tv_label_header = (TextView) findViewById(R.id.label_header);

        TextView tv_label1 = (TextView) findViewById(R.id.tv);
        String fontPath1 = "fonts/berthold_akzidenz_grotesk_be_medium.ttf";
        berthold_akzidenz_grotesk_be_medium_tf = Typeface.createFromAsset(getAssets(), fontPath1);

        String fontPathbold =  "fonts/berthold_akzidenz_grotesk_bold_be.otf" ;
        berthold_akzidenz_grotesk_bold_be =  Typeface.createFromAsset(getAssets(), fontPathbold);

            setup.setVisibility(View.VISIBLE);

            setupnew.setVisibility(View.GONE);
        otherDevices.setVisibility(View.GONE);
        underline.setVisibility(View.GONE);
            frame_devices.setVisibility(View.GONE);
            img_logo.setBackgroundResource(R.drawable.sound_icon);
        text_label1.setText("Sounds Good");

        text_label2.setText("\nYou're all set!\n\n Let's play some music!\n\nSelect and play music from your favorite music app\n and use the Alvinor Active App to control\n playback.");
        text_label2.setTypeface(univers_55);
        text_label2.setTextSize(12);
            setup.setBackgroundResource(R.drawable.done_btn);
            text_label2.setGravity(Gravity.CENTER);
        otherDevices.setVisibility(View.GONE);
        underline.setVisibility(View.GONE);
        ImageView power = (ImageView) findViewById(R.id.power_iv);
        power.setBackgroundResource(R.drawable.power_select);

        ImageView control = (ImageView) findViewById(R.id.control_iv);
        control.setBackgroundResource(R.drawable.controler_select);

        ImageView audio = (ImageView) findViewById(R.id.audio_iv);
        audio.setBackgroundResource(R.drawable.audio_select);

        ImageView line2 = (ImageView) findViewById(R.id.line2_iv);
        line2.setBackgroundResource(R.drawable.line_select);

            setup.setTag("done");

            speakerIndex = position;
    }

    // Offers to reconnect to the speaker saved in the preferences.
    private void show_alert_reconnect() {
        // OK resolves the saved address to a device, starts classic discovery, and after
        // reconnectDialogTimeout (1000 ms) connects over SPP and sets isOnFirstDeviceScreen.
        // Cancel forgets the saved speaker and opens StartScan with start_scan_process. The dialog
        // cannot be cancelled, so one of the two buttons has to be pressed.
        setContentView(R.layout.activity_main);
        new AlertDialog.Builder(this)
                .setTitle("Reconnect to Speaker")
                .setMessage("Would you like to reconnect to your speaker?")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String reconnectAddress = preferences.getString("device_address", "");
                        Log.i(TAG, "Reconnecting to speaker: " + reconnectAddress);
                        final BluetoothDevice reconnectDevice = mBluetoothAdapter.getRemoteDevice(reconnectAddress);
                        mBluetoothAdapter.startDiscovery();
                        progressDialog = ProgressDialog.show(ConnectionActivity.this, "",
                                "Reconnecting to speaker. Please wait...");
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                connect(GaiaLink.Transport.BT_SPP, reconnectDevice);
                                IntroductionActivity.isOnFirstDeviceScreen = true;
                            }
                        }, reconnectDialogTimeout);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putBoolean("saved_device", false);
                        editor.putString("device_address", "");
                        editor.commit();
                        Intent i = new Intent(ConnectionActivity.this, StartScan.class);
                        i.putExtra("start_scan_process", true);
                        startActivity(i);
                    }
                })
                .show().setCancelable(false);
    }

    /**
     * Receives GaiaLink.Message codes for this activity. It is static and holds the activity
     * through a WeakReference, so queued messages do not keep a finished activity in memory.
     */
    private static class GaiaHandler extends Handler {
        final WeakReference<ConnectionActivity> mActivity;

        public GaiaHandler(ConnectionActivity activity) {
            mActivity = new WeakReference<ConnectionActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ConnectionActivity parentActivity = mActivity.get();
            // Cleared once the activity is collected; its messages are then dropped.
            if (parentActivity == null)
                return;

            // msg.what is mapped back to its GaiaLink.Message value.
            switch(GaiaLink.Message.valueOf(msg.what)) {
                case CONNECTED:
                    Log.d(TAG, "Connected");
                    // On page 0 a connection leads to the A2DP check in onConnect; on other pages
                    // it is only acknowledged by dismissing the dialog.
                    if(parentActivity.current_page==0)
                        parentActivity.onConnect();
                    else {
                        if(parentActivity.progressDialog != null && parentActivity.progressDialog.isShowing())
                            parentActivity.progressDialog.dismiss();
                    }
                    break;
                case DISCONNECTED:
                    if(parentActivity.progressDialog != null && parentActivity.progressDialog.isShowing()){
                        parentActivity.progressDialog.dismiss();
                    }
                    Log.d(TAG, "Disconnected");
                    // Completes connect's disconnect-first path: the new connection starts only
                    // after the old link reports DISCONNECTED, and then the flag is cleared.
                    if(parentActivity.mWaitingForConnection) {
                        parentActivity.connectDevice();
                        parentActivity.mWaitingForConnection = false;
                    }
                    break;
                case ERROR:
                    if(parentActivity.progressDialog != null && parentActivity.progressDialog.isShowing()){
                        parentActivity.progressDialog.dismiss();
                    }
                    // Errors count only on page 0; there the spinner is hidden, handleError runs,
                    // and the failure dialog appears even when handleError has just started a
                    // disconnect.
                    if(parentActivity.current_page==0) {
                        errorCount++;
                        ConnectionActivity.displayWaitingProcess(false);
                        GaiaError error = (GaiaError) msg.obj;
                        parentActivity.handleError(error);
                        Log.d(TAG, "Error________________" + error.getType());
                        parentActivity.show_alert_connection_failed();
                    }

                    break;
                default:
                    break;
            }
        }
    }
}
