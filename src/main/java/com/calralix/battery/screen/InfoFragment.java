/*
 * Shows a live battery status screen inside a ContainerActivity, reading every value from the
 * activity's shared info container. onCreateView inflates a test layout or a normal layout
 * depending on whether GLog reports the app as debuggable. initUI then binds the views, hides the
 * data sections, shrinks text on narrow screens and runs a first update. While the fragment is
 * resumed, a Handler loop re-fetches the container about once a second and calls updateData.
 * updateData fills views only once the container reports complete data, and it calls the colour,
 * time-panel and notice helpers in an order that lets the notice panel override the time panels.
 */
package com.calralix.battery.screen;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.calralix.battery.global.GLog;
import com.calralix.gnetbattery.R;

public class InfoFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String CLASS_NAME = "InfoFragment";

    /**
     * Notice codes that setTimeLayoutText compares against getNotice_state(). Any value not listed
     * here falls through to the same texts as NOTICE_NOT_USE.
     */
    public static final int NOTICE_CHARGING_COMPLETE = 1;
    public static final int NOTICE_SWITCHING_BATTERY_STATE = 2;
    public static final int NOTICE_CALCULATE_DISCHARGING_TIME = 3;
    public static final int NOTICE_FULLY_DISCHARGE = 4;
    public static final int NOTICE_NOT_USE = 5;
    public static final int NOTICE_TRICKLE_CHARGING = 6;
    public static final int NOTICE_BAD_CELL = 7;

    public static final int BULETOOTH_STATE_GOOD = 0;
    public static final int BULETOOTH_STATE_NORMAL = 1;
    public static final int BULETOOTH_STATE_BAD = 2;

    private String mParam1;
    private String mParam2;

    private RelativeLayout mLayout_Notice,mLayout_ChargingTime,mLayout_DisChargingTime;
    private RelativeLayout mLayout_toolbar,mLayout_temperature,mLayout_VC,mLayout_upper;
    private ImageButton mButtonBack,mButtonSetting;
    private TableLayout mLayout_table;

    private TextView mTextCapacity,mTextChargeTime,mTextVersion,mTextBluetoothSignalState,mTextDischargeTime;
    private TextView mTextInputPowerState;
    private TextView mTextTemperature,mTextInputVoltage,mTextInputCurrent,mTextOutputVoltage,mTextOutputCurrent;
    private TextView mTextChargeTimeTail,mTextDisChargeTimeTail,mTextNoticeTitle_top,mTextNoticeTitle_bottom;
    private TextView mTextSerialNumber,mTextSyncDateTime;
    private ImageView mImageCapacity;
    private TableRow mTableRow_Product,mTableRow_FirstConnect,mTableRow_Cellall,mTableRow_Cell1,mTableRow_Cell2,mTableRow_Cell3,mTableRow_Cell4,mTableRow_input,mTableRow_output;
    private TextView mTextDebugCellall_value,mTextDebugCell1_value,mTextDebugCell2_value,mTextDebugCell3_value,mTextDebugCell4_value;
    private TextView mTextDebugInput_value,mTextDebugOutput_value,mTextDebugProduct_value,mTextDebugFirstConnect_value;

    /**
     * Container owned by the host activity. It is fetched again in onCreate, initUI and on every
     * handler tick, so the fragment always reads whatever object the activity currently returns.
     */
    ContainerActivity.BATTERY_INFO_CONTAINER mInfo;

    private boolean isready;

	/**
	 * A Handler built with no Looper argument binds to the thread that creates the fragment, so
	 * handleMessage runs there. Each message with what 0 refreshes the views and posts the next
	 * one, which forms a polling loop that runs until onPause removes the pending message.
	 */
	private Handler mUIHandler = new Handler() {

		@Override
		public void handleMessage (Message msg) {
            // The container is read again before each update, so updateData never works on an
            // object the activity has since replaced.
            mInfo=((ContainerActivity)getActivity()).getmInfoContainer();
            updateData();
            // Only one message is ever pending, because each tick queues exactly one successor and
            // onResume clears the queue before it starts the chain.
            mUIHandler.sendEmptyMessageDelayed(0,1000);
        }
	};

	@Override
    public void onResume() {
        super.onResume();
        // Clearing every pending message first means that repeated resumes cannot run two refresh
        // chains side by side. The first refresh then comes after 500 ms, and later ones follow
        // every 1000 ms.
        mUIHandler.removeCallbacksAndMessages(null);
        mUIHandler.sendEmptyMessageDelayed (0, 500);
    }

	@Override
    public void onPause() {
        super.onPause();
        // The handler only sends what-0 messages, so removing them stops the loop while the
        // fragment is paused.
        mUIHandler.removeMessages(0);
    }

    /**
     * param1 goes into the arguments bundle, so it survives re-creation by the framework and is
     * read back in onCreate.
     */
    public static InfoFragment newInstance(String param1, String param2) {
        InfoFragment fragment = new InfoFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        fragment.setArguments(args);
        return fragment;
    }
    
    /**
     * The framework needs a public no-argument constructor to re-instantiate the fragment, for
     * example after a configuration change.
     */
    public InfoFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
        }
        // The cast requires the host to be a ContainerActivity; any other host throws a
        // ClassCastException here.
        mInfo=((ContainerActivity)getActivity()).getmInfoContainer();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	RelativeLayout rootView;
    	
    	// Only the test layout carries the debug table rows. initUI looks them up under this same
    	// condition, so the two checks must stay in step.
    	if ( GLog.isDebuggable(getActivity()) ) {
	        rootView= (RelativeLayout)inflater.inflate(R.layout.activity_battery_test, container, false);
    	} else {
	        rootView= (RelativeLayout)inflater.inflate(R.layout.activity_battery, container, false);
    	}

        initUI(rootView);
        return rootView;
    }
 
    /**
     * Does nothing until getAlldata() is true, so the sections initUI made invisible stay hidden
     * until the container has a full data set. The visibility check makes the four sections appear
     * on the first complete update only, not on every tick.
     */
    private void updateData() {
        if(mInfo.getAlldata()){

            double nInputCurrent = mInfo.getInput_c() , nInputVoltage = mInfo.getInput_v();
            int nOutputCurrent = mInfo.getOutput_c() ;
            double nOutputVoltage = mInfo.getOutput_v();

            if(mLayout_table.getVisibility() != View.VISIBLE){
                mLayout_table.setVisibility(View.VISIBLE);
                mLayout_temperature.setVisibility(View.VISIBLE);
                mLayout_VC.setVisibility(View.VISIBLE);
                mLayout_upper.setVisibility(View.VISIBLE);
            }
            mTextVersion.setText(String.format("%s", mInfo.getVersion()));
            mTextTemperature.setText(String.format("%d℃",mInfo.getTemperature()));
            mTextInputPowerState.setText(String.format("%s", mInfo.getInput_power()));
            mTextBluetoothSignalState.setText(String.format("%s", mInfo.getBluetooth_signal()));
            mTextInputCurrent.setText(String.format("%.1fA", nInputCurrent));
            mTextOutputCurrent.setText(String.format("%dmA", nOutputCurrent));

            // The board id sets the voltage precision. Ids 2 and 3 show two decimals, so 12.345
            // becomes "12.35V"; ids 0, 1 and any other id show one decimal, "12.3V".
            switch(mInfo.getBorad_id()){
                case 0:
                case 1:
                    mTextInputVoltage.setText(String.format("%.1fV", nInputVoltage));
                    mTextOutputVoltage.setText(String.format("%.1fV", nOutputVoltage));
                    break;
                case 2:
                case 3:
                    mTextInputVoltage.setText(String.format("%.2fV", nInputVoltage));
                    mTextOutputVoltage.setText(String.format("%.2fV", nOutputVoltage));
                    break;
                default:
                    mTextInputVoltage.setText(String.format("%.1fV", nInputVoltage));
                    mTextOutputVoltage.setText(String.format("%.1fV", nOutputVoltage));
                    break;
            }
            // The colour and icon are set from the same rate that is printed next. %02d pads
            // single digits, so 5 shows as "05".
            updateBatteryColor(mInfo.getBatteryrate());
            mTextCapacity.setText(String.format("%02d",mInfo.getBatteryrate()));

            // The charging panel shows the time plus a unit string chosen by ishour_charging().
            // For example, a time of 3 with the hour flag set shows "03" with the hour text. When
            // not charging, the panel is hidden but keeps its space.
            if(mInfo.isCharging()){
                if(mInfo.ishour_charging()){
                    mTextChargeTimeTail.setText(getString(R.string.info_hour));
                }else{
                    mTextChargeTimeTail.setText(getString(R.string.info_min));
                }
                mTextChargeTime.setText(String.format("%02d", mInfo.getChargingTime()));
                setChargingTimeState(true);
            }else{
                setChargingTimeState(false);
            }

            // Mirrors the charging branch for the discharge time, using the discharging hour flag
            // and the discharging panel.
            if(mInfo.isDisCharging()){
                if(mInfo.ishour_discharging()){
                    mTextDisChargeTimeTail.setText(getString(R.string.info_hour));
                }else{
                    mTextDisChargeTimeTail.setText(getString(R.string.info_min));
                }
                mTextDischargeTime.setText(String.format("%02d", mInfo.getDischargingTime()));
                setDisChargingTimeState(true);
            }else{
                setDisChargingTimeState(false);
            }

            // The notice text is refreshed on every tick even while it is hidden.
            // setTimeLayoutState has to run after the two time-panel calls: when isTime_state() is
            // true, it hides both time panels and shows the notice, overriding them. When it is
            // false, it only hides the notice and leaves the time panels as just set.
            setTimeLayoutText(mInfo.getNotice_state());
            setTimeLayoutState(mInfo.isTime_state());

            if ( GLog.isDebuggable(getActivity()) ) {
            	// The debug text views are only bound in the debuggable branch of initUI. This
            	// null check covers the case where they could not be found.
            	if ( mTextDebugOutput_value != null && mTextDebugInput_value != null ) {
                    // The input voltage shown here adds current times 0.075 to the measured
                    // voltage. For example, 12.0 V at 2.0 A prints "12.15V / 2.0A".
                    mTextDebugInput_value.setText(String.format("%.2fV / %.1fA", nInputVoltage+nInputCurrent*0.075, nInputCurrent));
                    mTextDebugOutput_value.setText(String.format("%.2fV / %dmA", nOutputVoltage, nOutputCurrent));

                    // Prints all four cell values joined by slashes, two decimals each.
                    mTextDebugCellall_value.setText(String.format("%.2f/%.2f/%.2f/%.2f",mInfo.getCell_1(),mInfo.getCell_2(),mInfo.getCell_3(),mInfo.getCell_4()));
                    // Each cell row shows the running sum of that cell and every later cell,
                    // followed by the cell alone. With cells 3.70/3.80/3.90/4.00, row 1 reads
                    // "15.40V / 3.70V" and row 3 reads "7.90V / 3.90V".
                    mTextDebugCell1_value.setText(String.format("%.2fV / %.2fV",mInfo.getCell_1()+mInfo.getCell_2()+mInfo.getCell_3()+mInfo.getCell_4(),mInfo.getCell_1()));
                    mTextDebugCell2_value.setText(String.format("%.2fV / %.2fV",mInfo.getCell_2()+mInfo.getCell_3()+mInfo.getCell_4(),mInfo.getCell_2()));
                    mTextDebugCell3_value.setText(String.format("%.2fV / %.2fV",mInfo.getCell_3()+mInfo.getCell_4(),mInfo.getCell_3()));
                    mTextDebugCell4_value.setText(String.format("%.2fV / %.2fV",mInfo.getCell_4(),mInfo.getCell_4()));

	            }
            }
        }
    }
 
    /**
     * Binds every view field and sets the starting visibility before the first updateData. It must
     * run before any handler tick, because updateData dereferences these fields without null
     * checks, apart from the debug text views.
     */
    private void initUI(RelativeLayout rootView) {
        mLayout_Notice = (RelativeLayout)rootView.findViewById(R.id.notice_layout);
        mLayout_ChargingTime = (RelativeLayout)rootView.findViewById(R.id.charging_layout);
        mLayout_DisChargingTime = (RelativeLayout)rootView.findViewById(R.id.discharging_layout);
        mLayout_toolbar = (RelativeLayout)rootView.findViewById(R.id.toolbar);
        mLayout_upper = (RelativeLayout)rootView.findViewById(R.id.upper_layout);

        mLayout_temperature = (RelativeLayout)rootView.findViewById(R.id.temperature_layout);
        mLayout_VC = (RelativeLayout)rootView.findViewById(R.id.current_voltage_layout);
        mLayout_table = (TableLayout) rootView.findViewById(R.id.talbe_layout);

        mButtonBack = (ImageButton)rootView.findViewById(R.id.toolbar_btn1);
        mButtonSetting = (ImageButton)rootView.findViewById(R.id.toolbar_btn2);

        mImageCapacity = (ImageView)rootView.findViewById(R.id.image_capacity);
        mTextCapacity = (TextView)rootView.findViewById(R.id.text_capacity);
        mTextChargeTime = (TextView)rootView.findViewById(R.id.text_value_chargingTime);
        mTextDischargeTime = (TextView)rootView.findViewById(R.id.text_value_DischargingTime);

        mTextTemperature = (TextView)rootView.findViewById(R.id.text_value_temperature);
        mTextInputVoltage = (TextView)rootView.findViewById(R.id.text_value_input_voltage);
        mTextInputCurrent = (TextView)rootView.findViewById(R.id.text_value_input_current);
        mTextOutputVoltage = (TextView)rootView.findViewById(R.id.text_value_output_voltage);
        mTextOutputCurrent = (TextView)rootView.findViewById(R.id.text_value_output_current);

        mTextVersion = (TextView)rootView.findViewById(R.id.text_fwversion);
        mTextInputPowerState = (TextView)rootView.findViewById(R.id.text_bypassState);
        mTextBluetoothSignalState = (TextView)rootView.findViewById(R.id.text_adapterState);

        mTextNoticeTitle_top = (TextView)rootView.findViewById(R.id.text_notice_title_top);
        mTextNoticeTitle_bottom = (TextView)rootView.findViewById(R.id.text_notice_title_bottom);

        // Fetched again so that the updateData call at the end of this method has a container.
        mInfo=((ContainerActivity)getActivity()).getmInfoContainer();

        mTableRow_input = (TableRow)rootView.findViewById(R.id.TableRow_input);
        mTableRow_output = (TableRow)rootView.findViewById(R.id.TableRow_output);
        // The input and output rows start hidden. The four data sections are set INVISIBLE rather
        // than GONE, so they keep their layout space until updateData finds complete data.
        mTableRow_input.setVisibility(View.GONE);
        mTableRow_output.setVisibility(View.GONE);
        mLayout_table.setVisibility(View.INVISIBLE);
        mLayout_temperature.setVisibility(View.INVISIBLE);
        mLayout_VC.setVisibility(View.INVISIBLE);
        mLayout_upper.setVisibility(View.INVISIBLE);
        mTextChargeTimeTail = (TextView)rootView.findViewById(R.id.text_value_chargingTime_Tail);
        mTextDisChargeTimeTail = (TextView)rootView.findViewById(R.id.text_value_DischargingTime_Tail);

        // In debuggable builds the input, output and cell rows are looked up and shown, and the
        // debug text views that updateData fills are bound.
        if ( GLog.isDebuggable(getActivity()) ) {
            mTableRow_Cellall = (TableRow)rootView.findViewById(R.id.TableRow_cellAll);
            mTableRow_Cellall.setVisibility(View.VISIBLE);

            mTableRow_input = (TableRow)rootView.findViewById(R.id.TableRow_input);
            mTableRow_input.setVisibility(View.VISIBLE);

            mTableRow_output = (TableRow)rootView.findViewById(R.id.TableRow_output);
            mTableRow_output.setVisibility(View.VISIBLE);


            mTableRow_Cell1 = (TableRow)rootView.findViewById(R.id.TableRow_cel1);
            mTableRow_Cell1.setVisibility(View.VISIBLE);
            mTableRow_Cell2 = (TableRow)rootView.findViewById(R.id.TableRow_cell2);
            mTableRow_Cell2.setVisibility(View.VISIBLE);
            mTableRow_Cell3 = (TableRow)rootView.findViewById(R.id.TableRow_cell3);
            mTableRow_Cell3.setVisibility(View.VISIBLE);
            mTableRow_Cell4 = (TableRow)rootView.findViewById(R.id.TableRow_cell4);
            mTableRow_Cell4.setVisibility(View.VISIBLE);

            mTextDebugCellall_value =  (TextView)rootView.findViewById(R.id.scrollView_Text_cellall_value);
            mTextDebugInput_value =  (TextView)rootView.findViewById(R.id.scrollView_Text_input_value);
            mTextDebugOutput_value =  (TextView)rootView.findViewById(R.id.scrollView_Text_output_value);

            mTextDebugCell1_value =  (TextView)rootView.findViewById(R.id.scrollView_Text_cell1_value);
            mTextDebugCell2_value =  (TextView)rootView.findViewById(R.id.scrollView_Text_cell2_value);
            mTextDebugCell3_value =  (TextView)rootView.findViewById(R.id.scrollView_Text_cell3_value);
            mTextDebugCell4_value =  (TextView)rootView.findViewById(R.id.scrollView_Text_cell4_value);


            mInfo=((ContainerActivity)getActivity()).getmInfoContainer();


        }

        // On displays 768 pixels wide or narrower, the capacity text and the input/output titles
        // are shrunk. setTextSize(float) takes scaled pixels. Each title is null-checked, so a
        // layout without that view is simply skipped.
        DisplayMetrics disp = getActivity().getResources().getDisplayMetrics(); 
        GLog.d(CLASS_NAME, "Adjust Text size " + String.valueOf(disp.widthPixels) + " * " + String.valueOf(disp.heightPixels) );
        if (disp.widthPixels <= 768 ) {
            mTextCapacity.setTextSize(80);

            TextView textTemp;
            if ((textTemp = (TextView)rootView.findViewById(R.id.text_title_input)) != null ) {
                textTemp.setTextSize(12);
            }
            if ((textTemp = (TextView)rootView.findViewById(R.id.text_title_input_voltage)) != null ) {
                textTemp.setTextSize(12);
            }
            if ((textTemp = (TextView)rootView.findViewById(R.id.text_title_input_current)) != null ) {
                textTemp.setTextSize(12);
            }
            if ((textTemp = (TextView)rootView.findViewById(R.id.text_title_output)) != null ) {
                textTemp.setTextSize(12);
            }
            if ((textTemp = (TextView)rootView.findViewById(R.id.text_title_output_voltage)) != null ) {
                textTemp.setTextSize(12);
            }
            if ((textTemp = (TextView)rootView.findViewById(R.id.text_title_output_current)) != null ) {
                textTemp.setTextSize(12);
            }
        }
        // Filling the views immediately means complete data appears at once instead of after the
        // handler's first 500 ms delay.
        updateData();
    }

    /**
     * When true, the notice replaces both time panels. When false, only the notice is hidden, and
     * the time panels keep the visibility updateData just gave them.
     */
    private void setTimeLayoutState(boolean bVisibility) {
        if (bVisibility) {
            mLayout_ChargingTime.setVisibility(View.INVISIBLE);
            mLayout_DisChargingTime.setVisibility(View.INVISIBLE);
            mLayout_Notice.setVisibility(View.VISIBLE);
        } else {
            mLayout_Notice.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Maps a notice code to a top and bottom text pair. The default branch uses the not-used
     * texts, so a code such as 0 or 9 shows the same message as NOTICE_NOT_USE.
     */
    private void setTimeLayoutText(int nValue) {
        switch (nValue) {
            case NOTICE_CHARGING_COMPLETE:
                mTextNoticeTitle_top.setText(getString(R.string.info_state_isfull_top));
                mTextNoticeTitle_bottom.setText(getString(R.string.info_state_isfull_bottom));
                break;

            case NOTICE_SWITCHING_BATTERY_STATE:
                mTextNoticeTitle_top.setText(getString(R.string.info_switching_battery_state_top));
                mTextNoticeTitle_bottom.setText(getString(R.string.info_switching_battery_state_bottom));
                break;

            case NOTICE_CALCULATE_DISCHARGING_TIME:
                mTextNoticeTitle_top.setText(getString(R.string.info_calculate_discharging_time_top));
                mTextNoticeTitle_bottom.setText(getString(R.string.info_calculate_discharging_time_bottom));
                break;

            case NOTICE_FULLY_DISCHARGE:
                mTextNoticeTitle_top.setText(getString(R.string.info_fully_discharged_top));
                mTextNoticeTitle_bottom.setText(getString(R.string.info_fully_discharged_bottom));
                break;

            case NOTICE_NOT_USE:
                mTextNoticeTitle_top.setText(getString(R.string.info_not_used_top));
                mTextNoticeTitle_bottom.setText(getString(R.string.info_not_used_bottom));
                break;


            case NOTICE_TRICKLE_CHARGING:
                mTextNoticeTitle_top.setText(getString(R.string.info_trickle_charge_top));
                mTextNoticeTitle_bottom.setText(getString(R.string.info_trickle_charge_bottom));
                break;

            case NOTICE_BAD_CELL:
                mTextNoticeTitle_top.setText(getString(R.string.info_bad_cell_top));
                mTextNoticeTitle_bottom.setText(getString(R.string.info_bad_cell_bottom));
                break;

            default :
                mTextNoticeTitle_top.setText(getString(R.string.info_not_used_top));
                mTextNoticeTitle_bottom.setText(getString(R.string.info_not_used_bottom));
                break;
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the panel's space, so the surrounding layout does not shift
     * as the discharging state toggles.
     */
    private void setDisChargingTimeState(boolean bVisibility) {
        if (bVisibility) {
            mLayout_DisChargingTime.setVisibility(View.VISIBLE);
        } else {
            mLayout_DisChargingTime.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Same as the discharging panel: hiding keeps the space reserved, so the charging state can
     * flip every tick without moving other views.
     */
    private void setChargingTimeState(boolean bVisibility) {
        if (bVisibility) {
            mLayout_ChargingTime.setVisibility(View.VISIBLE);
        } else {
            mLayout_ChargingTime.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Colour comes from the capacity: 30 and above uses Battery_Status1, and anything lower uses
     * Battery_Status3. The icon is picked in steps of ten, and only exactly 100 gets the full
     * icon. For example, 95 and also 101 get the 90 icon, 29 gets the 20 icon, and anything below
     * 10, negatives included, gets the 0 icon.
     */
    private void updateBatteryColor(int capacity){
        int colorId ;
        if(capacity >= 30){
        	colorId = R.color.Battery_Status1;
        }else
        {
        	colorId =  R.color.Battery_Status3;
        	
        }
        
        // a reported bad cell overrides the capacity colour
        if ( mInfo.getBad_cell() != -1 )
        	colorId = R.color.Battery_Status2;

        // The same colour is applied to the upper, temperature and voltage/current sections, so
        // the three always match.
        mLayout_upper.setBackgroundResource(colorId);
        mLayout_temperature.setBackgroundResource(colorId);
        mLayout_VC.setBackgroundResource(colorId);

        if(capacity == 100){
            mImageCapacity.setImageResource(R.drawable.ic_info_battery_100);
        }else if(capacity >= 90){
            mImageCapacity.setImageResource(R.drawable.ic_info_battery_90);
        }else if(capacity >= 80){
            mImageCapacity.setImageResource(R.drawable.ic_info_battery_80);
        }else if(capacity >= 70){
            mImageCapacity.setImageResource(R.drawable.ic_info_battery_70);
        }else if(capacity >= 60){
            mImageCapacity.setImageResource(R.drawable.ic_info_battery_60);
        }else if(capacity >= 50){
            mImageCapacity.setImageResource(R.drawable.ic_info_battery_50);
        }else if(capacity >= 40){
            mImageCapacity.setImageResource(R.drawable.ic_info_battery_40);
        }else if(capacity >= 30){
            mImageCapacity.setImageResource(R.drawable.ic_info_battery_30);
        }else if(capacity >= 20){
            mImageCapacity.setImageResource(R.drawable.ic_info_battery_20);
        }else if(capacity >= 10){
            mImageCapacity.setImageResource(R.drawable.ic_info_battery_10);
        }else{
            mImageCapacity.setImageResource(R.drawable.ic_info_battery_0);
        }
    }
}
