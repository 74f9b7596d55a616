/*
 * Lists speakers in a grid for its host and reports user actions back through
 * IConnectionFragmentListener, which the host must implement or the cast in onAttach fails.
 * newInstance puts the transport in the arguments that onCreate reads back. The host fills the
 * grid through setListDevices calls that reach the adapter onCreateView builds. Scanning runs from
 * onResume to onPause, and grid taps end in onDeviceItemSelected.
 */
package com.alvinor.bravenactive.fragments;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.alvinor.bravenactive.R;
import com.alvinor.bravenactive.adapters.DevicesGridListAdapter;
import com.alvinor.bravenactive.classes.AlvinorDevice;
import com.alvinor.gaia.library.GaiaLink;

import java.util.Set;

/**
 * Shows the speakers ConnectionActivity lists (a grid), the "no speaker paired" message and a
 * progress bar, and tells its activity when to build the list, scan and connect.
 */
public class ConnectionFragment extends Fragment implements DevicesGridListAdapter.IListAdapterListener {
    private static final String ARG_TRANSPORT = "transport";

    /**
     * Static and replaced by each onCreateView, so it always points at the adapter of the latest
     * view, and code outside the fragment, tests included, reads it directly.
     */
    public static DevicesGridListAdapter mPairedDevicesGridAdapter;
    /**
     * Set on every selection, even when no connection is started, and static, so it outlives the
     * fragment.
     */
    public static BluetoothDevice deviceToConnect;

    private IConnectionFragmentListener mListener;
    private GaiaLink.Transport mTransport;
    private GridView mGrid;
    private View mNoDeviceMessage;
    private View mProgressBar;

    // Bluetooth turning on while the fragment is shown lets the activity build the list again.
    private final BroadcastReceiver mBluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing EXTRA_STATE yields ERROR, which never equals STATE_ON, so only the change
            // to fully on calls the host; turning on, turning off and off are ignored.
            if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR) == BluetoothAdapter.STATE_ON)
                mListener.onBluetoothEnabled();
        }
    };

    public static ConnectionFragment newInstance(GaiaLink.Transport transport) {
        ConnectionFragment fragment = new ConnectionFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_TRANSPORT, transport);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mListener = (IConnectionFragmentListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTransport = (GaiaLink.Transport) getArguments().getSerializable(ARG_TRANSPORT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_connection, container, false);
        mGrid = (GridView) view.findViewById(R.id.grid_devices);
        mNoDeviceMessage = view.findViewById(R.id.no_device_message);
        mProgressBar = view.findViewById(R.id.progressBar);
        // The adapter gets this fragment as its listener, which is how grid taps reach
        // onDeviceItemSelected.
        mPairedDevicesGridAdapter = new DevicesGridListAdapter(this, getActivity());
        mGrid.setAdapter(mPairedDevicesGridAdapter);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().registerReceiver(mBluetoothReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        // With Bluetooth off nothing starts here; once the user turns it on, the path runs through
        // the receiver's onBluetoothEnabled call.
        if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            mListener.startLEScan();
            mListener.start();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume; unregistering a receiver that is not registered
        // throws, so the two must stay in these matching callbacks.
        getActivity().unregisterReceiver(mBluetoothReceiver);
        mListener.stopLEScan();
    }

    public void setListDevices(Set<AlvinorDevice> devices, String connectedName) {
        mPairedDevicesGridAdapter.setListDevices(devices, connectedName);
    }

    public void setListDevicesFirst(Set<AlvinorDevice> devices, String connectedName) {
        mPairedDevicesGridAdapter.setListDevicesFirst(devices, connectedName);
    }

    @Override
    public void onDeviceItemSelected(boolean runConnection) {
        // The selection is stored whatever runConnection says, so deviceToConnect reflects the
        // latest tap even when no connection starts.
        deviceToConnect = mPairedDevicesGridAdapter.getSelectedItem();
        if (runConnection)
            mListener.connect(mTransport, deviceToConnect);
    }

    // One column on the first screen, up to two in the all-speakers grid.
    public void updateGrid(int count, boolean firstScreen) {
        // Example: five speakers in the all-speakers grid give two columns, and one speaker gives
        // one.
        mGrid.setNumColumns(firstScreen ? 1 : Math.min(count, 2));
    }

    public void displayMessageNoDevice(boolean visible) {
        mNoDeviceMessage.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void displayProgressBar(boolean visible) {
        mProgressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public interface IConnectionFragmentListener {
        void onBluetoothEnabled();
        void start();
        void connect(GaiaLink.Transport transport, BluetoothDevice device);
        void end_connection();
        void startLEScan();
        void stopLEScan();
    }
}
