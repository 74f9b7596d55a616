/*
 * Lists AlvinorDevice entries by Bluetooth name, with an icon chosen by speaker type and a tick on
 * the device linked through MainActivity.mGaiaLink. Each getView call inflates a new row. Which
 * tick image is shown comes from matching Bluetooth addresses, while whether it is visible comes
 * from a case-insensitive name match. So the tick appears only when both match.
 */
package com.alvinor.bravenactive.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvinor.bravenactive.R;
import com.alvinor.bravenactive.activities.MainActivity;
import com.alvinor.bravenactive.classes.AlvinorDevice;

import java.util.ArrayList;

public class SpeakersListAdapter extends BaseAdapter {
	Context context;
	/**
	 * Held by reference, so changes to the caller's list show up after the adapter is refreshed.
	 */
	ArrayList<AlvinorDevice> devices;
	/**
	 * Static, so it is shared by all instances, and each constructor call replaces it.
	 */
	private static LayoutInflater inflater = null;

	public SpeakersListAdapter(Context context, ArrayList<AlvinorDevice> speakers) {
		devices = speakers;
		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return devices.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Holder holder = new Holder();
		View rowView;
		rowView = inflater.inflate(R.layout.customlist_item, null);

		holder.tv = (TextView) rowView.findViewById(R.id.text_name);
		holder.clickMark = (ImageView) rowView.findViewById(R.id.click_mark);
		holder.img = (ImageView) rowView.findViewById(R.id.icon);
		holder.view12 = rowView.findViewById(R.id.view12);
		// Shows the raw Bluetooth name, not trimmed or shortened.
		holder.tv.setText(devices.get(position).getDevice().getName());

		// Font path
		String fontPath = "fonts/berthold_akzidenz_grotesk_be_regular.ttf";
		Typeface.createFromAsset(context.getAssets(), fontPath);

		String fontPath_univers_65_bold = "fonts/univers_65_bold.otf";
		Typeface.createFromAsset(context.getAssets(), fontPath_univers_65_bold);

		String fontPath_univers_55 = "fonts/univers_55.otf";
		Typeface univers_55 = Typeface.createFromAsset(context.getAssets(), fontPath_univers_55);

		holder.tv.setTypeface(univers_55);
		holder.tv.setTextSize(14);

		// The divider is hidden on every row in this list.
		holder.view12.setVisibility(View.INVISIBLE);

		// Only Alvinor2200m and Alvinor2300 set an icon; other types keep the layout default.
		if (devices.get(position).getType() == AlvinorDevice.speakerType.Alvinor2200m) {
			holder.img.setImageResource(R.drawable.speaker_small_2200);
		} else if (devices.get(position).getType() == AlvinorDevice.speakerType.Alvinor2300) {
			holder.img.setImageResource(R.drawable.speaker_small_2300);
		}

		// A matching address sets the blue tick. Otherwise resource 0 clears the image.
		if (devices.get(position).getDevice().getAddress().equals(MainActivity.mGaiaLink.getBluetoothAddress())) {
			holder.clickMark.setImageResource(R.drawable.tick_mark_blue);
		} else {
			holder.clickMark.setImageResource(0);
		}

		try {
			// Example: if the address matches but the names differ, the tick image is set but
			// stays invisible. If the names match but the address differs, the mark is visible but
			// has no image.
			if (MainActivity.mGaiaLink.getName().equalsIgnoreCase(devices.get(position).getDevice().getName())) {
				holder.clickMark.setVisibility(View.VISIBLE);
			} else {
				holder.clickMark.setVisibility(View.INVISIBLE);
			}
		} catch (Exception e) {
			// Any exception from the name comparison, such as a null name from mGaiaLink, hides
			// the mark instead of failing the row.
			holder.clickMark.setVisibility(View.INVISIBLE);
		}

		return rowView;
	}

	public class Holder {
		TextView tv;
		ImageView img, clickMark;
		View view12;
	}
}
