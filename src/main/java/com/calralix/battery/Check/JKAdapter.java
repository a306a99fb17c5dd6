/*
 * Shows the check results, each as a row with an icon and text. The adapter keeps the caller's
 * list itself, and add() changes it and tells the RecyclerView about the inserted row.
 */
package com.calralix.battery.Check;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calralix.gnetbattery.R;

import java.util.ArrayList;

/**
 * Rows of the battery check: an icon and a line of text each, newest first.
 */
public class JKAdapter extends RecyclerView.Adapter<JKAdapter.ViewHolder> {
	/**
	 * The caller's list, stored without copying, so rows added through add() appear in it too.
	 */
	private final ArrayList<CheckItem> mDataSet;

	public class ViewHolder extends RecyclerView.ViewHolder {
		public ImageView imageView;
		public TextView textView;

		public ViewHolder(View itemView) {
			super(itemView);
			imageView = (ImageView) itemView.findViewById(R.id.recycleView_item_imageView);
			textView = (TextView) itemView.findViewById(R.id.recycleView_item_textview);
		}
	}

	public JKAdapter(ArrayList<CheckItem> mDataSet) {
		this.mDataSet = mDataSet;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem, parent, false);
		return new ViewHolder(view);
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		holder.textView.setText(mDataSet.get(position).text);
		holder.imageView.setImageResource(mDataSet.get(position).img);
	}

	@Override
	public int getItemCount() {
		return mDataSet.size();
	}

	/**
	 * Callers pass 0 to put the newest row on top; a position outside 0..size throws. CheckItem
	 * takes the image before the text.
	 */
	public void add(int position, String text, int img) {
		mDataSet.add(position, new CheckItem(img, text));
		notifyItemInserted(position);
	}
}
