/*
 * Lists the names from R.array.app_file_browser as single-choice rows, so position i matches item
 * i of that array.
 */
package com.calralix.battery;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calralix.gnetbattery.R;

/**
 * File-browser apps to offer when none is installed. Row i matches item i of
 * R.array.app_file_browser_action, the store link opened for it.
 */
public class FileBrowserAppsAdapter extends BaseAdapter {
	private final LayoutInflater mInflater;
	private final String[] mNames;

	public FileBrowserAppsAdapter(final Context context) {
		mInflater = LayoutInflater.from(context);
		mNames = context.getResources().getStringArray(R.array.app_file_browser);
	}

	@Override
	public int getCount() {
		return mNames.length;
	}

	@Override
	public Object getItem(int position) {
		return mNames[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// Recycled rows are reused and only get a new text.
		if (view == null)
			view = mInflater.inflate(android.R.layout.simple_list_item_single_choice, parent, false);
		((TextView) view).setText(mNames[position]);
		return view;
	}
}
