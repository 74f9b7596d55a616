package com.alvinor.bravenactive.adapters;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import com.alvinor.bravenactive.LinkedSpeaker;
import com.alvinor.bravenactive.R;
import com.alvinor.bravenactive.classes.AlvinorDevice;
import com.alvinor.bravenactive.utils.Consts;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The speaker grid's rules: name shortening (shared with MainActivity's title) and RSSI icons. */
@RunWith(RobolectricTestRunner.class)
public class DevicesGridListAdapterTest {

    /** Upper-case names over 10 are cut to 10, others over 13 to 13, on both screens. */
    @Test
    public void speakerNamesAreShortenedOnBothScreens() throws Exception {
        // KITCHENSPKR has 11 capitals, so 10 remain plus two dots; Living Room Speaker has 19
        // characters, so 13 remain; the padded name loses its outer spaces and is not cut.
        String[][] cases = {{"KITCHENSPKR", "KITCHENSPK.."},
                {"Living Room Speaker", "Living Room S.."}, {" BRAVEN STRYDE ", "BRAVEN STRYDE"}};
        LinkedSpeaker link = new LinkedSpeaker(cases[0][0], Consts.bladeLE_UUID);
        link.openMain();
        for (String[] c : cases) {
            shadowOf(link.speaker.device()).setName(c[0]);
            // The title is checked after a pause and resume, so each rename reaches it before the
            // check.
            link.main.pause().resume();
            link.settle();
            TextView title = (TextView) link.main.get().findViewById(R.id.toolbar_title);
            assertEquals(c[1], title.getText().toString());
            TextView grid = (TextView) row(link.speaker.device(), -50).findViewById(R.id.speaker_name);
            assertEquals(c[1], grid.getText().toString());
        }
    }

    /** RSSI bands of 10 dBm from -60 down; a positive value shows the unknown icon. */
    @Test
    public void rssiPicksTheSignalIcon() {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("Stryde");
        // Each band includes its top value: -60 still gives four bars and -61 gives three, down to
        // -91, which gives none; 0 gives four bars, while 5 gives the unknown icon.
        int[] rssi = {0, -60, -61, -70, -71, -80, -81, -90, -91, 5};
        int[] icon = {R.drawable.ic_signal_4, R.drawable.ic_signal_4, R.drawable.ic_signal_3,
                R.drawable.ic_signal_3, R.drawable.ic_signal_2, R.drawable.ic_signal_2,
                R.drawable.ic_signal_1, R.drawable.ic_signal_1, R.drawable.ic_signal_0,
                R.drawable.ic_signal_unknown};
        for (int i = 0; i < rssi.length; i++) {
            ImageView view = (ImageView) row(device, rssi[i]).findViewById(R.id.tv_device_rssi);
            assertEquals("rssi " + rssi[i], icon[i], shadowOf(view.getDrawable()).getCreatedFromResId());
        }
    }

    private static View row(BluetoothDevice device, int rssi) {
        // A fresh adapter on every call holds only this device, so position 0 is its row.
        DevicesGridListAdapter adapter = new DevicesGridListAdapter(null, RuntimeEnvironment.getApplication());
        adapter.setListDevices(Collections.singleton(
                new AlvinorDevice(device, AlvinorDevice.speakerType.Stryde, rssi)), null);
        return adapter.getView(0, null, new FrameLayout(RuntimeEnvironment.getApplication()));
    }
}
