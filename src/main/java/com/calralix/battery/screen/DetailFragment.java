/*
 * Shows a detail screen for a four-cell battery pack: capacity, per-cell and total voltage, gauge
 * fill levels, status colours and notice texts. onCreate takes the shared info container from the
 * hosting ContainerActivity. onCreateView inflates the layout, attaches looping slide animations
 * to five images, and has initUI cache the views and record the full heights of the gauge
 * overlays. A main-thread Handler message then acts as a refresh tick: it re-reads the container,
 * recolours, shows or hides charging visuals, resizes the overlays, rewrites the texts and
 * schedules the next tick one second later. onResume starts this loop and onPause stops it.
 */
package com.calralix.battery.screen;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calralix.gnetbattery.R;

public class DetailFragment extends Fragment {
	/**
	 * Shared battery state owned by the activity; the handler fetches it again on each tick so
	 * every refresh reads the latest values.
	 */
	ContainerActivity.BATTERY_INFO_CONTAINER mInfo;
	private static final String ARG_PARAM1 = "param1";
	private static final String ARG_PARAM2 = "param2";

	private String mParam1;
	private String mParam2;

	private RelativeLayout mLayout_upper;
	private RelativeLayout mLayout_middle;
	private TextView mTvCapacity;
	private TextView mTvCapacity_percent;
	private ImageView mIvCharging_1;
	private ImageView mIvCharging_2;
	private ImageView mIvCharging_3;
	private ImageView mIvCharging_4;
	private RelativeLayout mRvCellAnim_1;
	private RelativeLayout mRvCellAnim_2;
	private RelativeLayout mRvCellAnim_3;
	private RelativeLayout mRvCellAnim_4;
	private ImageView mIvCellIcon_1;
	private ImageView mIvCellIcon_2;
	private ImageView mIvCellIcon_3;
	private ImageView mIvCellIcon_4;
	private ImageView mIvCellDraw_1;
	private ImageView mIvCellDraw_2;
	private ImageView mIvCellDraw_3;
	private ImageView mIvCellDraw_4;
	private ImageView mIvBatteryMainDraw;
	private RelativeLayout mRvBatteryMainAnim;
	private ImageView mIvBatteryTop;
	private TextView mTvCharging_1;
	private TextView mTvCharging_2;
	private TextView mTvCharging_3;
	private TextView mTvCharging_4;
	private TextView mTvTotalVoltage;

	private TextView mTvNotice_detail_top;
	private TextView mTvNotice_detail_middle;
	private TextView mTvNotice_detail_bottom;
	/**
	 * Declared layout heights of the first cell overlay and the top battery overlay, captured once
	 * in initUI. They are the 100% reference for all later resizing; the cell value is reused for
	 * all four cells.
	 */
	private int maxHeight;
	private int bt_maxHeight;

	/**
	 * Blink animation loaded in initUI and shared by whichever cell background is flagged bad.
	 */
	Animation animation;

	/**
	 * Packs both strings into the argument Bundle under ARG_PARAM1 and ARG_PARAM2 so the framework
	 * can restore them when it recreates the fragment.
	 */
	public static DetailFragment newInstance(String param1, String param2) {
		DetailFragment fragment = new DetailFragment();
		Bundle args = new Bundle();
		args.putString(ARG_PARAM1, param1);
		args.putString(ARG_PARAM2, param2);
		fragment.setArguments(args);
		return fragment;
	}

	public DetailFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast means this fragment must be hosted by ContainerActivity; any other host throws
		// ClassCastException here.
		mInfo = ((ContainerActivity) getActivity()).getmInfoContainer();
	}

	/**
	 * Makes the image visible and attaches a vertical slide that moves from one view height below
	 * its position to one height above it over 1.7 s, looping indefinitely at constant speed.
	 * setAnimation only attaches the animation, so it plays once the view is drawn.
	 */
	public void setBatteryAnimation(RelativeLayout rootView, int resId) {
		ImageView imgv = (ImageView) rootView.findViewById(resId);
		imgv.setVisibility(View.VISIBLE);
		Animation arrayAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1f,
				Animation.RELATIVE_TO_SELF, -1f);
		arrayAnimation.setDuration(1700);
		arrayAnimation.setRepeatCount(Animation.INFINITE);
		arrayAnimation.setRepeatMode(Animation.INFINITE);
		arrayAnimation.setInterpolator(new LinearInterpolator());
		imgv.setAnimation(arrayAnimation);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saveInstanceState) {
		RelativeLayout rootView = (RelativeLayout) inflater.inflate(R.layout.activity_detail,
				container, false);

		// The looping slides are attached here, but initUI then sets the main and per-cell
		// animation layouts invisible, so they only appear once the handler sees charging with no
		// bad cell.
		setBatteryAnimation(rootView, R.id.img_full_animation);
		setBatteryAnimation(rootView, R.id.Cell_1_anim);
		setBatteryAnimation(rootView, R.id.Cell_2_anim);
		setBatteryAnimation(rootView, R.id.Cell_3_anim);
		setBatteryAnimation(rootView, R.id.Cell_4_anim);

		initUI(rootView);
		return rootView;
	}

	private void initUI(RelativeLayout rootView) {
		mLayout_upper = (RelativeLayout) rootView.findViewById(R.id.upper_layout);
		mLayout_middle = (RelativeLayout) rootView.findViewById(R.id.middle_layout);

		mTvCapacity = (TextView) rootView.findViewById(R.id.text_capacity);
		mTvCapacity_percent = (TextView) rootView.findViewById(R.id.capcity_percent);

		mIvCharging_1 = (ImageView) rootView.findViewById(R.id.Cell_1_charging);
		mIvCharging_2 = (ImageView) rootView.findViewById(R.id.Cell_2_charging);
		mIvCharging_3 = (ImageView) rootView.findViewById(R.id.Cell_3_charging);
		mIvCharging_4 = (ImageView) rootView.findViewById(R.id.Cell_4_charging);

		mRvCellAnim_1 = (RelativeLayout) rootView.findViewById(R.id.layout_cell1_anim);
		mRvCellAnim_2 = (RelativeLayout) rootView.findViewById(R.id.layout_cell2_anim);
		mRvCellAnim_3 = (RelativeLayout) rootView.findViewById(R.id.layout_cell3_anim);
		mRvCellAnim_4 = (RelativeLayout) rootView.findViewById(R.id.layout_cell4_anim);

		mIvCellIcon_1 = (ImageView) rootView.findViewById(R.id.Cell_1_charging_icon);
		mIvCellIcon_2 = (ImageView) rootView.findViewById(R.id.Cell_2_charging_icon);
		mIvCellIcon_3 = (ImageView) rootView.findViewById(R.id.Cell_3_charging_icon);
		mIvCellIcon_4 = (ImageView) rootView.findViewById(R.id.Cell_4_charging_icon);

		animation = AnimationUtils.loadAnimation(getContext(), R.anim.blink_animation);
		mIvCellDraw_1 = (ImageView) rootView.findViewById(R.id.Cell_1_bacground);
		mIvCellDraw_2 = (ImageView) rootView.findViewById(R.id.Cell_2_bacground);
		mIvCellDraw_3 = (ImageView) rootView.findViewById(R.id.Cell_3_bacground);
		mIvCellDraw_4 = (ImageView) rootView.findViewById(R.id.Cell_4_bacground);

		mIvBatteryMainDraw = (ImageView) rootView.findViewById(R.id.img_battery_draw);

		mRvBatteryMainAnim = (RelativeLayout) rootView.findViewById(R.id.layout_main_anim);

		mIvBatteryTop = (ImageView) rootView.findViewById(R.id.image_battery_top);

		mTvCharging_1 = (TextView) rootView.findViewById(R.id.Cell_1_voltage);
		mTvCharging_2 = (TextView) rootView.findViewById(R.id.Cell_2_voltage);
		mTvCharging_3 = (TextView) rootView.findViewById(R.id.Cell_3_voltage);
		mTvCharging_4 = (TextView) rootView.findViewById(R.id.Cell_4_voltage);

		mTvTotalVoltage = (TextView) rootView.findViewById(R.id.text_total_voltage);

		mTvNotice_detail_top = (TextView) rootView.findViewById(R.id.text_notice_top);
		mTvNotice_detail_middle = (TextView) rootView.findViewById(R.id.text_notice_middle);
		mTvNotice_detail_bottom = (TextView) rootView.findViewById(R.id.text_notice_bottom);

		mRvBatteryMainAnim.setVisibility(View.INVISIBLE);
		mRvCellAnim_1.setVisibility(View.INVISIBLE);
		mRvCellAnim_2.setVisibility(View.INVISIBLE);
		mRvCellAnim_3.setVisibility(View.INVISIBLE);
		mRvCellAnim_4.setVisibility(View.INVISIBLE);

		// These read the heights declared in the layout params, not measured sizes, so the values
		// exist before the first layout pass and before the handler starts shrinking the overlays.
		mIvCharging_1.requestLayout();
		mIvBatteryTop.requestLayout();
		maxHeight = mIvCharging_1.getLayoutParams().height;
		bt_maxHeight = mIvBatteryTop.getLayoutParams().height;
	}

	/**
	 * Panels use Status1 at 30% or more and Status3 below; cell fills are green at 30% or more,
	 * and below 30% they are green only while charging, otherwise red. For example, 20% and not
	 * charging gives Status3 panels and red cells.
	 */
	private void updateBatteryColor(int capacity, boolean ischarging) {
		int color;
		int battery_color;
		if (capacity >= 30) {
			color = R.color.Battery_Status1;
			battery_color = R.color.detail_green;
		} else {
			color = R.color.Battery_Status3;
			if (ischarging) {
				battery_color = R.color.detail_green;
			} else {
				battery_color = R.color.detail_red;
			}
		}

		// A flagged bad cell overrides the panel colour with Status2, whatever the capacity.
		if (mInfo.getBad_cell() != -1) {
			color = R.color.Battery_Status2;
		}

		mLayout_upper.setBackgroundResource(color);
		mLayout_middle.setBackgroundResource(color);

		mIvCellDraw_1.setBackgroundResource(battery_color);
		mIvCellDraw_2.setBackgroundResource(battery_color);
		mIvCellDraw_3.setBackgroundResource(battery_color);
		mIvCellDraw_4.setBackgroundResource(battery_color);

		// With no bad cell, every blink is cleared, the main fill takes the normal cell colour and
		// the capacity texts use the title colour.
		if (mInfo.getBad_cell() == -1) {
			mIvCellDraw_1.clearAnimation();
			mIvCellDraw_2.clearAnimation();
			mIvCellDraw_3.clearAnimation();
			mIvCellDraw_4.clearAnimation();

			mIvBatteryMainDraw.setBackgroundResource(battery_color);
			mTvCapacity.setTextColor(ContextCompat.getColor(getContext(), R.color.setting_title_text));
			mTvCapacity_percent.setTextColor(ContextCompat.getColor(getContext(), R.color.setting_title_text));
		} else {
			// Bad cell indices 0 to 3 map to cells 1 to 4. The flagged cell turns Status2 and
			// blinks, and the other three stop blinking. Any other value matches no case, so the
			// cells keep their normal colour while the main fill still turns Status2.
			switch (mInfo.getBad_cell()) {
				case 0:
					mIvCellDraw_1.setBackgroundResource(R.color.Battery_Status2);
					mIvCellDraw_2.clearAnimation();
					mIvCellDraw_3.clearAnimation();
					mIvCellDraw_4.clearAnimation();

					// All cells share one blink Animation. The getAnimation check stops the
					// one-second refresh from restarting the blink on every tick.
					if(mIvCellDraw_1.getAnimation() == null)
						mIvCellDraw_1.startAnimation(animation);

					break;
				case 1:
					mIvCellDraw_2.setBackgroundResource(R.color.Battery_Status2);
					mIvCellDraw_1.clearAnimation();
					mIvCellDraw_3.clearAnimation();
					mIvCellDraw_4.clearAnimation();

					if(mIvCellDraw_2.getAnimation() == null)
						mIvCellDraw_2.startAnimation(animation);
					break;
				case 2:
					mIvCellDraw_3.setBackgroundResource(R.color.Battery_Status2);
					mIvCellDraw_1.clearAnimation();
					mIvCellDraw_2.clearAnimation();
					mIvCellDraw_4.clearAnimation();

					if(mIvCellDraw_3.getAnimation() == null)
						mIvCellDraw_3.startAnimation(animation);
					break;
				case 3:
					mIvCellDraw_4.setBackgroundResource(R.color.Battery_Status2);
					mIvCellDraw_1.clearAnimation();
					mIvCellDraw_2.clearAnimation();
					mIvCellDraw_3.clearAnimation();

					if(mIvCellDraw_4.getAnimation() == null)
						mIvCellDraw_4.startAnimation(animation);
					break;
			}
			mIvBatteryMainDraw.setBackgroundResource(R.color.Battery_Status2);
			mTvCapacity.setTextColor(ContextCompat.getColor(getContext(), R.color.text_default));
			mTvCapacity_percent.setTextColor(ContextCompat.getColor(getContext(), R.color.text_default));
		}
	}

	// Empty fraction of a cell gauge: the overall rate scaled by the cell's share of the average voltage
	private double get_cell_rate(double cell, double avg, int batteryrate) {
		// Example: cell 4.0 V, average 3.8 V, rate 60 gives 63.16, so the result is 0.368. Any
		// result above 95 clamps to 0.05. If every cell reads 0, the result is NaN, and the
		// caller's int cast turns it into height 0.
		double cell_rate = ((cell / avg) * batteryrate);

		return cell_rate > 95 ? 0.05 : (100 - cell_rate) / 100;
	}

	private void setImageHeight(ImageView iv, int value) {
		// Both steps run on the UI thread before the next layout pass, so the new height is
		// applied on that pass.
		iv.requestLayout();
		iv.getLayoutParams().height = value;
	}

	/**
	 * Built without an explicit Looper, so it binds to the thread that creates the fragment, the
	 * main thread. Each message with what 0 is one refresh tick.
	 */
	private Handler mUIHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			mInfo = ((ContainerActivity) getActivity()).getmInfoContainer();

			updateBatteryColor(mInfo.getBatteryrate(), mInfo.isCharging());

			// Charging visuals appear only while charging and no cell is bad. The sliding
			// animation layouts are shown only on API 21 and above; the charging icons are shown
			// on all levels.
			if (mInfo.isCharging() && mInfo.getBad_cell() == -1) {
				if (Build.VERSION.SDK_INT >= 21) {
					mRvBatteryMainAnim.setVisibility(View.VISIBLE);
					mRvCellAnim_1.setVisibility(View.VISIBLE);
					mRvCellAnim_2.setVisibility(View.VISIBLE);
					mRvCellAnim_3.setVisibility(View.VISIBLE);
					mRvCellAnim_4.setVisibility(View.VISIBLE);
				}
				mIvCellIcon_1.setVisibility(View.VISIBLE);
				mIvCellIcon_2.setVisibility(View.VISIBLE);
				mIvCellIcon_3.setVisibility(View.VISIBLE);
				mIvCellIcon_4.setVisibility(View.VISIBLE);
			} else {
				mRvBatteryMainAnim.setVisibility(View.INVISIBLE);
				mRvCellAnim_1.setVisibility(View.INVISIBLE);
				mRvCellAnim_2.setVisibility(View.INVISIBLE);
				mRvCellAnim_3.setVisibility(View.INVISIBLE);
				mRvCellAnim_4.setVisibility(View.INVISIBLE);

				mIvCellIcon_1.setVisibility(View.INVISIBLE);
				mIvCellIcon_2.setVisibility(View.INVISIBLE);
				mIvCellIcon_3.setVisibility(View.INVISIBLE);
				mIvCellIcon_4.setVisibility(View.INVISIBLE);
			}

			// At exactly 100% the overlays shrink to 1% of the cell height and 5% of the top
			// height, so the gauges read almost full.
			if (mInfo.getBatteryrate() == 100) {
				setImageHeight(mIvCharging_1, (int) (maxHeight * 0.01));
				setImageHeight(mIvCharging_2, (int) (maxHeight * 0.01));
				setImageHeight(mIvCharging_3, (int) (maxHeight * 0.01));
				setImageHeight(mIvCharging_4, (int) (maxHeight * 0.01));
				setImageHeight(mIvBatteryTop, (int) (bt_maxHeight * 0.05));
			} else {
				// Each cell's empty fraction is the pack rate scaled by that cell's voltage
				// relative to the average of all four, so a higher cell shows more fill.
				double Avg = (mInfo.getCell_1() + mInfo.getCell_2() + mInfo.getCell_3() + mInfo.getCell_4()) / 4.0;

				double Avg_cell1 = get_cell_rate(mInfo.getCell_1(), Avg, mInfo.Batteryrate);
				double Avg_cell2 = get_cell_rate(mInfo.getCell_2(), Avg, mInfo.Batteryrate);
				double Avg_cell3 = get_cell_rate(mInfo.getCell_3(), Avg, mInfo.Batteryrate);
				double Avg_cell4 = get_cell_rate(mInfo.getCell_4(), Avg, mInfo.Batteryrate);

				setImageHeight(mIvCharging_1, (int) (maxHeight * (Avg_cell1)));
				setImageHeight(mIvCharging_2, (int) (maxHeight * (Avg_cell2)));
				setImageHeight(mIvCharging_3, (int) (maxHeight * (Avg_cell3)));
				setImageHeight(mIvCharging_4, (int) (maxHeight * (Avg_cell4)));

				double battery_height;

				// Up to 94% the top overlay covers the empty share, so 40% gives 0.6 ×
				// bt_maxHeight. From 95% to 99% it is fixed at 6%, the same as at 94%.
				if (mInfo.getBatteryrate() <= 94)
					battery_height = bt_maxHeight * ((100 - mInfo.getBatteryrate()) / 100.0);
				else
					battery_height = bt_maxHeight * 0.06;

				setImageHeight(mIvBatteryTop, (int) battery_height);
			}

			// Board ids 2 and 3 show two decimals (for example 14.80V) and all others show one
			// (14.8V). String.format uses the default locale, so the decimal separator can vary.
			switch (mInfo.getBorad_id()) {
				case 2:
				case 3:
					mTvTotalVoltage.setText(String.format("%.2fV", mInfo.getOutput_v()));
					break;

				default:
					mTvTotalVoltage.setText(String.format("%.1fV", mInfo.getOutput_v()));
					break;
			}

			mTvCharging_1.setText(String.format("%.2fV", mInfo.getCell_1()));
			mTvCharging_2.setText(String.format("%.2fV", mInfo.getCell_2()));
			mTvCharging_3.setText(String.format("%.2fV", mInfo.getCell_3()));
			mTvCharging_4.setText(String.format("%.2fV", mInfo.getCell_4()));

			mTvCapacity.setText(String.format("%d", mInfo.getBatteryrate()));

			// The bad cell index is zero-based, so 1 is added for display; index 2 is shown as
			// cell 3.
			if (mInfo.getBad_cell() != -1) {
				mTvNotice_detail_top.setText(String.format("%s %d",
						getContext().getString(R.string.detail_notice_bad_top), mInfo.getBad_cell() + 1));
				mTvNotice_detail_middle.setText(String.format("%s", getContext().getString(R.string.detail_notice_bad_middle)));
				mTvNotice_detail_bottom.setText(String.format("%s", getContext().getString(R.string.detail_notice_bad_bottom)));

			} else {
				mTvNotice_detail_top.setText(String.format("%s", getContext().getString(R.string.detail_notice_top)));
				mTvNotice_detail_middle.setText(String.format("%s", getContext().getString(R.string.detail_notice_middle)));
				mTvNotice_detail_bottom.setText(String.format("%s", getContext().getString(R.string.detail_notice_bottom)));
			}

			// Rescheduling at the end of each tick keeps the loop alive until a pending message is
			// removed.
			mUIHandler.sendEmptyMessageDelayed(0, 1000);
		}
	};

	@Override
	public void onResume() {
		super.onResume();

		// Clearing pending messages first ensures that resuming never leaves two loops running.
		// The first tick comes after 200 ms instead of a full second.
		mUIHandler.removeCallbacksAndMessages(null);
		mUIHandler.sendEmptyMessageDelayed(0, 200);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Every tick is posted with what 0, so removing those messages stops the refresh loop
		// while the fragment is paused.
		mUIHandler.removeMessages(0);
	}

}
