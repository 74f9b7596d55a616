/*
 * Shows a list of AlarmItem rows, each with a time label and an on/off switch. getView builds a
 * new row and hands it to setupItem, which copies the item's state into the views. Flipping a
 * switch writes the new state into the alarm at that position and calls
 * alarmInterface.updateAlarms(). An item whose time reads "Set Alarm" is forced off while it is
 * drawn, and updateAlarms() is called then as well. setAlarms swaps in a copied list that later
 * switch flips read from.
 */
package com.alvinor.bravenactive.adapters;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.alvinor.bravenactive.R;
import com.alvinor.bravenactive.activities.AlarmActivity;
import com.alvinor.bravenactive.interfaces.AlarmInterface;

import java.util.ArrayList;
import java.util.List;

public class AlarmAdapter extends ArrayAdapter<AlarmItem> {
	private String TAG = "AlarmAdapter";
	private Context context;
	private int layoutResourceId;
	/**
	 * Starts as the same list object passed to super, and is read by position both in getView and
	 * in the switch listener.
	 */
	private List<AlarmItem> alarms;
	private AlarmInterface alarmInterface;

	public AlarmAdapter(Context context, int layoutResourceId, List<AlarmItem> alarmList, AlarmInterface alarmInterface) {
		super(context, layoutResourceId, alarmList);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.alarms = alarmList;
		this.alarmInterface = alarmInterface;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call, so a recycled convertView never shows or changes
		// another position's alarm. context must be an Activity; any other Context makes this cast
		// throw ClassCastException.
		LayoutInflater inflater = ((Activity) context).getLayoutInflater();
		View row = inflater.inflate(layoutResourceId, parent, false);

		AlarmHolder holder = new AlarmHolder();
		holder.alarmItem = alarms.get(position);
		holder.alarmTime = (TextView) row.findViewById(R.id.alarm_time);
		
		// Uses the static typeface held by AlarmActivity, shared by every row.
		holder.alarmTime.setTypeface(AlarmActivity.sfui_text_reg);
		holder.alarmTime.setTextSize(13);
		
		holder.alarmSwitch = (Switch) row.findViewById(R.id.alarm_switch);
		row.setTag(holder);
		
		// Runs before the listener is attached, so its setChecked call on this new Switch does not
		// trigger onCheckedChanged.
		setupItem(holder);
		
		holder.alarmSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Log.i(TAG, "Switched flipped");
				// Looks up the alarm by position when the click happens, so it changes whatever
				// alarm is at that index in the alarms list at that moment.
				alarms.get(position).setSwitch(isChecked);
				alarmInterface.updateAlarms();
			}
			
		});

		return row;
	}

	private void setupItem(AlarmHolder holder) {
		holder.alarmTime.setText(holder.alarmItem.getTime());
		// Matches the placeholder text in any letter case. The item is switched off in both the
		// view and the model, and the change is pushed out.
		if(holder.alarmItem.getTime().equalsIgnoreCase("Set Alarm")) {
			holder.alarmSwitch.setChecked(false);
			holder.alarmItem.setSwitch(false);
			alarmInterface.updateAlarms();
		} else {
			holder.alarmSwitch.setChecked(holder.alarmItem.getSwitch());
		}
	}

	public class AlarmHolder {
		TextView alarmTime;
		Switch alarmSwitch;
		AlarmItem alarmItem;
	}
	
	public void setAlarms(List<AlarmItem> alarmList) {
		// Makes a new list holding the same AlarmItem objects, so later adds or removes on the
		// caller's list do not reach alarms.
		alarms = new ArrayList<>(alarmList.size());
		for(AlarmItem alarm : alarmList) {
			alarms.add(alarm);
		}
	}
}
