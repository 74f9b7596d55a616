/*
 * Gives every speaker screen the Bluetooth adapter and routes the shared static GaiaLink's
 * incoming messages to the screen that was created or resumed last. It does this by passing that
 * screen's getGaiaHandler() to setReceiveHandler. The link holds a single receive handler, so the
 * most recent onCreate or onResume wins. With no link yet, nothing is registered.
 */
package com.alvinor.bravenactive.activities;

import android.bluetooth.BluetoothAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

import com.alvinor.gaia.library.GaiaLink;

/**
 * Base of the screens that talk to the speaker. The GAIA link is shared by all of them; the screen
 * in front gets its messages through the handler it gives in getGaiaHandler().
 */
public abstract class ModelActivity extends AppCompatActivity {

    /** The shared GAIA link, created by ConnectionActivity on first use. */
    public static GaiaLink mGaiaLink;

    /** The phone's Bluetooth adapter, set before the subclass's onCreate code runs. */
    protected BluetoothAdapter mBtAdapter;

    /** The handler that receives the GAIA link's messages while this screen is in front. */
    protected abstract Handler getGaiaHandler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        // Replies to commands sent from the subclass's onCreate already come to this screen.
        giveHandlerToLink();
    }

    @Override
    protected void onResume() {
        super.onResume();
        giveHandlerToLink();
    }

    private void giveHandlerToLink() {
        // The link is null until ConnectionActivity creates it, so a screen opened earlier
        // registers nothing and its next onResume is the next chance.
        if (mGaiaLink != null) {
            mGaiaLink.setReceiveHandler(getGaiaHandler());
        }
    }
}
