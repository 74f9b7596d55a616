/*
 * Builds one grid cell per AlvinorDevice held in an array. Each cell shows the device name cut to
 * fit, a type label, a signal icon picked from RSSI, and a small or large speaker image depending
 * on IntroductionActivity.isOnFirstDeviceScreen. setListDevices and setListDevicesFirst replace
 * the array and the connected name together, then refresh the grid. onClickItem records the chosen
 * position and tells IListAdapterListener whether to start a connection. getSelectedItem falls
 * back to ConnectionActivity.speakerIndex when no valid selection is held. A tap on a cell passes
 * its position to ConnectionActivity.gridSetupClick when the context is that activity.
 */
package com.alvinor.bravenactive.adapters;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import com.alvinor.bravenactive.R;
import com.alvinor.bravenactive.activities.ConnectionActivity;
import com.alvinor.bravenactive.activities.IntroductionActivity;
import com.alvinor.bravenactive.classes.AlvinorDevice;

import java.util.Set;

/**
 * Grid of AlvinorDevice rows. It tracks a selected index and the name of the connected device.
 */
public class DevicesGridListAdapter extends BaseAdapter {
	/**
	 * Index into mListDevices, or ITEM_NULL (-1) for none. hasSelection also treats any index
	 * outside the array as no selection.
	 */
	private int mSelectedItem;
	private Context mContext;
	private final int ITEM_NULL = -1;
	private AlvinorDevice[] mListDevices;

	private IViewHolder mListener;
	/**
	 * Gates both onClickItem and the connected-dot update in getView.
	 */
	private boolean mEnabled;
	private IListAdapterListener mListAdapterListener;
	/**
	 * Compared with each device's Bluetooth name to show the connected dot. While it is null, dots
	 * are left untouched.
	 */
	private String connected_name;
	/**
	 * Holds only the RSSI of the row most recently drawn, and is overwritten on every getView.
	 */
	private int rssi_val = 0;
	private Typeface berthold_akzidenz_grotesk_be_regular_tf;

	public DevicesGridListAdapter(IListAdapterListener listener, Context context) {
		mSelectedItem = ITEM_NULL;
		mListAdapterListener = listener;
		// Starts as an empty array so getCount returns 0 until the first setListDevices call.
		mListDevices = new AlvinorDevice[0];
		mContext = context;
		mEnabled = true;
	}

	@Override
	public int getCount() {
		return mListDevices.length;
	}

	@Override
	public Object getItem(int position) {
		return mListDevices[position];
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A new cell is inflated on every call, and convertView is not reused.
		View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_item, parent, false);

		TextView name = (TextView) row.findViewById(R.id.device_name);
		TextView speaker_name = (TextView) row.findViewById(R.id.speaker_name);
		ImageView dot_img = (ImageView) row.findViewById(R.id.dot_img);
		TextView speaker_type = (TextView) row.findViewById(R.id.delete);
		ImageView rssi = (ImageView) row.findViewById(R.id.tv_device_rssi);
		ImageView arrow_iv = (ImageView) row.findViewById(R.id.arrow_iv);
		ImageView speakerimg = (ImageView) row.findViewById(R.id.image);
		View line = row.findViewById(R.id.line);
		TextView setup = (TextView) row.findViewById(R.id.setup_bt);
		TableRow tr_device_rssi = (TableRow) row.findViewById(R.id.tr_device_rssi);
		
		speaker_name.setTypeface(ConnectionActivity.univers_55);
		speaker_name.setTextSize(14);

		name.setTypeface(ConnectionActivity.univers_55);
		name.setText(AlvinorDevice.getSpeakerTypeString(mListDevices[position].getType()));
		name.setTextSize(10);

		
		String speakertext = mListDevices[position].getDevice().getName();
		// The name is trimmed before the length checks, so surrounding spaces do not count toward
		// the limit.
		speakertext = speakertext.trim();

		// Upper-case names are cut shorter than mixed-case ones
		if (speakertext.length() > 10 && isUpperCase(speakertext)) {
			// Example: "STRYDEXLBLUE" (12 upper-case letters) shows as "STRYDEXLBL..". Any space
			// or digit makes isUpperCase false, so such names use the 13-character limit.
			speaker_name.setText(speakertext.substring(0, 10) + "..");
		} else if (speakertext.length() > 13) {
			// Example: "Alvinor Stryde XL" (16 characters) shows as "Alvinor Stryde..".
			speaker_name.setText(speakertext.substring(0, 13) + "..");
		} else {
			speaker_name.setText(speakertext);
		}

		Log.v("TAG", "getSpeakerTypeString = " + AlvinorDevice.getSpeakerTypeString(mListDevices[position].getType()));
		speaker_type.setText(AlvinorDevice.getSpeakerTypeString(mListDevices[position].getType()));
		rssi_val = mListDevices[position].getRssi();
		// Bands run in 10-unit steps and include their lower bound. For example, -60 gives
		// ic_signal_4, -65 gives ic_signal_3, -70 gives ic_signal_3, and -95 gives ic_signal_0.
		// Positive values fall through to ic_signal_unknown.
		if (-60 <= rssi_val && rssi_val <= 0) {
			rssi.setImageResource(R.drawable.ic_signal_4);
		} else if (-70 <= rssi_val && rssi_val < -60) {
			rssi.setImageResource(R.drawable.ic_signal_3);
		} else if (-80 <= rssi_val && rssi_val < -70) {
			rssi.setImageResource(R.drawable.ic_signal_2);
		} else if (-90 <= rssi_val && rssi_val < -80) {
			rssi.setImageResource(R.drawable.ic_signal_1);
		} else if (rssi_val < -90) {
			rssi.setImageResource(R.drawable.ic_signal_0);
		} else {
			rssi.setImageResource(R.drawable.ic_signal_unknown);
		}

		// Inside getView the array holds at least one device, so the branch taken depends on
		// isOnFirstDeviceScreen. Only this branch shows the setup text, line, arrow and RSSI row.
		if ((mListDevices.length >= 1) && (!(IntroductionActivity.isOnFirstDeviceScreen))) {
			Log.v("size","small");
			setup.setVisibility(View.VISIBLE);
			line.setVisibility(View.VISIBLE);
			arrow_iv.setVisibility(View.VISIBLE);
			tr_device_rssi.setVisibility(View.VISIBLE);

			// The image is chosen by the type string shown in speaker_type. Other types keep the
			// layout's default image.
			if (speaker_type.getText().toString().equals("Stryde")) {
				Log.v("size","setting small stryde");
				speakerimg.setImageResource(R.drawable.alvinor_stryde_small);
			} else if (speaker_type.getText().toString().equals("StrydeXL")) {
				Log.v("size","setting small strydeXL");
				speakerimg.setImageResource(R.drawable.alvinor_stryde_xl_small);
			}
		}else {
			// On the first-device screen the large images are used, and the setup, line, arrow and
			// RSSI views keep their layout defaults.
			if (speaker_type.getText().toString().equals("Stryde")) {
				speakerimg.setImageResource(R.drawable.alvinor_stryde);
				Log.v("size","large");
				Log.v("size","large");
				Log.v("size","setting large Stryde");
			} else if (speaker_type.getText().toString().equals("StrydeXL")) {
				speakerimg.setImageResource(R.drawable.alvinor_stryde_xl);
				Log.v("size","large");
				Log.v("size","setting large StrydeXL");
			}
		}

		// The dot changes only when the adapter is enabled, this row is not the selected one, and
		// a connected name is known. Otherwise it keeps the layout's default visibility. The match
		// uses the untrimmed device name, with case counting.
		if (mEnabled && (position != mSelectedItem) && (connected_name != null)) {
			if (mListDevices[position].getDevice().getName().equals(connected_name)) {
				dot_img.setVisibility(View.VISIBLE);
			} else {
				dot_img.setVisibility(View.INVISIBLE);
			}
		}

		row.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The cast is guarded so that a grid hosted by another context ignores taps.
				if (mContext instanceof ConnectionActivity) {
					((ConnectionActivity) mContext).gridSetupClick(position);
				}

			}
		});

		return row;
	}

	public void setListDevices(Set<AlvinorDevice> listDevices, String the_name) {
		connected_name = the_name;
		// Array order follows the set's iteration order. mSelectedItem is not reset, so it keeps
		// indexing the new array.
		mListDevices = listDevices.toArray(new AlvinorDevice[listDevices.size()]);
		notifyDataSetChanged();
	}

	public void setListDevicesFirst(Set<AlvinorDevice> listDevices, String the_name) {
		connected_name = the_name;
		// Same steps as setListDevices.
		mListDevices = listDevices.toArray(new AlvinorDevice[listDevices.size()]);
		notifyDataSetChanged();
	}

	public BluetoothDevice getSelectedItem() {

		// Tries a valid mSelectedItem first. Without one, a speakerIndex of 0 gives the first
		// device, a positive one gives that index, and a negative one gives null. Example:
		// mSelectedItem -1 and speakerIndex 2 give mListDevices[2].
		return hasSelection() ? mListDevices[mSelectedItem].getDevice()
				: (ConnectionActivity.speakerIndex == 0) ? mListDevices[0].getDevice()
						: (ConnectionActivity.speakerIndex > 0) ? mListDevices[ConnectionActivity.speakerIndex].getDevice()
								: null;
	}

	public boolean hasSelection() {
		return mSelectedItem >= 0 && mSelectedItem < mListDevices.length;
	}

	public void setEnabled(boolean enabled) {
		mEnabled = enabled;
		notifyDataSetChanged();
	}

	public void onClickItem(int position, boolean disconnect) {
		Log.v("check", "position:" + position + " disconnect:" + disconnect);

		// While disabled, clicks are ignored. With disconnect true the listener is always told to
		// run a connection, even for the same position. Otherwise it is told false after the
		// selection is updated.
		if (mEnabled) {
			if (disconnect) { 
				mSelectedItem = position;

				notifyDataSetChanged();
				mListAdapterListener.onDeviceItemSelected(true);

			} else { 
				if (mSelectedItem != position) {
					mSelectedItem = position;
					notifyDataSetChanged();
				}

				notifyDataSetChanged();
				mListAdapterListener.onDeviceItemSelected(false);
			}

		}

	}

	public interface IViewHolder {
		public void onClickItem(int position, boolean disconnect);
	}

	/**
	 * Told after each enabled click whether a connection should be started.
	 */
	public interface IListAdapterListener {
		public void onDeviceItemSelected(boolean runConnection);
	}

	/**
	 * Every character must be upper-case, so spaces, digits and punctuation make it false. An
	 * empty string returns true because the loop never runs.
	 */
	public static boolean isUpperCase(String s) {
		for (int i = 0; i < s.length(); i++) {
			if (!Character.isUpperCase(s.charAt(i))) {
				return false;
			}
		}
		return true;
	}

}
