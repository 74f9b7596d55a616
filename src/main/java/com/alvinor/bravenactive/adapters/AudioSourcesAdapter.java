/*
 * Lists audio source names, one row per string, and marks the row whose name equals
 * MainActivity.current_audio_source. Each getView call inflates a new row, applies the univers_55
 * font, and hides the divider view on the last row. The icon is always hidden, and only the click
 * mark's visibility depends on the current source. getItem and getItemId both return the position
 * itself.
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

public class AudioSourcesAdapter extends BaseAdapter {

	String[] result;
	Context context;
	/**
	 * Static, so it is shared by all instances, and each constructor call replaces it.
	 */
	private static LayoutInflater inflater = null;

	public AudioSourcesAdapter(Context context, String[] sources) {
		result = sources;
		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return result.length;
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
		// Inflated with no parent and without reusing convertView, so each call builds a separate
		// row.
		rowView = inflater.inflate(R.layout.customlist_item, null);

		holder.tv = (TextView) rowView.findViewById(R.id.text_name);
		holder.clickMark = (ImageView) rowView.findViewById(R.id.click_mark);
		holder.img = (ImageView) rowView.findViewById(R.id.icon);
		holder.view12 = rowView.findViewById(R.id.view12);
		holder.tv.setText(result[position]);
		
		String fontPath = "fonts/berthold_akzidenz_grotesk_be_regular.ttf";
		Typeface.createFromAsset(context.getAssets(), fontPath);

		String fontPath_univers_65_bold = "fonts/univers_65_bold.otf";
		Typeface.createFromAsset(context.getAssets(), fontPath_univers_65_bold);

		String fontPath_univers_55 = "fonts/univers_55.otf";
		Typeface univers_55 = Typeface.createFromAsset(context.getAssets(), fontPath_univers_55);
		
		holder.tv.setTypeface(univers_55);
		holder.tv.setTextSize(14);

		// view12 acts as a separator below each row and is hidden on the last one. For example,
		// with three sources only position 2 hides it.
		if ((position == (result.length - 1))) {
			holder.view12.setVisibility(View.INVISIBLE);
		} else {
			holder.view12.setVisibility(View.VISIBLE);
		}

		// The icon is always hidden, and the click mark is set up hidden before the match check
		// below decides whether to show it.
		holder.img.setVisibility(View.INVISIBLE);
		holder.clickMark.setImageResource(R.drawable.volume_icon);
		holder.clickMark.setVisibility(View.INVISIBLE);

		// "No Audio Source" in any case means nothing is selected, so no row is marked. Otherwise
		// the mark appears only where the row text equals the current source exactly, with case
		// counting.
		if (!MainActivity.current_audio_source.equalsIgnoreCase("No Audio Source")) {
			if (MainActivity.current_audio_source.equals(result[position])) {
				holder.clickMark.setVisibility(View.VISIBLE);
			} else {
				holder.clickMark.setVisibility(View.INVISIBLE);
			}
		} else {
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
