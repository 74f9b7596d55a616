/*
 * Shows a fixed menu of four entries, each pairing a label from menuItems with an icon from images
 * at the same position. getView inflates a new row on every call, loads the SF UI typeface from
 * assets, and sets the icon as the row's background. Items have no data objects, so getItem
 * returns null and getItemId returns 0.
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

public class MenuListViewAdapter extends BaseAdapter {

	Context mContext;
	int index = 100;

	String[] menuItems = { "Control", "Store Locator", "About Us", "Social" };

	/**
	 * Matched by index with menuItems. getCount uses menuItems.length, so positions run 0 to 3 and
	 * the fifth icon is never reached.
	 */
	int[] images = { R.drawable.control_icon, R.drawable.store_locator_icon, R.drawable.about_icon,
			R.drawable.social_icon, R.drawable.settings_icon };

	public MenuListViewAdapter(Context applicationContext) {
		mContext = applicationContext;
	}

	public MenuListViewAdapter(Context applicationContext, int index) {
		mContext = applicationContext;
		this.index = index;
	}

	@Override
	public int getCount() {
		return menuItems.length;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	Typeface sfui_text_reg;

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v;

		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		v = inflater.inflate(R.layout.custommenuitems, null);
		TextView name = (TextView) v.findViewById(R.id.categoryText);

		name.setText(menuItems[position]);

		String font_sfui_reg = "fonts/sf_ui_text_regular.otf";
		// Reloaded from assets and stored in this field on each getView, replacing the previous
		// typeface.
		sfui_text_reg = Typeface.createFromAsset(mContext.getAssets(), font_sfui_reg);

		name.setTextSize(17);
		name.setTypeface(sfui_text_reg);

		ImageView icon = (ImageView) v.findViewById(R.id.categoryIcon);
		// Set as the background rather than the image source, so it fills the view's bounds.
		icon.setBackgroundResource(images[position]);

		return v;
	}

}
