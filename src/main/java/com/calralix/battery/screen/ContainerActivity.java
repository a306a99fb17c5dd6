/*
 * Runs the battery monitor screen. It binds to UartService, decodes every battery item that
 * arrives by local broadcast into mBInfo, and turns those raw readings into display values in
 * mInfoContainer, which the pager fragments read through getmInfoContainer. Main-thread Handlers
 * act as timers: mUIHandler recomputes the display each second, mReceiveCheckHandler re-requests
 * items still missing, and mConnectionCheckHandler and mWdtHandler watch the link. onResume or the
 * link-loss broadcast starts these loops, and onPause stops them. A first-run check dialog leads,
 * on API 21+, into a firmware check that fetches version.txt over FTP and may offer a DFU update.
 */
package com.calralix.battery.screen;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calralix.battery.Bluetooth.BatteryIO;
import com.calralix.battery.Bluetooth.UartService;
import com.calralix.battery.Check.DividerItemDecoration;
import com.calralix.battery.CustomUI.GProgressDialog;
import com.calralix.battery.DataManager;
import com.calralix.battery.SettingActivity;
import com.calralix.battery.dfu.DFUDialog;
import com.calralix.battery.global.GLog;
import com.calralix.battery.global.Globals;
import com.calralix.battery.service.MyService;
import com.calralix.gnetbattery.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

public class ContainerActivity extends AppCompatActivity
{
    private static final String EXTRA_URI="uri";
	public static final String ACTION_BATTERYITEM   	= "com.tibet.geeview.service.ACTION_BATTERYITEM";
	/**
	 * Indexes into arrayBluetoothState, which is loaded from R.array.bluetooth_signal_array;
	 * SetBluetoothSignalState picks one of the three from the averaged RSSI.
	 */
	public static final int BULETOOTH_STATE_GOOD	    = 0;
	public static final int BULETOOTH_STATE_NORMAL	  = 1;
	public static final int BULETOOTH_STATE_BAD		    = 2;

	/*	CONFIG(SETTING) INDEX	*/
	public static final int CONFIG_INDEX_CHARGING_C		= 0;
	/**
	 * Slots of the nine-element int array sent to SettingActivity under the "SETTINGS" extra, read
	 * back in onActivityResult and turned into device commands by sendSetting; index 0 holds the
	 * charging-current setting.
	 */
	public static final int CONFIG_INDEX_USB			= 1;
	public static final int CONFIG_INDEX_LBP			= 2;
	public static final int CONFIG_INDEX_BATTERY		= 3;
	public static final int CONFIG_INDEX_USE_LBP		= 4;
	public static final int CONFIG_INDEX_USE_ISG		= 5;
	public static final int CONFIG_INDEX_SETTING_ISG	= 6;
	public static final int CONFIG_INDEX_BLUETOOTH		= 7;
    public static final int CONFIG_INDEX_ADAPTER        = 8;

	/*	NOTICE STATE	*/
	public static final int NOTICE_CHARGING_COMPLETE			= 1;
	/**
	 * Values that setNoticeState stores as the container's notice state; 0 there means no notice,
	 * and -20 is the container's value before the first computation.
	 */
	public static final int NOTICE_SWITCHING_BATTERY_STATE		= 2;
	public static final int NOTICE_CALCULATE_DISCHARGING_TIME	= 3;
	public static final int NOTICE_FULLY_DISCHARGE				= 4;
	public static final int NOTICE_NOT_USE						= 5;
	public static final int NOTICE_TRICKLE_CHARGING				= 6;
	public static final int NOTICE_BAD_CELL						= 7;

	public static final int CONFIG_INDEX_CHG_CUTOFF		= 7;

	/**
	 * Capacity figures chosen per board ID by setDefaultCapacity: the REV values become
	 * mTotalBatteryWatt, the divisor for the charge percentage, and the CHARING values become
	 * discharging_watt, the base of the discharge-time estimate.
	 */
	public static final double TOTAL_BATTERY_WATT_REV_1_0	= 86.04;
	public static final double TOTAL_BATTERY_WATT_REV_1_1	= 88.32;
	public static final double TOTAL_BATTERY_WATT_REV_1_2	= 86.04;
	public static final double TOTAL_BATTERY_WATT_REV_2_0	= 87.04;
	public static final double TOTAL_BATTERY_WATT_CHARING	= 76.8;

	public static final double TOTAL_BATTERY_WATT_CHARING_2	= 153.6;

	/*	Data Manager	*/
	private DataManager mDataManager;

	/*	battery info	*/
	private BatteryIO.BATTERY_INFO mBInfo;
	/**
	 * Integer mean of the readings in mRssiValueList, refreshed on every READ_RSSI broadcast and
	 * classified by SetBluetoothSignalState.
	 */
	private int mRssiValue;
	private List<Integer> mRssiValueList;
	/**
	 * Output-current samples already converted by BatteryIO.CalculateOutputCurrent;
	 * mOutput_C_CheckHandler fills it to five, SetDisChargingTimeValue keeps at most ten, and
	 * setBatteryTimeState clears it when discharging stops.
	 */
	private List<Integer> DisChargingTimeCurrentList;
	/**
	 * Mean of DisChargingTimeCurrentList; while it is 0 or less SetDisChargingTimeValue leaves the
	 * discharge time untouched.
	 */
	double mavgDischargimgCurrent;

	/*	Context	*/
	private Context mContext;

	/*	Layout	*/
	private RelativeLayout mLayout_toolbar;
	private ImageButton mButtonBack;
	private ImageButton mButtonSetting;
	private TextView mTvToolbar;
	private ViewPager mViewPager;
	private PagerAdapter mPagerAdapter;
	private ImageView iv;
	private ImageView iv2;
	/**
	 * Display values derived from mBInfo each UI tick; the tracked fields hold -20 until the
	 * matching Set* step fills them.
	 */
	public BATTERY_INFO_CONTAINER mInfoContainer;
	private GProgressDialog mSearchDialog;
	private GProgressDialog mRecvDialog;
	private GProgressDialog mUpdateDialog;
	/**
	 * Thread started by downloadFile; cancelling mUpdateDialog interrupts it.
	 */
	private Thread mUpdateThread;
	private Snackbar mSnackbar;
	AppCompatDialog mSettingdialog;
	private AppCompatDialog updatedialog;
	private AppCompatDialog getUpdatedialog;

	AppCompatDialog LowBatteryDialog;
	AppCompatDialog LowCurrentDialog;
	AppCompatDialog checkBatteryDialog;

	/*	Check List Items	*/
	private int mChargingTime;
	private int mDisChargingTime;

	/* Log File Stream	*/
	private Uri mFileStreamUri;
	private String	mFilePath;

	/*	rssi state	*/
	private String [] arrayBluetoothState;

	/**
	 * Charge percentage from SetBatteryRate: clamped to 1..99, or exactly 100 when the device
	 * reports charging and full.
	 */
	private int mavgBatteryRate;
	/**
	 * Set by setDefaultCapacity when the board ID item arrives; both stay 0.0 until then, so rate
	 * and time estimates are meaningless before that item.
	 */
	private double mTotalBatteryWatt;
	private double discharging_watt;
	private String CLASS_NAME = "ContainerActivity";
	private Fragment currnet_fragment = new Fragment();
	/**
	 * -1 means no usable Bluetooth LE, 1 an adapter only, 2 an API 21 LE scanner; -1 makes
	 * onCreate finish without binding and makes onDestroy skip unbindService.
	 */
	private int mUseBluetooth =-1;
	private BluetoothAdapter.LeScanCallback	mLeScanCallback;
	private ScanCallback mScanCallback;
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothLeScanner mBluetoothLeScanner;
	private UartService         mUartService = null;

	private static boolean backeyPressed = false;
	/**
	 * Becomes true after the first complete data set has driven the check sequence; until then
	 * every decoded item ticks the signal check.
	 */
	private boolean mFirstConn = false;
	/**
	 * Static, so a "never" answer in the update dialog lasts for the life of the process; onPause
	 * then records the current firmware version as blocked.
	 */
	private static boolean SHOW_UPDATE_POPUP= true;
	/**
	 * True while a DFU run is in progress; the disconnect branch of the receiver skips its
	 * reconnect attempt while it is set.
	 */
	private boolean UpdateStart =false;

	private File logfile ;
	/**
	 * Consecutive mUIHandler ticks without a full data set; the seventh such tick forces a
	 * disconnect and resets it.
	 */
	private int mRecvCnt = 0;

	View innerView;
	ImageView Ivcheck_status;

	/**
	 * Ids accepted by CheckItem; each one sets its isCheck_ flag once, and nothing in this class
	 * clears the flags.
	 */
	private final int CHECK_ITEM_COUNT			= 5;
	private final int CHECK_ID_RSSI				= 0;
	private final int CHECK_ID_CONFIGS			= 1;
	private final int CHECK_ID_INPUT			= 2;
	private final int CHECK_ID_OUTPUT			= 3;
	private final int CHECK_ID_TEMPERATURE		= 4;
	private boolean isCheck_RSSI				= false;
	private boolean isCheck_CONFIGS				= false;
	private boolean isCheck_INPUT				= false;
	private boolean isCheck_OUTPUT				= false;
	private boolean isCheck_TEMPERATURE			= false;

	private TextView textViewProgress;
	private ProgressBar progressBar;
	/**
	 * Ceiling the progress bar may climb to; testHandler raises it stage by stage and
	 * progressHandler steps the bar toward it, so the bar waits at each ceiling until the next
	 * check completes.
	 */
	private int limit_progress;

	final int FAILED            = 1;
	final int SUCCESS           = 2;

	final int GNET_PERMISSION_REQUEST = 500;

	private JJAdapter adapter;
	private ArrayList<CheckItem> mDataSet;
	private ArrayList<CheckItem> tempSet;

	private final int SELECT_FILE_REQ = 1;

	/**
	 * Counts UI ticks that see input voltage with no charging current; SetInputCurrentVoltage
	 * raises the low-current dialog once it passes 60 and resets it.
	 */
	private int charging_cnt =0;
	/**
	 * Number of date callbacks skipped while no production date is known; mGetDateHandler
	 * substitutes a placeholder after the fifth.
	 */
	private int ProductDateReceiveCnt;

	/**
	 * Stage flags written by CheckItem and read by testHandler: index 0 after the signal check, 1
	 * after configs, 2 after output, 3 after temperature.
	 */
	boolean arrayID[] = new boolean[CHECK_ITEM_COUNT];
	/**
	 * Number of progress stages progressHandler has passed; testHandler also reads it to decide
	 * which stage ceiling applies next.
	 */
	int progress_cnt =0;
	boolean startProgress = false;
	/**
	 * Polls every 200 ms and raises limit_progress when the next stage flag is set and
	 * progress_cnt has reached that stage. Example: arrayID[0] true with progress_cnt 0 allows 50;
	 * once progressHandler passes 50 and bumps progress_cnt to 1, arrayID[1] allows 60, and the
	 * same flag also unlocks 70 at progress_cnt 2. It runs until the 100-percent path removes its
	 * messages.
	 */
	Handler testHandler = new Handler(){
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			if(arrayID[0] && progress_cnt ==0) limit_progress =50;
			if(arrayID[1] && progress_cnt ==1) limit_progress =60;
			if(arrayID[1] && progress_cnt ==2) limit_progress =70;
			if(arrayID[2] && progress_cnt ==3) limit_progress =80;
			if(arrayID[3]&& progress_cnt ==4 ) limit_progress =100;
			testHandler.sendEmptyMessageDelayed(0,200);
		}
	};

	/**
	 * Moves the bar one step toward limit_progress on every run, about once a millisecond, adding
	 * a completed row to the list as the bar passes 50, 60 and 80 and counting a silent step at
	 * 70, so progress_cnt tracks the stages passed.
	 */
	Handler progressHandler = new Handler(){
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);

			if(progressBar.getProgress() < limit_progress )
			{
				if( progressBar.getProgress() < 100) {
					progressBar.setProgress(progressBar.getProgress() + 1);
					startProgress = true;

					TextView status_text = (TextView) innerView.findViewById(R.id.check_status_text);
					if (status_text != null) {
						status_text.setText(ContainerActivity.this.getString(R.string.check_status1));
					}
					// Rows are inserted at position 0, so the most recent check sits at the top of
					// the list.
					if (progressBar.getProgress() >= 50 && progress_cnt == 0) {
						adapter.add(0, getString(R.string.check_item_signal), R.drawable.ic_check_list_complete);
						progress_cnt++;
					} else if (progressBar.getProgress() >= 60 && progress_cnt == 1) {
						adapter.add(0, getString(R.string.check_item_configs), R.drawable.ic_check_list_complete);
						progress_cnt++;
					}else if (progressBar.getProgress() >= 70 && progress_cnt == 2) {
						progress_cnt++;
					}else if (progressBar.getProgress() >= 80 && progress_cnt == 3) {
						adapter.add(0, getString(R.string.check_item_temperature), R.drawable.ic_check_list_complete);
						progress_cnt++;
					}
				}

				textViewProgress.setText(String.format("%d%%",progressBar.getProgress()));

				// This branch runs on the single tick that takes the bar to 100, since afterwards
				// progress no longer falls below the ceiling; with all four stages passed it
				// closes the dialog 400 ms later and starts the firmware check on API 21+.
				if(progressBar.getProgress() >= 100 ){
					switch (progress_cnt)
					{
						case 4:
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run()
								{
									checkBatteryDialog.dismiss();
									testHandler.removeMessages(0);
									progressHandler.removeMessages(0);
									if(Build.VERSION.SDK_INT >= 21) UpdateFirmware();
								}
							},400);

							TextView status_text =(TextView) innerView.findViewById(R.id.check_status_text);
							if(status_text != null) status_text.setText(ContainerActivity.this.getString(R.string.check_status2));
							if(Build.VERSION.SDK_INT >= 21)
							{
								Ivcheck_status.clearAnimation();
								Ivcheck_status.setImageResource(R.drawable.ic_check_complete);
							}
							break;
					}
					progress_cnt++;
					startProgress =false;
				}
			}
			// Reschedules itself on every run; only the 100-percent path removes its messages, so
			// until then it keeps polling even while the bar waits at a ceiling.
			progressHandler.sendEmptyMessageDelayed(0,1);
		}
	};

	/**
	 * Page count returned by pagerAdapter; starts at two and drops to 1 for boards shown without
	 * the detail page.
	 */
	int mMaxPage = 2;
	public BATTERY_INFO_CONTAINER getmInfoContainer() {
		return mInfoContainer;
	}

	public void setmInfoContainer(BATTERY_INFO_CONTAINER mInfoContainer) {
		this.mInfoContainer = mInfoContainer;
	}

	public BatteryIO.BATTERY_INFO getmBInfo() {
		return mBInfo;
	}

	public void setmBInfo(BatteryIO.BATTERY_INFO mBInfo) {
		this.mBInfo = mBInfo;
	}

	/**
	 * Marks one check as done at most once and then derives the progress stage. Stages need the
	 * checks in order: signal alone sets arrayID[0], signal plus configs sets [1], adding output
	 * sets [2], and adding temperature sets [3]. The input check is recorded but takes no part in
	 * these conditions. A repeated or unknown id leaves chk_str null and changes nothing.
	 */
	private void CheckItem(int flag)
	{
		String chk_str = null;
		switch (flag)
		{
			case CHECK_ID_RSSI:
				if(!isCheck_RSSI) {
					isCheck_RSSI = true;
					chk_str = getString(R.string.check_item_signal);
				}
				break;
			case CHECK_ID_CONFIGS:
				if(!isCheck_CONFIGS) {
					isCheck_CONFIGS = true;
					chk_str = getString(R.string.check_item_configs);
				}
				break;
			case CHECK_ID_INPUT:
				if(!isCheck_INPUT) {
					isCheck_INPUT = true;
					chk_str = getString(R.string.check_item_input);
				}
				break;
			case CHECK_ID_OUTPUT:
				if(!isCheck_OUTPUT) {
					isCheck_OUTPUT = true;
					chk_str = getString(R.string.check_item_output);
				}
				break;
			case CHECK_ID_TEMPERATURE:
				if(!isCheck_TEMPERATURE) {
					isCheck_TEMPERATURE = true;
					chk_str = getString(R.string.check_item_temperature);
				}
				break;
			default:
				break;
		}

		if(chk_str != null) {
			if(isCheck_RSSI && !isCheck_CONFIGS && !isCheck_OUTPUT && !isCheck_TEMPERATURE)
			{
				arrayID[0] =true;
			}
			if(isCheck_RSSI && isCheck_CONFIGS && !isCheck_OUTPUT && !isCheck_TEMPERATURE)
			{
				arrayID[1] =true;
			}
			if(isCheck_RSSI && isCheck_CONFIGS && isCheck_OUTPUT && !isCheck_TEMPERATURE)
			{
				arrayID[2] =true;
			}
			if(isCheck_RSSI && isCheck_CONFIGS && isCheck_OUTPUT && isCheck_TEMPERATURE) {
				arrayID[3] =true;
			}
		}
	}

	/**
	 * Shows the image at resource_index and slides it by its own width to the right over 1.5 s,
	 * linearly, holding the final position because of setFillAfter.
	 */
	public void setBatteryAnimation(View rootView,int resource_index)
	{
		ImageView imgv = (ImageView) rootView.findViewById(resource_index);
		GLog.d(CLASS_NAME,String.format("%d battery animation create",resource_index));
		imgv.setVisibility(View.VISIBLE);
		Animation arrayAnimation = new
				TranslateAnimation(Animation.RELATIVE_TO_SELF,0.0f,
				Animation.RELATIVE_TO_SELF,1f,
				Animation.RELATIVE_TO_SELF,0.0f,
				Animation.RELATIVE_TO_SELF,0f);
		arrayAnimation.setDuration(1500);
		arrayAnimation.setFillAfter(true);
		arrayAnimation.setInterpolator(new LinearInterpolator());
		imgv.setAnimation(arrayAnimation);
	}

	/**
	 * Builds the non-cancelable check dialog, resets its bar to 0 of 100, starts progressHandler
	 * after 100 ms and testHandler after 1 s, and gives the list a fresh empty data set on every
	 * call. The rotating status icon is used only on API 21+ and is hidden on older devices.
	 */
	private void createCheckDialog()
	{
		AlertDialog.Builder builder= new AlertDialog.Builder(mContext,R.style.DialogStyle);
		innerView = getLayoutInflater().inflate(R.layout.activity_check, null);

		Ivcheck_status = (ImageView) innerView.findViewById(R.id.check_status_image);
		if(Build.VERSION.SDK_INT >= 21) {
			Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotate_animation);
			Ivcheck_status.startAnimation(animation);
		}
		else Ivcheck_status.setVisibility(View.GONE);

		progressBar= (ProgressBar) innerView.findViewById(R.id.CheckprogressBar);
		if( progressBar != null)
		{
			progressBar.setMax(100);
			progressBar.setProgress(0);
		}
		textViewProgress = (TextView) innerView.findViewById(R.id.CheckprogressText);
		progressHandler.sendEmptyMessageDelayed(0,100);
		testHandler.sendEmptyMessageDelayed(0, 1000);

		RecyclerView recyclerView = (RecyclerView) innerView.findViewById(R.id.recycle);
		mDataSet = new ArrayList<>();
		tempSet = new ArrayList<>();

		adapter = new JJAdapter(mDataSet);
		if (recyclerView != null) {
			recyclerView.setAdapter(adapter);
			recyclerView.setHasFixedSize(false);
			recyclerView.setLayoutManager(new LinearLayoutManager(this));
			recyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
		}

		builder.setView(innerView);
		builder.setCancelable(false);
		checkBatteryDialog = builder.create();
		checkBatteryDialog.show();
	}

	/**
	 * Sets up views and Bluetooth, then binds UartService. The first-run check dialog opens unless
	 * the device is below API 21 or Bluetooth use is off and a previous connection is recorded; in
	 * that case a plain connecting dialog shows and the recorded flag is cleared so the next
	 * launch gets the check dialog again.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_container);
		mContext = this;
		mDataManager = DataManager.getInstance();
		mViewPager = (ViewPager) findViewById(R.id.container_main);
		mTvToolbar = (TextView)findViewById(R.id.toolbar_title);
		// Keeps the screen on for as long as this window is visible.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		mBInfo = new BatteryIO.BATTERY_INFO();
		mInfoContainer = new BATTERY_INFO_CONTAINER();
        mRssiValueList =new ArrayList<Integer>();
		DisChargingTimeCurrentList = new ArrayList<Integer>();
		iv = (ImageView)findViewById(R.id.image_viewpaper_1);
		iv2 = (ImageView)findViewById(R.id.image_viewpaper_2);
		// One shared snackbar reused for disconnect messages; its default action only dismisses
		// it, and disconnect_message replaces the action with one that finishes the activity.
		mSnackbar=Snackbar.make(findViewById(R.id.container_layout),"",Snackbar.LENGTH_LONG);
		mSnackbar.setAction(getResources().getText(R.string.info_disconnect_ok), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mSnackbar.isShown())
					mSnackbar.dismiss();
			}
		});

		// Bluetooth Check
		final BluetoothManager bluetoothManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();
		if(Build.VERSION.SDK_INT >= 21 && mBluetoothAdapter != null)
			mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();

		if(mBluetoothAdapter == null) {
			GLog.e(CLASS_NAME, "["+new Throwable().getStackTrace()[0].getLineNumber()+"] bluetoothadapter null.");
		}
		else mUseBluetooth =1;

		// On API 21+ a present LE scanner upgrades the mode to 2.
		if (Build.VERSION.SDK_INT >= 21)
		{
			if(mBluetoothLeScanner == null) {
				GLog.e(CLASS_NAME, "["+new Throwable().getStackTrace()[0].getLineNumber()+"] mBluetoothLeScanner null.");
			}
			else mUseBluetooth =2;
		}

		// Overrides the earlier result: without the LE feature, or with neither adapter nor
		// scanner, Bluetooth is treated as unavailable.
		if(!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) || (mBluetoothAdapter == null && mBluetoothLeScanner == null)){
			GLog.e(CLASS_NAME, "Ble not supported");
			mUseBluetooth = -1;
		}

		if(mUseBluetooth == -1) {
			GLog.e(CLASS_NAME, "Ble not supported");
			Toast.makeText(mContext, "Bluetooth not available", Toast.LENGTH_LONG).show();
			finish();
		}
		else
		{
			createCallbacks();
			service_init();
		}

		initToolbar();
		// makeLog runs only in debuggable builds; otherwise output stays null and appendLog writes
		// nothing.
		if(GLog.isDebuggable(this))
			makeLog();

		// System item check
		if(Build.VERSION.SDK_INT < 21 || mDataManager.getBluetooth_able() != 1)
		{
			if(!mDataManager.isConnectedBefore()) createCheckDialog();
			else
			{
				mSearchDialog = new GProgressDialog(this);
				mSearchDialog.set_message((String)getText(R.string.Bluetooth_connecting));
				mSearchDialog.setCancelable(false);
				mSearchDialog.show();
				mDataManager.setConnectedBefore(false);
			}
		}
		else createCheckDialog();
	}

	/**
	 * Reads the "SERVICE" flag from "ServicePref"; 0, the default, means saveServiceStart has not
	 * yet run, since that method always writes 1.
	 */
	private int getServiceStart()
	{
		Log.i(CLASS_NAME, "GetPreferences");
		SharedPreferences pref = this.getSharedPreferences("ServicePref", Context.MODE_PRIVATE);
		int res = pref.getInt("SERVICE",0);
		return res;
	}


	private void saveServiceStart()
	{
		SharedPreferences pref = this.getSharedPreferences("ServicePref", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt("SERVICE",1);
		editor.commit();
	}

	/**
	 * Wires the toolbar buttons; the settings button stays disabled until mUIHandler sees a
	 * complete data set from the device.
	 */
	private void initToolbar()
	{
		mLayout_toolbar = (RelativeLayout)findViewById(R.id.toolbar);
		mButtonBack = (ImageButton)findViewById(R.id.toolbar_btn1);
		mButtonSetting = (ImageButton)findViewById(R.id.toolbar_btn2);

		if (Build.VERSION.SDK_INT >= 21) {
			this.getWindow().setStatusBarColor(ContextCompat.getColor(mContext, R.color.Battery_Status1));
		}
		arrayBluetoothState = getResources().getStringArray(R.array.bluetooth_signal_array);
		mButtonBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				GLog.d(CLASS_NAME,"UI backbutton pressed");
				finish();
			}
		});
		mButtonSetting.setEnabled(false);
		mButtonSetting.setImageResource(R.drawable.btn_menu_setting_nor);
		mButtonSetting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				// Builds the nine-slot settings array in CONFIG_INDEX order from the latest
				// readings; negative use-LBP and use-ISG values are shown as 1, and a negative ISG
				// setting is shown as 1.
				final int configs[] = {0,0,0,0,0,0,0,0,0};
                configs[CONFIG_INDEX_BATTERY] = mBInfo.getConfig_use_battery();
                configs[CONFIG_INDEX_LBP] = mBInfo.getConfig_lbp();
				configs[CONFIG_INDEX_USB] = mBInfo.getConfig_use_usb();
				configs[CONFIG_INDEX_CHARGING_C] = mBInfo.getConfig_charging_c();
                configs[CONFIG_INDEX_USE_LBP] = mBInfo.getConfig_use_lbp() < 0 ? 1 : mBInfo.getConfig_use_lbp();
                configs[CONFIG_INDEX_USE_ISG] = mBInfo.getConfig_use_isg() < 0 ? 1 : mBInfo.getConfig_use_isg();
                configs[CONFIG_INDEX_SETTING_ISG] = mBInfo.getConfig_setting_isg() >= 0 ? mBInfo.getConfig_setting_isg() : 1;
				configs[CONFIG_INDEX_BLUETOOTH] = mDataManager.getBluetooth_able();
                configs[CONFIG_INDEX_ADAPTER] = mBInfo.getConfig_use_adapter();
				Intent intent = new Intent(mContext,SettingActivity.class);
				intent.putExtra("AAA","TEST");
				intent.putExtra("SETTINGS",configs);
				startActivityForResult(intent,Globals.SETTING_RESULT);

                // The product code falls back to a fixed default when no production date has been
                // received.
                if(mBInfo.getProductionDate() != null) mDataManager.setProductCode(mBInfo.getProductionDate());
                else mDataManager.setProductCode("170613");

                // Stores a changed firmware version in DataManager so it is saved before the
                // settings screen opens.
                if(mBInfo.getFwVersion() != null && mBInfo.getFwVersion().length() > 0)
                {
                    DataManager.VERSION_INFO newInfo = new DataManager.VERSION_INFO(mBInfo.getFwVersion());
                    GLog.w(CLASS_NAME,"FirmwareVersion : " + newInfo.toString());

                    if( !mDataManager.getVersionInfo().equals(newInfo))
                    {
                        GLog.d(CLASS_NAME,"Update old datamanager version" + mDataManager.getVersionInfo().toString());
                        mDataManager.setVersionInfo(newInfo);
                        mDataManager.saveIntanceData(mContext);
                    }
                }
			}
		});
	}


	/**
	 * Turns the settings array into one BatteryIO command per setting and queues them in a single
	 * sendThread call. The adapter command is added only once the adapter setting has been
	 * received, that is, when it is no longer -20.
	 */
	private void sendSetting(int []config)
	{
		List<byte[]> request = new ArrayList<>();
		request.add(BatteryIO.configChargingCurrent(config[CONFIG_INDEX_CHARGING_C]));
		request.add(BatteryIO.configUseUSB(config[CONFIG_INDEX_USB]));
		request.add(BatteryIO.configBatteryLBP(config[CONFIG_INDEX_LBP]));
		request.add(BatteryIO.configUseBattery(config[CONFIG_INDEX_BATTERY]));
		request.add(BatteryIO.configUseLBP(config[CONFIG_INDEX_USE_LBP]));
		request.add(BatteryIO.configUseISG(config[CONFIG_INDEX_USE_ISG]));
		request.add(BatteryIO.configSettingISG(config[CONFIG_INDEX_SETTING_ISG]));

        if(mBInfo.getConfig_use_adapter() != -20)
        {
            request.add(BatteryIO.configUseAdapter(config[CONFIG_INDEX_ADAPTER]));
        }

		mUartService.sendThread((ArrayList<byte[]>) request);
	}

	/**
	 * Creates the scan callbacks that scanBluetooth uses. The legacy LeScanCallback exists only in
	 * mode 1 on API 18+, and the ScanCallback on API 21+. Each reacts only to a device whose
	 * address equals the saved one, by posting to mConnectionHandler.
	 */
	public void createCallbacks()
	{
		Log.d(CLASS_NAME,new Throwable().getStackTrace()[0].getMethodName()+"["+new Throwable().getStackTrace()[0].getLineNumber()+"] ");

		if(mUseBluetooth == 1)
		{
			if(Build.VERSION.SDK_INT >= 18)
			{
				GLog.d(CLASS_NAME,"["+new Throwable().getStackTrace()[0].getLineNumber()+"] init BluetoothAdapter.LeScanCallback");
				mLeScanCallback = new BluetoothAdapter.LeScanCallback()
				{
					@Override
					public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord)
					{
						Log.d(CLASS_NAME,new Throwable().getStackTrace()[0].getMethodName()+"["+new Throwable().getStackTrace()[0].getLineNumber()+"] scanresult mac : "+device.getAddress() + " / " + mDataManager.getAddress());
						if(device.getAddress().equals(mDataManager.getAddress()))
						{
							mConnectionHandler.sendEmptyMessage(0);
							Log.w(CLASS_NAME,"createCallbacks -> mConnectionHandler >>>>>>>>");
						}
					}
				};
			}
		}

		if(Build.VERSION.SDK_INT >= 21)
		{
			GLog.d(CLASS_NAME,"["+new Throwable().getStackTrace()[0].getLineNumber()+"] init ScanCallback");
			mScanCallback = new ScanCallback()
			{
				@Override
				@TargetApi(Build.VERSION_CODES.LOLLIPOP)
				public void onScanResult(int callbackType, ScanResult result)
				{
					super.onScanResult(callbackType, result);
					Log.d(CLASS_NAME,new Throwable().getStackTrace()[0].getMethodName()+"["+new Throwable().getStackTrace()[0].getLineNumber()+"] device info : "+result.getDevice().getName() + " " + result.getDevice().getAddress());
					// Results without a device name are ignored before the address is compared.
					if(result.getDevice().getName() != null)
					{
						try
						{
							if (result.getDevice().getAddress().equals(mDataManager.getAddress()))
							{
								mConnectionHandler.sendEmptyMessage(0);
								Log.w(CLASS_NAME, "ScanCallback -> mConnectionHandler >>>>>>>>");
							}
						} catch (NullPointerException e){
							e.printStackTrace();
						}
					}
				}

				@Override
				public void onBatchScanResults(List<ScanResult> results) {
					Log.d(CLASS_NAME,new Throwable().getStackTrace()[0].getMethodName()+"["+new Throwable().getStackTrace()[0].getLineNumber()+"] ");
				}

				@Override
				public void onScanFailed(int errorCode) {
					super.onScanFailed(errorCode);
					Log.d(CLASS_NAME,new Throwable().getStackTrace()[0].getMethodName()+"["+new Throwable().getStackTrace()[0].getLineNumber()+"] ");
				}
			};
		}
	}

	/**
	 * Starts or stops scanning, preferring the API 21 scanner when both it and its callback exist
	 * and otherwise using the legacy adapter scan; with neither callback it does nothing.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void scanBluetooth(boolean enable)
	{
		Log.d(CLASS_NAME,new Throwable().getStackTrace()[0].getMethodName()+"["+new Throwable().getStackTrace()[0].getLineNumber()+"] ");
		if(enable)
		{
			if(mScanCallback != null && mBluetoothLeScanner != null)
			{
				GLog.d(CLASS_NAME,"["+new Throwable().getStackTrace()[0].getLineNumber()+"] Scan Start(1)");
				mBluetoothLeScanner.startScan(mScanCallback);
			}
			else if(mLeScanCallback != null){
				GLog.d(CLASS_NAME,"["+new Throwable().getStackTrace()[0].getLineNumber()+"] Scan Start(2)");
				mBluetoothAdapter.startLeScan(mLeScanCallback);
			}
		}
		else
		{
			if (mScanCallback != null && mBluetoothLeScanner != null)
			{
				mBluetoothLeScanner.stopScan(mScanCallback);
			} else if (mLeScanCallback != null) {
				mBluetoothAdapter.stopLeScan(mLeScanCallback);
			}
		}
	}

	/**
	 * Binds UartService with BIND_AUTO_CREATE; the service reference arrives later in
	 * mServiceConnection, so mUartService is null until then.
	 */
	private void service_init() {
		Intent bindIntent = new Intent(getApplicationContext(), UartService.class);
		boolean bind_ret =bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
		GLog.d(CLASS_NAME,"bind result : "+ bind_ret);
	}

	//UART service connected/disconnected
	private ServiceConnection mServiceConnection = new ServiceConnection()
	{
		// Initializes the bound service; if that fails it starts scanning, and if it succeeds it
		// connects to the saved address, with the outcome reported by the broadcasts handled in
		// UARTStatusChangeReceiver.
		public void onServiceConnected(ComponentName className, IBinder rawBinder)
		{
			mUartService = ((UartService.LocalBinder) rawBinder).getService();
			if (!mUartService.initialize())
			{
				GLog.d(CLASS_NAME, "UART Service init failed");
				scanBluetooth(true);
			}
			else
			{
				GLog.d(CLASS_NAME, "UART Service init success");
				if (!mUartService.connect(mDataManager.getAddress())) {
				}

			}
		}
		// Drops the service reference after disconnecting and closing it, so later null checks
		// skip service calls.
		public void onServiceDisconnected(ComponentName classname)
		{
			GLog.e(CLASS_NAME,"onServiceDisconnected");
			if(mUartService != null)
			{
				mUartService.disconnect();
				mUartService.close();
				mUartService = null;
			}
		}
	};

	/**
	 * Receives a message when a scan finds the saved address; it only stops the scan, and logs
	 * instead when the service is not bound yet.
	 */
	public Handler mConnectionHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			Log.d(CLASS_NAME,new Throwable().getStackTrace()[0].getMethodName()+"["+new Throwable().getStackTrace()[0].getLineNumber()+"] ");
			if(mUartService != null)
			{
				scanBluetooth(false);
			}
			else GLog.e(CLASS_NAME,"["+new Throwable().getStackTrace()[0].getLineNumber()+"] uartservice null!!");
		}
	};
	/**
	 * Counts delayed service-discovery retries after unsupported-UART reports; reset in onResume
	 * and after the retries run out.
	 */
	private int discover_retry_count=0;
	/**
	 * Only logged by the reconnect task and reset in onResume; nothing in this class increments
	 * it.
	 */
	private int recover_connection_count=0;

	/**
	 * Lists the actions the local receiver handles; the link-loss action text ends with a
	 * semicolon and the receiver compares against the same text, so a sender must use exactly that
	 * string.
	 */
	public static IntentFilter makeGattUpdateIntentFilter()
	{
        Log.d("",new Throwable().getStackTrace()[0].getMethodName()+"["+new Throwable().getStackTrace()[0].getLineNumber()+"] ");

		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.tibet.geeview.service.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.tibet.geeview.service.ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("com.tibet.geeview.service.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("com.tibet.geeview.service.ACTION_DATA_AVAILABLE");
		intentFilter.addAction("com.tibet.geeview.service.DEVICE_DOES_NOT_SUPPORT_UART");
		intentFilter.addAction("com.tibet.geeview.service.ACTION_READ_RSSI");
		intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		intentFilter.addAction("com.tibet.geeview.service.LINKLOSS_FOUND;");

		return intentFilter;
	}
	/**
	 * Dispatches UartService broadcasts by action. Each action has its own if rather than else-if,
	 * so every intent is tested against all of them, and UI work is moved onto the main thread
	 * with runOnUiThread.
	 */
	private final BroadcastReceiver UARTStatusChangeReceiver = new BroadcastReceiver()
	{
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Bond-state changes are only logged.
			if(action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED))
				GLog.d(CLASS_NAME,action + " state : " + mUartService.getDevice().getBondState());

			// Starts the once-a-second connection poll and hides any disconnect snackbar that is
			// still showing.
			if (action.equals("com.tibet.geeview.service.ACTION_GATT_CONNECTED"))
			{
				GLog.i(CLASS_NAME,action);
				mConnectionCheckHandler.sendEmptyMessage(0);
				runOnUiThread(new Runnable() {
					public void run()
					{
						if(mSnackbar.isShown())
							mSnackbar.dismiss();

						GLog.d(CLASS_NAME,"["+new Throwable().getStackTrace()[0].getLineNumber()+"] GATT_CONNECTED");
					}
				});
			}

			// Closes the receive dialog, then, unless a DFU run is active or the disconnect
			// snackbar is already up, stops both service threads and tries once to reconnect to
			// the saved address 500 ms later.
			if (action.equals("com.tibet.geeview.service.ACTION_GATT_DISCONNECTED"))
			{
				GLog.i(CLASS_NAME,action);
				runOnUiThread(new Runnable() {
					public void run()
					{
						if(mRecvDialog != null && mRecvDialog.isShowing()){
							mRecvDialog.dismiss();
						}

						if(!UpdateStart)
						{
							if (!mSnackbar.isShown())
							{
								GLog.w(CLASS_NAME,"stopFast");
								mUartService.stopFastThread();
								GLog.w(CLASS_NAME,"stopSlow");
								mUartService.stopSlowThread();

								new Handler().postDelayed(new Runnable() {
									@Override
									public void run()
									{
                                        if( mUartService.connect(mDataManager.getAddress()))
                                        {
                                            GLog.i("Reconnect","Reconnect Success!!!! " + recover_connection_count);
                                        }
                                        else
                                        {
                                            GLog.e("Reconnect","Reconnect Failed!!!! " + recover_connection_count);
                                        }
								    }
								},500);
							}
						}
					}
				});
			}

			// Stops scanning and enables TX notifications; only when that succeeds does it ask the
			// service to check for link loss 500 ms later. Exceptions are caught and logged so the
			// receiver keeps working.
			if (action.equals("com.tibet.geeview.service.ACTION_GATT_SERVICES_DISCOVERED"))
			{
				GLog.i(CLASS_NAME,action);
				try
				{
					scanBluetooth(false);
					if(!mUartService.enableTXNotification()){
						GLog.i(CLASS_NAME,"UartService EnableTXNotification == false");
                        return;
                    }
                    else GLog.i(CLASS_NAME,"UartService EnableTXNotification == true");

					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() { mUartService.checkLinkLoss(); }
					},500);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}

			// Starts the slow and fast service threads and restarts the UI (50 ms), log (50 ms),
			// receive-check (1 s) and connection-check loops; clearing each handler first keeps a
			// loop from running twice.
			if(action.equals("com.tibet.geeview.service.LINKLOSS_FOUND;"))
			{
				mUartService.initSlowThread();
				mUartService.startSlowThread();

				mUartService.initFastThread();
				mUartService.startFastThread();

				mUIHandler.removeCallbacksAndMessages(null);
				mUIHandler.sendEmptyMessageDelayed(0,50);

				mLogHandler.removeCallbacksAndMessages(null);
				mLogHandler.sendEmptyMessageDelayed(0,50);

				mReceiveCheckHandler.removeCallbacksAndMessages(null);
				mReceiveCheckHandler.sendEmptyMessageDelayed(0,1000);
				mRecvCnt = 0;

				mConnectionCheckHandler.removeCallbacksAndMessages(null);
				mConnectionCheckHandler.sendEmptyMessage(0);
			}

			// Decodes one item from the payload and stores its value in mBInfo according to its
			// type code. Any exception, including one from a payload that does not decode, is
			// caught and printed, so a bad packet drops only that item.
			if (action.equals("com.tibet.geeview.service.ACTION_DATA_AVAILABLE"))
			{
				final byte[] txValue = intent.getByteArrayExtra("com.tibet.geeview.service.EXTRA_DATA");
				runOnUiThread(new Runnable() {
					public void run() {
						try {
							String text = new String(txValue, "UTF-8");
							GLog.i(CLASS_NAME,"["+new Throwable().getStackTrace()[0].getLineNumber()+"] Rcv " + text);
							if(BatteryIO.byteToItemVersion(txValue) != null)
							{
								BatteryIO.BATTERYITEM temp = BatteryIO.byteToItem(txValue);
								if(temp != null)
								{
									// item type codes as sent by the battery board
									switch (temp.getType())
									{
										// A negative status is logged as an error and nothing
										// further is done with it.
										case 1:
											mBInfo.setStatus(temp.getValue());
											if(mBInfo.getStatus() < 0)
											{
												GLog.i(CLASS_NAME,">>>>>>>>>>>>Err ACTION_DATA_AVAILABLE");
												break;
											}
											GLog.i(CLASS_NAME,">>>>>>>>>>>>OK ACTION_DATA_AVAILABLE");
											break;
										// The board ID fixes capacity through setDefaultCapacity
										// and the page layout. Boards 2 and 3 get two pages with
										// indicators unless the OEM equals the one tested; that
										// OEM falls through into the default branch and gets a
										// single page with hidden indicators, as do all other
										// boards.
										case 200:
                                            mBInfo.setBoardID(temp.getValue());
											mDataManager.setBoard_id(temp.getValue());
                                            setDefaultCapacity();

											switch (mBInfo.getBoardID()){
												case 2:
												case 3:
													if (mDataManager.getOemID() != Globals.OEM_IROAD) {
														iv.setVisibility(View.VISIBLE);
														iv2.setVisibility(View.VISIBLE);
														mPagerAdapter = new pagerAdapter(getSupportFragmentManager());
														mViewPager.setAdapter(mPagerAdapter);
														mViewPager.setCurrentItem(0);
														mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
															@Override
															public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
															}

															@Override
															public void onPageScrollStateChanged(int state) {
															}

															@Override
															public void onPageSelected(int position) {
																// Selecting a page updates the toolbar title and
																// pulses the matching page indicator.
																Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.scale_animation);

																switch (position) {

																	case 0:
																		mTvToolbar.setText(getResources().getString(R.string.info_title));
																		iv.setImageResource(R.drawable.ic_page_indicator_sel);
																		iv2.setImageResource(R.drawable.ic_page_indicator_nor);
																		iv.startAnimation(anim);
																		break;
																	case 1:
																		mTvToolbar.setText(getResources().getString(R.string.detail_title));
																		iv.setImageResource(R.drawable.ic_page_indicator_nor);
																		iv2.setImageResource(R.drawable.ic_page_indicator_sel);
																		iv2.startAnimation(anim);
																		break;
																}
																GLog.d(CLASS_NAME, String.format("View Page Position = %d", position));
															}
														});
														break;
													}
												default:
													mMaxPage = 1;
													mPagerAdapter = new pagerAdapter(getSupportFragmentManager());
													mViewPager.setAdapter(mPagerAdapter);
													mViewPager.setCurrentItem(0);
													iv.setVisibility(View.INVISIBLE);
													iv2.setVisibility(View.INVISIBLE);
													break;
											}
                                            mInfoContainer.setBorad_id(mBInfo.getBoardID());
											break;
										case 201:
											mBInfo.setFwVersion(temp.getstrValue());
											break;
										case 202:
											mBInfo.setInput_c(temp.getValue());
											break;
										case 203:
											mBInfo.setInput_v(temp.getValue());
											break;
										case 204:
											mBInfo.setOutput_c(temp.getValue());
											break;
										case 205:
											mBInfo.setOutput_v(temp.getValue());
											break;
										case 206:
											mBInfo.setTemperature(temp.getValue());
											break;
										case 207:
											mBInfo.setIs_charging(temp.getValue());
											break;
										case 208:
											mBInfo.setIs_discharging(temp.getValue());
											break;
										case 209:
											if(mBInfo.getUsing_bypass() != temp.getValue())
											{
												mBInfo.setUsing_bypass(temp.getValue());
											}
											break;
										case 210:
											if(mBInfo.getUsing_adapter() != temp.getValue())
											{
												mBInfo.setUsing_adapter(temp.getValue());
											}
											break;
										case 211:
											mBInfo.setIs_fullCharged(temp.getValue());
											break;
										// A new charging-current config also resets the trickle
										// threshold through message 1 of mTrikleChargeHandler.
										case 212:
											mBInfo.setConfig_charging_c(temp.getValue());
											Message msg = mTrikleChargeHandler.obtainMessage(1);
											mTrikleChargeHandler.sendMessage(msg);
											break;
										// In non-debuggable builds a use-battery value other than
										// 1 triggers an immediate command setting it to 1; the
										// received value is still stored, and a later reading
										// replaces it.
										case 213:
											if( !GLog.isDebuggable(mContext) && temp.getValue() != 1)
											{
												GLog.w(CLASS_NAME,"CONFIG USE BATTERY IS disabled in Release mode, Try to enable this config.");
												List<byte[]> list = new ArrayList<>();
												list.add(BatteryIO.configUseBattery(1));
												mUartService.sendThread((ArrayList<byte[]>)list);
											}
											mBInfo.setConfig_use_battery(temp.getValue());
											break;
										case 214:
											mBInfo.setConfig_use_usb(temp.getValue());
											break;
										case 215:
											mBInfo.setConfig_lbp(temp.getValue());
											break;
										case 217:
											mBInfo.setFirstConnectDate(temp.getstrValue());
											break;
										case 219:
											mBInfo.setFwVersionDate(temp.getstrValue());
											break;
										case 221:
											mBInfo.setSerialNumber1st(temp.getstrValue());
											break;
										case 222:
											mBInfo.setSerialNumber2nd(temp.getstrValue());
											break;
										case 223:
											mBInfo.setBatteryChargingTime(temp.getstrValue());
											String times[] = mBInfo.getBatteryChargingTime().split(",");
											break;
										case 224:
											mBInfo.setBatteryDisChargingTime(temp.getstrValue());
											break;
										case 225:
											mBInfo.setNeutralityTime(temp.getstrValue());
											break;
										case 226:
											mBInfo.setTimeSyncDate(temp.getstrValue());
											break;
										case 227:
											mBInfo.setTimeSyncTime(temp.getstrValue());
											break;
										case 228:
											mBInfo.setBattery_watt(temp.getValue());
											break;
										case 229:
											mBInfo.setConfig_use_lbp(temp.getValue());
											break;
										case 230:
											mBInfo.setProductionDate(temp.getstrValue());
											break;
										case 231:
											mBInfo.setConfig_use_isg(temp.getValue());
											break;
										case 232:
											mBInfo.setConfig_setting_isg(temp.getValue());
											break;
										case 233:
											// The pairing check value is shown in a long snackbar
											// as well as stored.
											mBInfo.setCheckpairing(temp.getValue());
											Snackbar.make(findViewById(R.id.battery_layout),"페어링 체크 값 = " + mBInfo.getCheckPairing(),Snackbar.LENGTH_LONG).show();
											break;
                                        // A capacity of 0 or less is also stored as the cell 1
                                        // value.
                                        case 236:
                                            mBInfo.setBattery_capacity(temp.getValue());
											if(mBInfo.getBattery_capacity() <= 0)
												mBInfo.setBattery_cel_1(temp.getValue());
                                            break;
                                        case 241:
											mBInfo.setBattery_cel_1(temp.getValue());
                                            break;
                                        case 242:
											mBInfo.setBattery_cel_2(temp.getValue());
                                            break;
                                        case 243:
											mBInfo.setBattery_cel_3(temp.getValue());
                                            break;
                                        case 244:
											mBInfo.setBattery_cel_4(temp.getValue());
                                            break;
                                        case 245:
                                            mBInfo.setMicom_version(temp.getValue());
                                            break;
                                        case 246:
                                            mBInfo.setConfig_use_adapter(temp.getValue());
                                            break;
										default:
											break;
									}

									// Every decoded item resets the watchdog; before the first
									// complete data set it also ticks the signal check, which
									// starts the progress stages.
									setWdt_count(0);
									if(!mFirstConn)
									{
										CheckItem(CHECK_ID_RSSI);
									}
								}
							}
						} catch (Exception e){
							e.printStackTrace();
						}
					}
				});
			}
			// While fewer than two retries have run, schedules another service discovery 2 s
			// later; the counter rises inside the delayed task. Otherwise it resets the counter
			// and sets the snackbar to a disconnect message whose action finishes the activity.
			if (action.equals("com.tibet.geeview.service.DEVICE_DOES_NOT_SUPPORT_UART")){
				GLog.e(CLASS_NAME,"Device doesn't support UART. Disconnecting");
				if(discover_retry_count < 2){
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							GLog.d("DISCOVER","Retry Discover Service " + discover_retry_count );
							if (mUartService != null) {
								mUartService.discoverService();
							}
							discover_retry_count++;
						}
					},2000);
				}
				else
				{
					discover_retry_count=0;
					GLog.e("DISCOVER","Failed to get Service");
					mSnackbar.setText(getResources().getText(R.string.Bluetooth_disconnected)).setDuration(Snackbar.LENGTH_INDEFINITE).setAction(getResources().getText(R.string.info_disconnect_ok), new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							GLog.d(CLASS_NAME,"ACTION_GATT_DISCONNECTED Finish");
							finish();
						}
					});
				}
			}
			// Keeps up to six readings: once the list holds more than five the oldest is dropped
			// before the new one is added. Example: -60, -62, -64, -66, -68 and -70 average to
			// -65; a seventh reading of -72 drops -60 and gives -67. The division is integer
			// division.
			if(action.equals("com.tibet.geeview.service.ACTION_READ_RSSI"))
			{
				int rssi = intent.getIntExtra("com.tibet.geeview.service.INTENT_RSSI_VALUE",0);
				int buletooth_state = intent.getIntExtra("com.tibet.geeview.service.INTENT_RSSI_STATUS",0);
                int nTempRssi =0;

                if(mRssiValueList.size() > 5)
                {
                    mRssiValueList.remove(0);
                    mRssiValueList.add(rssi);
                }
                else
                {
                    mRssiValueList.add(rssi);
                }

                for (int i=0; i < mRssiValueList.size(); i++)
                {
                    nTempRssi+= mRssiValueList.get(i);
                }

                nTempRssi = nTempRssi / mRssiValueList.size();

				mRssiValue = nTempRssi;
			}
		}
	};


    /**
     * Polls once a second while the service reports connected; on the first poll that finds it
     * disconnected it sends a local GATT_DISCONNECTED broadcast and stops polling until restarted.
     * With no bound service it keeps polling.
     */
    private Handler mConnectionCheckHandler = new Handler(){
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);

            if(mUartService != null && !mUartService.isConnected())
            {
                Intent intent = new Intent("com.tibet.geeview.service.ACTION_GATT_DISCONNECTED");
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
            }
            else mConnectionCheckHandler.sendEmptyMessageDelayed(0,1000);
        }
    };

	/**
	 * Set while a low-battery warning is active; message 0 of mBatteryWarningHandler clears it.
	 */
	private boolean isWarnning = false;
	/**
	 * Message 1 shows the low-battery dialog unless another dialog is up, a warning is already
	 * active, or the dialog object still exists; message 0 re-arms it. SetBatteryRate sends one or
	 * the other every tick, so after the user closes it the dialog returns only after the rate has
	 * gone above 5 or charging has started and then conditions repeat.
	 */
	private Handler mBatteryWarningHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what)
			{
				case 0:
					isWarnning =false;
					break;
				case 1:
					if((checkBatteryDialog != null && checkBatteryDialog.isShowing()) ||
					   (updatedialog != null && updatedialog.isShowing()) ||
					   (mSearchDialog != null && mSearchDialog.isShowing()) ||
					   (mSettingdialog != null && mSettingdialog.isShowing())||
					   isWarnning || LowBatteryDialog != null ) return;

					AlertDialog.Builder builder= new AlertDialog.Builder(mContext,R.style.DialogStyle);
					builder.setTitle(getString(R.string.info_warning_battery_title));
					builder.setIcon(R.drawable.ic_popup_warning);
					builder.setMessage(getString(R.string.info_warning_battery));

					builder.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							LowBatteryDialog.dismiss();
							LowBatteryDialog = null;
						}
					});

					LowBatteryDialog = builder.create();
					LowBatteryDialog.show();
					isWarnning =true;
					break;
			}
		}
	};

	/**
	 * Collects output-current samples once a second, counting only raw readings above 30, and
	 * requests a fresh reading each time until five samples are held; then it stores their mean,
	 * which lets SetDisChargingTimeValue produce an estimate.
	 */
	private Handler mOutput_C_CheckHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			if (mBInfo.getOutput_c() > 30) {
				DisChargingTimeCurrentList.add(BatteryIO.CalculateOutputCurrent(mBInfo.getOutput_c()));
			}

			if (DisChargingTimeCurrentList.size() < 5) {
				List<byte[]> request = new ArrayList<>();
				request.add(BatteryIO.requestOutCurrent());
				mUartService.sendThread((ArrayList<byte []>) request);
				mOutput_C_CheckHandler.sendEmptyMessageDelayed(0,1000);
			}
			else {
				GLog.d(CLASS_NAME,">>>>>>>>>>>>>>>>>>>>>>>DisCharging Receive OK");
				mavgDischargimgCurrent = getDisChargingCurrent();
			}
		}
	};

	/**
	 * Watchdog ticked each second from onResume until onPause; every decoded item resets it to 0.
	 * After more than 20 silent seconds while the check or connecting dialog is up, it disconnects
	 * and finishes. After more than 60 it disconnects and either finishes, if such a dialog is up,
	 * or shows the disconnect snackbar.
	 */
	int wdt_count = 0;
	private Handler mWdtHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);

			wdt_count++;

			if(wdt_count > 60)
			{
				if(mUartService != null) {
					mUartService.disconnect();
				}

				if((checkBatteryDialog != null && checkBatteryDialog.isShowing()) || (mSearchDialog != null && mSearchDialog.isShowing())){
					Toast.makeText(mContext,getString(R.string.connect_fail_msg),Toast.LENGTH_LONG).show();
					finish();
				}
				else disconnect_message();
			}
			else if(wdt_count > 20)
			{
				if((checkBatteryDialog != null && checkBatteryDialog.isShowing()) || (mSearchDialog != null && mSearchDialog.isShowing()))
				{
					if(mUartService != null)
						mUartService.disconnect();

					Toast.makeText(mContext,getString(R.string.connect_fail_msg),Toast.LENGTH_LONG).show();
					finish();
				}
			}

			mWdtHandler.sendEmptyMessageDelayed(0,1000);

		}
	};

	/**
	 * Requests every item still missing, meaning null or empty strings and -20 for numbers, and
	 * repeats every 1.5 s; once nothing is missing it stops rescheduling. The reschedule is queued
	 * before the send so the loop continues even if the send takes time.
	 */
	private Handler mReceiveCheckHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);

            List<byte []> request = new ArrayList<>();

            if(mBInfo.getFwVersion() == null || mBInfo.getFwVersion().length() ==0)
            {
                 request.add(BatteryIO.requestFWVersion());
            }
            if(mBInfo.getFwVersionDate() == null || mBInfo.getFwVersionDate().length() ==0)
            {
                 request.add(BatteryIO.requestFWVersionDate());
            }
            if(mBInfo.getProductionDate() == null || mBInfo.getProductionDate().length() ==0)
            {
                 request.add(BatteryIO.requestProductionDate());
            }
            if(mBInfo.getFirstConnectDate() != null && mBInfo.getFirstConnectDate().length() ==0)
            {
            }

            if(mBInfo.getBoardID() == -20)
            {
                 request.add(BatteryIO.requestBoardID());
            }

            if(mBInfo.getConfig_use_battery() == -20)
            {
                 request.add(BatteryIO.requestConfigUseBattery());
            }
            if(mBInfo.getConfig_charging_c() == -20)
            {
                 request.add(BatteryIO.requestConfigChargingCurrent());
            }
            if(mBInfo.getConfig_lbp() == -20)
            {
                 request.add(BatteryIO.requestConfigBatteryLBP());
            }
            if(mBInfo.getConfig_use_usb() == -20)
            {
                request.add(BatteryIO.requestConfigUseUsb());
            }
            if(mBInfo.getConfig_use_lbp() == -20)
            {
                request.add(BatteryIO.requestConfigUseLBP());
            }

            if(mBInfo.getConfig_use_isg() == -20)
            {
                request.add(BatteryIO.requestConfigUseISG());
            }

            if(mBInfo.getConfig_setting_isg() == -20)
            {
                request.add(BatteryIO.requestConfigSettingISG());
            }

			if(request.size() > 0)
			{
				mReceiveCheckHandler.sendEmptyMessageDelayed(0,1500);
				mUartService.sendThread((ArrayList<byte []>) request);

				GLog.w(CLASS_NAME,">>>>>>>>>>>>>>>>>>>>>>>ReceiveHandler Send");
			}
			else
			{
				GLog.d(CLASS_NAME,">>>>>>>>>>>>>>>>>>>>>>>Receive OK");
			}

		}
	};

	/**
	 * Sends a single production-date request per message.
	 */
	private Handler mTimeReciveHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			List<byte []> request = new ArrayList<>();
			request.add(BatteryIO.requestProductionDate());
			mUartService.sendThread((ArrayList<byte []>) request);
		}
	};

	/**
	 * Every 20 s converts the raw readings with the conversion family that matches the board and
	 * OEM and appends them to the log. Cells 1 to 3 are logged as differences of adjacent stacked
	 * readings, and cell 4 is reduced by 0.016 times the input current; on paths other than boards
	 * 2 and 3 with the tested OEM the cell values stay 0.0.
	 */
	private Handler mLogHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			double Cell_1 = 0.0;
			double Cell_2 = 0.0;
			double Cell_3 = 0.0;
			double Cell_4 = 0.0;
			double nOutputVoltage;
			int nOutputCurrent;
			double nInputCurrent;
			double nInputVoltage;

			if(mBInfo.getBoardID() == 2 || mBInfo.getBoardID() == 3)
			{
				if(mDataManager.getOemID() == Globals.OEM_GNET)
				{
					nInputVoltage = BatteryIO.CalculateInputVoltageNew(mBInfo.getInput_v());
					nOutputVoltage = BatteryIO.CalculateCell1(mBInfo.getBattery_cel_1());
					nOutputCurrent = BatteryIO.CalculateOutputCurrentNew(mBInfo.getOutput_c());
					nInputCurrent = BatteryIO.CalculateInputCurrentNew(mBInfo.getInput_c());

					Cell_1 = BatteryIO.CalculateCell1(mBInfo.getBattery_cel_1());
					Cell_2 = BatteryIO.CalculateCell2(mBInfo.getBattery_cel_2());
					Cell_3 = BatteryIO.CalculateCell3(mBInfo.getBattery_cel_3());
					Cell_4 = BatteryIO.CalculateCell4(mBInfo.getBattery_cel_4());

					Cell_4 -= (0.016 * nInputCurrent);
				}
				else
				{
					nInputVoltage = BatteryIO.CalculateInputVoltageNew(mBInfo.getInput_v());
					nOutputVoltage = BatteryIO.CalculateOutputVoltageNew(mBInfo.getOutput_v());
					nOutputCurrent = BatteryIO.CalculateOutputCurrentNew(mBInfo.getOutput_c());
					nInputCurrent = BatteryIO.CalculateInputCurrentNew(mBInfo.getInput_c());
				}
			}
			else if(mBInfo.getBoardID() == 8 || mBInfo.getBoardID() == 9)
			{
				nInputVoltage = BatteryIO.CalculateInputVoltageNew(mBInfo.getInput_v());
				nOutputVoltage = BatteryIO.CalculateOutputVoltageNew(mBInfo.getOutput_v());

				nOutputCurrent = BatteryIO.CalculateOutputCurrentNew(mBInfo.getOutput_c());
				nInputCurrent = BatteryIO.CalculateInputCurrentNew(mBInfo.getInput_c());
			}
			else
			{
				nOutputVoltage = BatteryIO.CalculateOutputVoltage(mBInfo.getOutput_v());
				nInputVoltage = BatteryIO.CalculateInputVoltage(mBInfo.getInput_v());
				nOutputCurrent = BatteryIO.CalculateOutputCurrent(mBInfo.getOutput_c());
				nInputCurrent = BatteryIO.CalculateInputCurrent(mBInfo.getInput_c());
			}

            if(mDataManager.getAddress() != null)
                appendLog(String.format("Battery Adress : %s",mDataManager.getAddress()));

			if(mBInfo.getBattery_watt() > 0)
				appendLog(String.format("Battery Watt : %dWh",mBInfo.getBattery_watt()));

			if(mBInfo.getOutput_v() > 0)
				appendLog(String.format("Output Voltage : %.1fV / BT : %d",nOutputVoltage,mBInfo.getBattery_cel_1()));
			// Output current is logged only for raw readings of at least 30 while discharging;
			// input values only while charging.
			if(mBInfo.getOutput_c() > 0 && mBInfo.getOutput_c() >= 30  && mBInfo.getIs_discharging() == 1)
				appendLog(String.format("Output Current : %dmA / BT : %d",nOutputCurrent,mBInfo.getOutput_c()));
			if(mBInfo.getInput_c() > 0 && mBInfo.getIs_charging() == 1)
				appendLog(String.format("Input Current : %.1fA / BT : %d",nInputCurrent,mBInfo.getInput_c()));

			if(mBInfo.getInput_v() > 0 && mBInfo.getIs_charging() == 1)
				appendLog(String.format("Input Voltage : %.1fV / BT : %d",nInputVoltage,mBInfo.getInput_v()));

			if(mavgBatteryRate > 0)
				appendLog(String.format("Battery percent : %d%%",mavgBatteryRate));

			if(mBInfo.getBattery_cel_1() > 0)
				appendLog(String.format("Battery Cell 1 : %.2fV",Cell_1 - Cell_2));
			if(mBInfo.getBattery_cel_2() > 0)
				appendLog(String.format("Battery Cell 2 : %.2fV",Cell_2 - Cell_3));
			if(mBInfo.getBattery_cel_3() > 0)
				appendLog(String.format("Battery Cell 3 : %.2fV",Cell_3 - Cell_4));
			if(mBInfo.getBattery_cel_4() > 0)
				appendLog(String.format("Battery Cell 4 : %.2fV",Cell_4));

			mLogHandler.sendEmptyMessageDelayed(0,20000);

			if(mUartService != null) {
			}
		}
	};

	/**
	 * Runs each second. Once mBInfo has all data it enables settings and recomputes every display
	 * value. The first time the container is also complete, it either reopens the check dialog
	 * (after a receive dialog) or completes the remaining checks, closes the connecting dialog
	 * after 300 ms, starts the firmware check on API 21+, and marks the container ready.
	 */
	private Handler 	mUIHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if(mBInfo.isRecvAllData())
			{
				mButtonSetting.setEnabled(true);
				setBatteryInfoItem();
				if (mInfoContainer.getAlldata())
				{
					if(mRecvDialog != null)
					{
						if (mRecvDialog.isShowing())
						{
							mRecvDialog.dismiss();
							if(!mFirstConn)
							{
								createCheckDialog();
								mFirstConn = true;
							}
						}
					}
					else
					{
						if(!mFirstConn)
						{
							CheckItem(CHECK_ID_CONFIGS);
							CheckItem(CHECK_ID_INPUT);
							CheckItem(CHECK_ID_OUTPUT);
							CheckItem(CHECK_ID_TEMPERATURE);

							if(mSearchDialog != null && mSearchDialog.isShowing()) {
								new Handler().postDelayed(new Runnable() {
									@Override
									public void run()
									{
										mSearchDialog.dismiss();
										if(Build.VERSION.SDK_INT >= 21) UpdateFirmware();
									}
								},300);
							}

							mInfoContainer.setReady(true);
							mFirstConn =true;
						}
					}
				}
			}
			else
			{
				// Post-increment: starting from 0 the test fails six times and fires on the
				// seventh straight tick, when the old value is 6, then the count starts again.
				if(mRecvCnt++ > 5) {
					if(mUartService != null) {
						mUartService.disconnect();
					}
					mRecvCnt = 0;
				}
			}

			mUIHandler.sendEmptyMessageDelayed(0,1000);

			if(mUartService != null) {
			}
		}
	};

	int test =0;

	private boolean isTrikle = false;
	private double mTrikleInput_c;
	/**
	 * Message 1 sets the input-current threshold: 7.0 when the charging-current config is 0,
	 * otherwise 6.0. Message 2 converts the raw input current passed in obj and sets isTrikle;
	 * both alternatives of the test require a rate of at least 95, so isTrikle ends up true
	 * exactly when mavgBatteryRate is 95 or more. Message 0 clears it.
	 */
	private Handler mTrikleChargeHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch(msg.what)
			{
				case 0:
					isTrikle =false;
					break;
				case 1:
					mTrikleInput_c = 7.0;
					if( mBInfo.getConfig_charging_c() == 0)
						mTrikleInput_c =7.0;
					else mTrikleInput_c =6.0;
					break;
				case 2:

					double remainCurrent = BatteryIO.CalculateInputCurrent((Integer) msg.obj);

					if( !((remainCurrent < mTrikleInput_c -2.0 && mBInfo.getUsing_adapter() == 0  && mavgBatteryRate >= 95)|| (mavgBatteryRate >= 95)))
					{
						isTrikle = false;
					}
					else isTrikle = true;
					break;
			}
		}
	};

	private boolean bDisCharging_Start =false;
	private boolean bCharging_Start =false;

	/**
	 * Converts raw output readings for display. On boards 2 and 3 with the tested OEM, output
	 * voltage comes from cell 1's stacked reading, and the four cells are differences of adjacent
	 * stacked readings with cell 4 reduced by 0.016 times input current. Example: stacked 13.2,
	 * 9.9, 6.6 and 3.3 at 0 A give 3.3 V per cell. Every path here stores -1 as the bad cell.
	 */
	private void SetOutputCurrentVoltage()
	{
		int nOutputCurrent;
		double nOutputVoltage;

		if(mBInfo.getBoardID() == 2 || mBInfo.getBoardID() == 3)
		{
			if(mDataManager.getOemID() == Globals.OEM_GNET) {
				double nInputCurrent = BatteryIO.CalculateInputCurrent(mBInfo.getInput_c());

				nOutputCurrent = BatteryIO.CalculateOutputCurrent(mBInfo.getOutput_c());

				nOutputVoltage = BatteryIO.CalculateCell1(mBInfo.getBattery_cel_1());
				double Cell_1 = BatteryIO.CalculateCell1(mBInfo.getBattery_cel_1());
				double Cell_2 = BatteryIO.CalculateCell2(mBInfo.getBattery_cel_2());
				double Cell_3 = BatteryIO.CalculateCell3(mBInfo.getBattery_cel_3());
				double Cell_4 = BatteryIO.CalculateCell4(mBInfo.getBattery_cel_4());

				Cell_4 -= (0.016 * nInputCurrent);

				double Cell[] = new double[]{Cell_1 - Cell_2, Cell_2 - Cell_3, Cell_3 - Cell_4, Cell_4};
				int badCell_index = -1;

				// the inspection result is not applied; the bad cell stays unset
				if(mBInfo.getIs_charging() == 0)
					InspectionCell(Cell);

                mInfoContainer.setBad_cell(badCell_index);

				mInfoContainer.setCell_1(Cell[0]);
				mInfoContainer.setCell_2(Cell[1]);
				mInfoContainer.setCell_3(Cell[2]);
				mInfoContainer.setCell_4(Cell[3]);
			}
			else
			{
				nOutputCurrent = BatteryIO.CalculateOutputCurrent(mBInfo.getOutput_c());
				nOutputVoltage = BatteryIO.CalculateOutputVoltageNew(mBInfo.getOutput_v());
                mInfoContainer.setBad_cell(-1);
			}
		}
		else if(mBInfo.getBoardID() == 8 || mBInfo.getBoardID() == 9)
		{
			nOutputCurrent = BatteryIO.CalculateOutputCurrent(mBInfo.getOutput_c());
			nOutputVoltage = BatteryIO.CalculateOutputVoltageNew(mBInfo.getOutput_v());
            mInfoContainer.setBad_cell(-1);
		}
		else
		{
			nOutputCurrent = BatteryIO.CalculateOutputCurrent(mBInfo.getOutput_c());
			nOutputVoltage = BatteryIO.CalculateOutputVoltage(mBInfo.getOutput_v());
            mInfoContainer.setBad_cell(-1);
		}

		mInfoContainer.setOutput_v(nOutputVoltage);
		mInfoContainer.setOutput_c(nOutputCurrent);
	}


    /**
     * Converts raw input readings, forcing current to 0 when not charging. While the battery is
     * not full and voltage arrives with no current, it counts ticks. With LBP on (negative reads
     * as on) and input below 12.7 V the count resets; otherwise, once more than 60 ticks pass with
     * output below 14.2 V, the low-current dialog appears if not already showing. The output
     * voltage it reads was stored on the previous tick.
     */
    private void SetInputCurrentVoltage()
	{
		double nInputVoltage;
		double nInputCurrent;

		if(mBInfo.getBoardID() == 2 || mBInfo.getBoardID() == 3 || mBInfo.getBoardID() == 8 || mBInfo.getBoardID() == 9)
		{
			nInputVoltage = BatteryIO.CalculateInputVoltageNew(mBInfo.getInput_v());
			nInputCurrent = BatteryIO.CalculateInputCurrent(mBInfo.getInput_c());
		}
		else
		{
			nInputVoltage= BatteryIO.CalculateInputVoltage(mBInfo.getInput_v());
			nInputCurrent = BatteryIO.CalculateInputCurrent(mBInfo.getInput_c());
		}

		if(mBInfo.getIs_charging() != 1) nInputCurrent = 0.0;

		mInfoContainer.setInput_v(nInputVoltage);
		mInfoContainer.setInput_c(nInputCurrent);

		if(mBInfo.getIs_fullCharged() != 1 && nInputVoltage > 0 && nInputCurrent == 0)
		{
			int islbp = mBInfo.getConfig_use_lbp() < 0 ? 1 : mBInfo.getConfig_use_lbp();

			if(islbp == 1 && nInputVoltage < 12.7)
			{
				charging_cnt =0;
			}
			else
			{
				if(charging_cnt++ > 60 && mInfoContainer.getOutput_v() < 14.2)
				{
					if(LowCurrentDialog == null || (LowCurrentDialog != null && !LowCurrentDialog.isShowing()))
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.DialogStyle);
						builder.setTitle(getString(R.string.info_warning_current_title));
						builder.setIcon(R.drawable.ic_popup_warning);
						builder.setMessage(getString(R.string.info_warning_current));

						builder.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								LowCurrentDialog.dismiss();
								LowCurrentDialog = null;
							}
						});

						LowCurrentDialog = builder.create();
						LowCurrentDialog.show();
					}
					charging_cnt = 0;
				}
			}
		}
		else charging_cnt =0;

	}


	/**
	 * Computes the percentage from stored energy over capacity. Example: a watt reading of 4300
	 * gives 43.0, and 43.0 / 86.04 × 100 = 49.98, truncated to 49. Results are clamped to 1..99
	 * unless the device reports charging and full, which gives 100. The rate then selects the
	 * toolbar and status bar color.
	 */
	private void SetBatteryRate()
	{
		if(mBInfo.getIs_charging() == 1 && mBInfo.getIs_fullCharged() == 1)
		{
			mavgBatteryRate = 100;
		}
		else
		{
			double BatteryWatt_now = (mBInfo.getBattery_watt() / 100);
			mavgBatteryRate = (int)((BatteryWatt_now / mTotalBatteryWatt) * 100);
			if(mavgBatteryRate <1) mavgBatteryRate =1;
			if(mavgBatteryRate > 99) mavgBatteryRate = 99;
		}
		mInfoContainer.setBatteryrate(mavgBatteryRate);

		int color = R.color.Battery_Status1;

		if(mavgBatteryRate >= 30) color = R.color.Battery_Status1;
		else color = R.color.Battery_Status3;

		// A bad cell takes color precedence over the charge level.
		if (mInfoContainer.getBad_cell() != -1) color = R.color.Battery_Status2;

		if (Build.VERSION.SDK_INT >= 21) {
			ContainerActivity.this.getWindow().setStatusBarColor(ContextCompat.getColor(mContext, color));
		}
		mLayout_toolbar.setBackgroundResource(color);

		// A rate of 5 or less while not charging requests the warning; any other state re-arms it.
		if(mavgBatteryRate <=5 && mBInfo.getIs_charging() != 1) mBatteryWarningHandler.sendEmptyMessage(1);
		else mBatteryWarningHandler.sendEmptyMessage(0);
	}

	/**
	 * Mean of the discharge samples; callers invoke it only after at least one sample has been
	 * added, so the list is not empty here.
	 */
	private double getDisChargingCurrent()
	{
		double nTempCurrent =0.0;
		for(int i=0; i < DisChargingTimeCurrentList.size(); i++)
		{
			nTempCurrent+= DisChargingTimeCurrentList.get(i);
		}

		nTempCurrent = nTempCurrent / DisChargingTimeCurrentList.size();

		return nTempCurrent ;
	}

    /**
     * Estimates remaining discharge time once an average current exists. Example: discharging_watt
     * 76.8 at a 50% rate gives 38.4; an average of 500 gives 500 × 12.8 / 1000 = 6.4; 38.4 / 6.4 =
     * 6.0, shown as 6 hours. Below one hour the value is shown in minutes, at least 10.
     */
    private void SetDisChargingTimeValue()
    {
        if( mavgDischargimgCurrent <= 0) return;

        final double  nOutputCurrent =BatteryIO.CalculateOutputCurrent(mBInfo.getOutput_c());

        double  batteryRate = (mBInfo.getBattery_watt() / 100);

        // A reading more than 20 away from the mean joins the samples, in a window of ten with the
        // oldest dropped, and the mean is recomputed; readings near the mean leave it unchanged.
        if(nOutputCurrent > mavgDischargimgCurrent + 20 || nOutputCurrent < mavgDischargimgCurrent - 20)
        {
            if(DisChargingTimeCurrentList.size() < 10)
                DisChargingTimeCurrentList.add((int)nOutputCurrent);
            else
            {
                DisChargingTimeCurrentList.remove(0);
                DisChargingTimeCurrentList.add((int)nOutputCurrent);
            }
            mavgDischargimgCurrent = getDisChargingCurrent();
        }

        double dischargingTime = ((discharging_watt * mavgBatteryRate) / 100) / ((mavgDischargimgCurrent * 12.8) / 1000);

        int remainTime;

        if(dischargingTime < 1)
        {
            mInfoContainer.setIshour_discharging(false);
            remainTime = (int)(dischargingTime * 60);  /// 분
            if(remainTime < 10) remainTime = 10;
        }
        else
        {
            mInfoContainer.setIshour_discharging(true);
            remainTime = (int) Math.round(dischargingTime);
        }

        mInfoContainer.setDischargingTime(remainTime);
    }

	/**
	 * Estimates hours to full from capacity, charger type and current rate. Example with capacity
	 * 87.04: with the adapter, 87.04 / 19.2 × 1.05 = 4.76 h, and at 50% the remaining 2.38 h
	 * rounds to 2 hours. Without the adapter and config 1, 87.04 / 70.4 × 1.15 = 1.42 h, and at
	 * 50% 0.71 h becomes 42 minutes. Minutes never go below 1.
	 */
	private void SetChargingTimeValue()
	{
		double TotalTime = 0.0;
		if(mBInfo.getUsing_adapter() == 1) TotalTime = (mTotalBatteryWatt / 19.200000000000003) * 1.05;
		else
		{
			if(mBInfo.getConfig_charging_c() == 1) TotalTime = (mTotalBatteryWatt / 70.4) * 1.15;
			else TotalTime = (mTotalBatteryWatt / 96.0) * 1.25;
		}

		double ComapareTime = (mavgBatteryRate /100.0) * TotalTime;
		double nChargingTime = TotalTime - ComapareTime;

		int remainTime;

		if(nChargingTime < 1)
		{
			remainTime = (int)(nChargingTime * 60);  /// 분
			if(remainTime < 1) remainTime = 1;
			mInfoContainer.setIshour_charging(false);
		}
		else
		{
			remainTime = (int) Math.round(nChargingTime);
			mInfoContainer.setIshour_charging(true);
		}

		mInfoContainer.setChargingTime(remainTime);
	}



	/**
	 * Returns the index of the lowest cell when it sits more than 0.2 V below the mean of the
	 * other three, else -1. Example: 3.3, 3.3, 3.0, 3.3 gives a mean of 3.3 and 3.1 > 3.0, so
	 * index 2; a low cell of 3.2 gives -1. On ties the first lowest cell wins.
	 */
	private int InspectionCell(double []Cell)
	{
		double Min = Cell[0];
		int Min_index = 0;
		double cell_avg = 0.0f;

		for(int i=1; i<Cell.length; i++)
		{
			if(Cell[i] < Min)
			{
				Min = Cell[i];
				Min_index =i;
			}
		}

		for(int i=0; i<Cell.length; i++)
		{
			if(Min_index != i)
				cell_avg += Cell[i];
		}

		cell_avg = cell_avg / 3.0;

		if(!(cell_avg -0.2 > Min))
			return -1;
		else return Min_index;
	}

	/**
	 * Picks the notice shown with the times. A bad cell wins. Active charging with input above
	 * 100, or discharging with enough samples, gives trickle notice or none, closing any
	 * low-battery dialog. Otherwise it chooses, in order, charging complete, switching state,
	 * fully discharged, calculating discharge time, or not in use, and shows the time state.
	 */
	private void setNoticeState()
	{
        if(mInfoContainer.getBad_cell() != -1)
        {
            mInfoContainer.setNotice_state(NOTICE_BAD_CELL);
            mInfoContainer.setTime_state(true);
        }
        else if(
                (mBInfo.getIs_charging() == 1 && mBInfo.getIs_fullCharged() != 1 && mBInfo.getInput_v() > 100) ||
              ( mBInfo.getIs_discharging() == 1 && mBInfo.getIs_charging() != 1 && (mBInfo.getOutput_c() >= 30 && DisChargingTimeCurrentList.size() >= 5))   ) {
			if(isTrikle)
			{
				mInfoContainer.setNotice_state(NOTICE_TRICKLE_CHARGING);
			}
			else
			{
				if(LowBatteryDialog != null && LowBatteryDialog.isShowing())
					LowBatteryDialog.dismiss();
				mInfoContainer.setTime_state(false);
				mInfoContainer.setNotice_state(0);
			}
		}
		else
		{
			if(mBInfo.getIs_fullCharged() == 1 && mBInfo.getIs_charging() == 1)
			{
				mInfoContainer.setNotice_state(NOTICE_CHARGING_COMPLETE);
			}
			else if(mBInfo.getIs_charging() == 1 && mBInfo.getInput_v() < 100)
			{
				mInfoContainer.setNotice_state(NOTICE_SWITCHING_BATTERY_STATE);
			}
			else if(mBInfo.getIs_charging() != 1 && mBInfo.getOutput_c() < 30 && mavgBatteryRate < 30)
			{
				mInfoContainer.setNotice_state(NOTICE_FULLY_DISCHARGE);
			}
			else if( mBInfo.getIs_discharging() == 1 && mBInfo.getIs_charging() != 1 && mBInfo.getOutput_c() > 30 )
			{
				mInfoContainer.setNotice_state(NOTICE_CALCULATE_DISCHARGING_TIME);
			}
			else mInfoContainer.setNotice_state(NOTICE_NOT_USE);
			mInfoContainer.setTime_state(true);
		}
	}

	/**
	 * Charging with input above 100 computes the charge time; discharging with raw output of at
	 * least 30 computes the discharge time, and the first such tick starts current sampling.
	 * Leaving discharge stops sampling, clears the samples and zeroes the average so the next
	 * discharge starts fresh.
	 */
	private void setBatteryTimeState()
	{
		if(mBInfo.getIs_charging() == 1 && mBInfo.getInput_v() > 100)
		{
			SetChargingTimeValue();
			mInfoContainer.setCharging(true);
			// The trickle test runs only for raw input current above 471 while not on the adapter;
			// otherwise trickle state is left as it was.
			if(mBInfo.getInput_c() >471 && mBInfo.getUsing_adapter() ==0)
			{
				Message msg = mTrikleChargeHandler.obtainMessage(2, mBInfo.getInput_c());
				mTrikleChargeHandler.sendMessage(msg);
			}
		}
		else
		{
			mInfoContainer.setCharging(false);
			mTrikleChargeHandler.sendEmptyMessage(0);
		}

		if(mBInfo.getIs_discharging() == 1 && mBInfo.getIs_charging() != 1 && mBInfo.getOutput_c() >= 30)
		{
			SetDisChargingTimeValue();
			mInfoContainer.setDisCharging(true);
			if(!bDisCharging_Start)
			{
				mOutput_C_CheckHandler.sendEmptyMessage(0);
				bDisCharging_Start = true;
			}
		}
		else
		{
			mInfoContainer.setDisCharging(false);

			if(bDisCharging_Start)
			{
				mOutput_C_CheckHandler.removeMessages(0);
				if(DisChargingTimeCurrentList.size() >0) DisChargingTimeCurrentList.clear();
				mavgDischargimgCurrent =0.0;
				bDisCharging_Start=false;
			}
		}
	}

    /**
     * Stores the device address under "SSID" in "ServicePref".
     */
    private void savePreferences(String adress)
    {
        Log.i(CLASS_NAME, "SavePreferences");

        SharedPreferences sp = getSharedPreferences("ServicePref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        editor.putString("SSID", adress);
        editor.commit();
    }

	/**
	 * For boards 0, 1, 4 and 5 it saves the device address while the service flag is unset; for
	 * other boards it sets the flag and stops MyService, once per activity because the component
	 * is kept. The tested OEM skips all of this.
	 */
	private void setService()
	{
		if(mDataManager.getOemID() != Globals.OEM_IROAD) {
			switch (mBInfo.getBoardID()) {
				case 0:
				case 1:
				case 4:
				case 5:
					if (getServiceStart() == 0) savePreferences(mDataManager.getAddress());
					break;
				default:
					if (getServiceStart() == 0) {
						saveServiceStart();
						if (mNotifyComponent == null) {
							mNotifyComponent = new ComponentName(mContext, MyService.class);
							Intent i = new Intent();
							i.setComponent(mNotifyComponent);
							// Stop Service
							stopService(i);
						}
					}
					break;
			}
		}
	}

	/**
	 * When the version date's second-last character is a dot, its last character is replaced by a
	 * letter chosen by board ID ('A' by default). Example: "x.1" on board 2 becomes "x.H". The dot
	 * remains, so repeating this each tick keeps the same result. The version text shows the
	 * firmware string only when longer than 5 characters.
	 */
	private void SetFwVersionInfo()
	{
		if(mBInfo.getFwVersion() != null && mBInfo.getFwVersionDate() != null)
		{
			String tmp = mBInfo.getFwVersionDate();
			int length = tmp.length();
			if(tmp.charAt(length-2) == '.')
			{
				String temp = tmp.substring(0,length-1);
				char vlaue2 ='A';

				switch (mBInfo.getBoardID()){
					case 0:
						break;
					case 1:
						vlaue2 = 'B';
						break;
					case 2:
						vlaue2='H';
						break;
					case 3:
						vlaue2 = 'G';
						break;
					case 4:
						vlaue2 = 'C';
						break;
					case 5:
						vlaue2 = 'D';
						break;
					case 6:
						vlaue2 = 'E';
						break;
					case 7:
						vlaue2 = 'F';
						break;
					case 8:
						vlaue2 = 'I';
						break;
					case 9:
						vlaue2 = 'J';
						break;
					default:
						break;
				}
				mBInfo.setFwVersionDate(temp + vlaue2);
			}
			mInfoContainer.setVersion(String.format("%s ( %s )",mBInfo.getFwVersion().length() > 5 ? mBInfo.getFwVersion() : "",mBInfo.getFwVersionDate()));

			setService();
		}

		// In release builds with no first-connect date, passes mGetDateHandler and code 217 to
		// BatteryIO.getDateTimeString; mGetDateHandler acts on arg1 1 with a Calendar in obj.
		if(mBInfo.getFirstConnectDate() == null && !GLog.isDebuggable(this))
        {
            BatteryIO.getDateTimeString(mGetDateHandler,217);
        }
	}

	/**
	 * Order matters: output values and bad cell feed the rate color, the rate feeds the time
	 * estimates and trickle test, and those feed setNoticeState.
	 */
	private void setBatteryInfoItem()
	{
		SetInputCurrentVoltage();
		SetOutputCurrentVoltage();
		SetBatteryRate();
		setBatteryTimeState();
		setNoticeState();
		SetFwVersionInfo();
		SetTemperatureValue();
		SetInputPowerValue();
		SetBluetoothSignalState();
	}

	/**
	 * Unknown board IDs use the rev 1.0 capacity and the smaller discharge reference.
	 */
	private void setDefaultCapacity()
	{
		switch (mBInfo.getBoardID())
		{
			case 0: mTotalBatteryWatt = TOTAL_BATTERY_WATT_REV_1_0; discharging_watt = TOTAL_BATTERY_WATT_CHARING;
				break;
			case 1: mTotalBatteryWatt = 172.08;  discharging_watt = TOTAL_BATTERY_WATT_CHARING_2;
				break;
            case 2: mTotalBatteryWatt = 174.08;
				discharging_watt = TOTAL_BATTERY_WATT_CHARING_2;
                break;
            case 3: mTotalBatteryWatt = 87.04;
				discharging_watt = TOTAL_BATTERY_WATT_CHARING;
                break;
			case 4: mTotalBatteryWatt = TOTAL_BATTERY_WATT_REV_1_1;  discharging_watt = TOTAL_BATTERY_WATT_CHARING;
				break;
			case 5: mTotalBatteryWatt = 176.64;  discharging_watt = TOTAL_BATTERY_WATT_CHARING_2;
				break;
            case 6: mTotalBatteryWatt = 86.04;  discharging_watt = TOTAL_BATTERY_WATT_CHARING;
                break;
            case 7: mTotalBatteryWatt = 172.08;  discharging_watt = TOTAL_BATTERY_WATT_CHARING_2;
                break;
            case 8: mTotalBatteryWatt = 87.04;  discharging_watt = TOTAL_BATTERY_WATT_CHARING;
                break;
            case 9: mTotalBatteryWatt = 174.08;
				discharging_watt = TOTAL_BATTERY_WATT_CHARING_2;
                break;
			default: mTotalBatteryWatt = TOTAL_BATTERY_WATT_REV_1_0;  discharging_watt = TOTAL_BATTERY_WATT_CHARING;
				break;
		}
	}

	private void SetTemperatureValue()
	{
		final int nTemperature = BatteryIO.CalculateTemperature(mBInfo.getTemperature());
		mInfoContainer.setTemperature(nTemperature);
	}

	/**
	 * The adapter takes precedence over the bypass when both are reported.
	 */
	private void SetInputPowerValue()
	{
		if (mBInfo.getUsing_adapter() == 1)
		{
			mInfoContainer.setInput_power(getResources().getString(R.string.scroll_input_state_adapter));
		}
		else if(mBInfo.getUsing_bypass() == 1)
		{
			mInfoContainer.setInput_power(getResources().getString(R.string.scroll_input_state_car_battery));
		}
		else mInfoContainer.setInput_power(getResources().getString(R.string.scroll_input_state_none));
	}

	/**
	 * Requests a fresh RSSI reading and classifies the current average: above -70 is good, above
	 * -95 normal, otherwise bad. Example: -80 is normal. Debuggable builds append the number to
	 * the label.
	 */
	private void SetBluetoothSignalState()
	{
		mUartService.readRssi();

		if(mRssiValue > -70)
		{
			mInfoContainer.setBluetooth_signal(arrayBluetoothState[BULETOOTH_STATE_GOOD]);
		}

		else if(mRssiValue > -95)
		{
			mInfoContainer.setBluetooth_signal(arrayBluetoothState[BULETOOTH_STATE_NORMAL]);
		}

		else
		{
			mInfoContainer.setBluetooth_signal(arrayBluetoothState[BULETOOTH_STATE_BAD]);
		}

		if(GLog.isDebuggable(this))
			mInfoContainer.setBluetooth_signal(String.format("%s / %d",mInfoContainer.getBluetooth_signal(),mRssiValue));
	}

	/**
	 * Shows an indefinite snackbar whose action finishes the activity; an already visible snackbar
	 * is not shown again.
	 */
	private void disconnect_message()
	{
		mSnackbar.setText(getResources().getText(R.string.Bluetooth_disconnected)).setDuration(Snackbar.LENGTH_INDEFINITE).setAction(getResources().getText(R.string.info_disconnect_ok), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GLog.d(CLASS_NAME,"ACTION_GATT_DISCONNECTED Finish");
				finish();
			}
		});
		if(!mSnackbar.isShown())
			mSnackbar.show();
	}

	public int getWdt_count() {
		return wdt_count;
	}

	/**
	 * Written with 0 on every decoded item, which keeps the watchdog from firing while data flows.
	 */
	public void setWdt_count(int wdt_count) {
		this.wdt_count = wdt_count;
	}

	/**
	 * Re-registers the receiver and starts the watchdog; if the service is already connected it
	 * also restarts the service threads and every polling loop, clearing each first so no loop
	 * runs twice, and re-arms the low-battery warning.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		GLog.w(CLASS_NAME,"OnResume Start >>>>>>>>>>>>>>>>>>>>>>>>");

        discover_retry_count=0;
        recover_connection_count=0;
		backeyPressed = false;
		mWdtHandler.sendEmptyMessageDelayed(0,1000);
		LocalBroadcastManager.getInstance(this).registerReceiver(UARTStatusChangeReceiver, makeGattUpdateIntentFilter());

        if (mUartService != null && mUartService.isConnected()) {
            mUartService.initFastThread();
            mUartService.startFastThread();

            mUartService.initSlowThread();
            mUartService.startSlowThread();

            mUIHandler.removeCallbacksAndMessages(null);
            mUIHandler.sendEmptyMessageDelayed(0, 200);

            mReceiveCheckHandler.removeCallbacksAndMessages(null);
            mReceiveCheckHandler.sendEmptyMessageDelayed(0, 1000);
            mRecvCnt = 0;

            mConnectionCheckHandler.removeCallbacksAndMessages(null);
            mConnectionCheckHandler.sendEmptyMessage(0);

            mLogHandler.removeCallbacksAndMessages(null);
            mLogHandler.sendEmptyMessageDelayed(0, 1000);

            mOutput_C_CheckHandler.removeCallbacksAndMessages(null);
            mOutput_C_CheckHandler.sendEmptyMessage(0);

            isWarnning = false;
        }
	}

	/**
	 * Stops scanning, the service threads and every handler loop, closes dialogs, saves a changed
	 * firmware version, and unregisters the receiver so no broadcasts reach a paused screen.
	 */
	@Override
	protected void onPause()
    {
		super.onPause();
        scanBluetooth(false);
        if (mUartService != null)
        {
			GLog.w(CLASS_NAME,"stopFast");
		    mUartService.stopFastThread();
			GLog.w(CLASS_NAME,"stopSlow");
		    mUartService.stopSlowThread();
		}

		if(mSearchDialog != null && mSearchDialog.isShowing()) mSearchDialog.dismiss();
		if(mRecvDialog != null && mRecvDialog.isShowing()) mRecvDialog.dismiss();
		if(LowBatteryDialog != null && LowBatteryDialog.isShowing()) LowBatteryDialog.dismiss();

		mUIHandler.removeMessages(0);
		mLogHandler.removeMessages(0);
		mConnectionHandler.removeMessages(0);
		mReceiveCheckHandler.removeMessages(0);
		mConnectionCheckHandler.removeMessages(0);
		mWdtHandler.removeMessages(0);
        mOutput_C_CheckHandler.removeMessages(0);
        mTimeReciveHandler.removeMessages(0);
		mBatteryWarningHandler.removeMessages(0);
        mTrikleChargeHandler.removeMessages(0);

		if(mBInfo.getFwVersion() != null && !"0.0.0.0".equals(mBInfo.getFwVersion()) && mBInfo.getFwVersion().length() > 0)
        {
			DataManager.VERSION_INFO newInfo = new DataManager.VERSION_INFO(mBInfo.getFwVersion());
            GLog.w(CLASS_NAME, "FirmwareVersion : " + newInfo.toString());

            if (!mDataManager.getVersionInfo().equals(newInfo)) {
                GLog.d(CLASS_NAME, "Update old datamanager version" + mDataManager.getVersionInfo().toString());
                mDataManager.setVersionInfo(newInfo);
                mDataManager.saveIntanceData(mContext);
            }

            // After a "never" answer this version is recorded as blocked so the update popup stays
            // hidden for it.
            if(!SHOW_UPDATE_POPUP)
            {
                mDataManager.setBlockVersion(newInfo);
                mDataManager.setShowUpdatePopup(false);
                mDataManager.saveIntanceData(mContext);
            }
        }
		LocalBroadcastManager.getInstance(mContext).unregisterReceiver(UARTStatusChangeReceiver);
	}

	/**
	 * Disconnects and closes the service, dismisses dialogs, unbinds, and closes the log.
	 */
	@Override
	protected void onDestroy()
    {
		super.onDestroy();
		GLog.w(CLASS_NAME,"Ondestroy1");
		wdt_count =0;
		if (mBluetoothAdapter != null) {
		}

		if(mUartService != null) {
			GLog.w(CLASS_NAME,"Disconnect");
			mUartService.disconnect();
			mUartService.close();
			GLog.w(CLASS_NAME,"finished");
		}

		if(mSearchDialog != null && mSearchDialog.isShowing()) mSearchDialog.dismiss();
		if(checkBatteryDialog != null && checkBatteryDialog.isShowing()) checkBatteryDialog.dismiss();
		if(mRecvDialog != null && mRecvDialog.isShowing()) mRecvDialog.dismiss();

		GLog.w(CLASS_NAME,"Ondestroy3");

		// Unbinds only when onCreate bound, that is when mode is not -1.
		if (mServiceConnection != null && mUseBluetooth != -1) unbindService(mServiceConnection);
		if(mBluetoothAdapter != null) mBluetoothAdapter = null;

		closeLog();
		// A log file that received no lines is deleted.
		if(logfile != null && logfile.exists() &&logfile.length()==0)
		{
			logfile.delete();
		}
	}

	@Override
	public void onBackPressed() {
		backeyPressed = true;
		super.onBackPressed();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent e) {
		if (keyCode == KeyEvent.KEYCODE_BACK)
			backeyPressed = true;
		return super.onKeyDown(keyCode, e);
	}

	@Override
	public boolean onKeyShortcut(int keyCode, KeyEvent e) {
		if (keyCode == KeyEvent.KEYCODE_BACK)
			backeyPressed = true;
		return super.onKeyShortcut(keyCode, e);
	}

	/**
	 * After settings, a connecting dialog shows for 500 ms. If settings came back, a confirmation
	 * dialog follows; OK copies them into mBInfo and DataManager and sends them to the device,
	 * while Cancel changes nothing. A SETTING_CHECK result starts the returned intent as a new
	 * activity.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode)
        {
			case Globals.SETTING_RESULT:
				mSearchDialog = new GProgressDialog(this);
				mSearchDialog.set_message((String)getText(R.string.Bluetooth_connecting));
				mSearchDialog.setCancelable(false);
                if(data != null)
                {
                    final int[] configs = data.getExtras().getIntArray("SETTINGS");
                    if(configs != null)
                    {
						GLog.d(CLASS_NAME,String.format("config %d %d %d %d %d",configs[0],configs[1],configs[2],configs[3],configs[4]));
                        final AlertDialog.Builder builder = new AlertDialog.Builder(mContext,R.style.DialogStyle);
                        builder.setTitle(getString(R.string.setting_popup_title));
                        builder.setMessage(getString(R.string.setting_popup_msg));

                        builder.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i)
							{
								mBInfo.setConfig_charging_c(configs[CONFIG_INDEX_CHARGING_C]);
								mBInfo.setConfig_use_battery(configs[CONFIG_INDEX_BATTERY]);
								mBInfo.setConfig_lbp(configs[CONFIG_INDEX_LBP]);
								mBInfo.setConfig_use_usb(configs[CONFIG_INDEX_USB]);

								mBInfo.setConfig_use_lbp(configs[CONFIG_INDEX_USE_LBP]);
								mBInfo.setConfig_use_isg(configs[CONFIG_INDEX_USE_ISG]);
								mBInfo.setConfig_setting_isg(configs[CONFIG_INDEX_SETTING_ISG]);
								mDataManager.setBluetooth_able(configs[CONFIG_INDEX_BLUETOOTH]);

								// The adapter setting is copied only once an adapter reading has
								// arrived.
								if(mBInfo.getUsing_adapter() != -20) {
                                    mBInfo.setConfig_use_adapter(configs[CONFIG_INDEX_ADAPTER]);
                                }
								sendSetting(configs);
                            }
                        });

                        builder.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        });

						if(mSearchDialog != null) mSearchDialog.show();
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								if(mSearchDialog != null) mSearchDialog.dismiss();
                                mSettingdialog = builder.create();
                                mSettingdialog.show();
							}
						},500);
                    }
					break;
				}

				if(mSearchDialog != null) mSearchDialog.show();
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						if(mSearchDialog != null) mSearchDialog.dismiss();
					}
				},500);
				break;

			case Globals.SETTING_CHECK:
				if(data != null)
				{
					startActivity(data);
				}
				break;
		}
	}

	private FileOutputStream output ;
	/**
	 * Creates the OEM folder if needed and opens a new log file named with the current timestamp,
	 * deleting any file of that name; on failure output stays null and logging is silently off.
	 */
	private void makeLog()
	{
		StringBuffer furl = new StringBuffer(mDataManager.getOemFilePath());

		File path = new File(furl.toString());

		if (path.isDirectory() == false)
		{
			path.mkdirs();
		}

		furl.append("btLog" + (new SimpleDateFormat("yyyy_MM_dd_HH:mm:ss").format(new Date(System.currentTimeMillis()))) + ".txt");

		logfile = new File(furl.toString());

		if (logfile.isFile())
		{
			logfile.delete();
		}

		try
		{
			output = new FileOutputStream(logfile);
		}

		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}

	}

	private void closeLog() {
		try {
			if(output != null)
				output.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes one line per call: timestamp, tab, text, newline; without an open file it only logs
	 * to logcat.
	 */
	private void appendLog(String str)
	{
		Log.d(CLASS_NAME,new Throwable().getStackTrace()[0].getMethodName()+"["+new Throwable().getStackTrace()[0].getLineNumber()+"] ");
		if(output != null)
		{
			String time =(new SimpleDateFormat("yyyy_MM_dd_HH:mm:ss").format(new Date(System.currentTimeMillis())));
			String write =(new SimpleDateFormat("yyyy_MM_dd_HH:mm:ss").format(new Date(System.currentTimeMillis())))+"\t"+str+"\n";

			try
			{
				output.write(write.getBytes());
			}
			catch (IOException e){
				e.printStackTrace();
			}
		}
	}


	/**
	 * Display values derived from the device readings; -20 marks a value not yet computed, and
	 * getAlldata reports when the tracked ones are all set.
	 */
	public static final class BATTERY_INFO_CONTAINER
	{
		double Output_v;
		int Output_c;
		double Input_v;
		double Input_c;

        double cell_1;
        double cell_2;
        double cell_3;
        double cell_4;

		int Batteryrate;
		int chargingTime;
		int dischargingTime;

		boolean isCharging;
		boolean isDisCharging;

		boolean ishour_charging;
		boolean ishour_discharging;

		int Notice_state;
        int borad_id;

		String bluetooth_signal;
		int temperature;
		String input_power;
		String version;

        int bad_cell;

		boolean Time_state;

		boolean isReady;

		BATTERY_INFO_CONTAINER()
		{
			Output_v    = -20;
			Output_c    = -20;
			Input_v     = -20;
			Input_c     = -20;
            Batteryrate = -20;
			Notice_state	= -20;
			borad_id = -20;
			Time_state		= false;
            isReady = false;
		}

		/**
		 * True once all seven -20 fields are set; cells, times, texts and flags are not part of
		 * the test.
		 */
		boolean getAlldata()
		{
			if(Output_v != -20 && Output_c != -20 && Input_v != -20 && Input_c != -20
                && Batteryrate != -20 && borad_id != -20 && Notice_state != -20)
				return true;
			else return false;
		}

        public int getBorad_id() {
            return borad_id;
        }

        public void setBorad_id(int borad_id) {
            this.borad_id = borad_id;
        }

        public boolean isReady() {
            return isReady;
        }

        public void setReady(boolean ready) {
            isReady = ready;
        }

        public int getBad_cell() {
			return bad_cell;
		}

		public void setBad_cell(int bad_cell) {
			this.bad_cell = bad_cell;
		}

		public boolean isCharging() {
			return isCharging;
		}

		public void setCharging(boolean charging) {
			isCharging = charging;
		}

		public int getChargingTime() {
			return chargingTime;
		}

		public void setChargingTime(int chargingTime) {
			this.chargingTime = chargingTime;
		}

		public int getDischargingTime() {
			return dischargingTime;
		}

		public void setDischargingTime(int dischargingTime) {
			this.dischargingTime = dischargingTime;
		}

		public double getOutput_v() {
			return Output_v;
		}

		public void setOutput_v(double output_v) {
			Output_v = output_v;
		}

		public int getOutput_c() {
			return Output_c;
		}

		public void setOutput_c(int output_c) {
			Output_c = output_c;
		}

		public double getInput_v() {
			return Input_v;
		}

		public void setInput_v(double input_v) {
			Input_v = input_v;
		}

		public double getInput_c() {
			return Input_c;
		}

		public void setInput_c(double input_c) {
			Input_c = input_c;
		}

		public int getBatteryrate() {
			return Batteryrate;
		}

		public void setBatteryrate(int batteryrate) {
			Batteryrate = batteryrate;
		}

		public int getNotice_state() {
			return Notice_state;
		}

		public void setNotice_state(int notice_state) {
			Notice_state = notice_state;
		}

		public boolean isTime_state() {
			return Time_state;
		}

		public void setTime_state(boolean time_state) {
			Time_state = time_state;
		}

        public boolean ishour_charging() {
            return ishour_charging;
        }

        public void setIshour_charging(boolean ishour_charging) {
            this.ishour_charging = ishour_charging;
        }

		public boolean ishour_discharging() {
			return ishour_discharging;
		}

		public void setIshour_discharging(boolean ishour_discharging) {
			this.ishour_discharging = ishour_discharging;
		}

		public boolean isDisCharging() {
			return isDisCharging;
		}

		public void setDisCharging(boolean disCharging) {
			isDisCharging = disCharging;
		}

		public double getCell_1() {
			return cell_1;
		}

		public void setCell_1(double cell_1) {
			this.cell_1 = cell_1;
		}

		public double getCell_2() {
			return cell_2;
		}

		public void setCell_2(double cell_2) {
			this.cell_2 = cell_2;
		}

		public double getCell_3() {
			return cell_3;
		}

		public void setCell_3(double cell_3) {
			this.cell_3 = cell_3;
		}

		public double getCell_4() {
			return cell_4;
		}

		public void setCell_4(double cell_4) {
			this.cell_4 = cell_4;
		}

		public int getTemperature() {
			return temperature;
		}

		public void setTemperature(int temperature) {
			this.temperature = temperature;
		}

		public String getVersion() {
			return version;
		}

		public void setVersion(String version) {
			this.version = version;
		}

		public String getInput_power() {
			return input_power;
		}

		public void setInput_power(String input_power) {
			this.input_power = input_power;
		}

		public String getBluetooth_signal() {
			return bluetooth_signal;
		}

		public void setBluetooth_signal(String bluetooth_signal) {
			this.bluetooth_signal = bluetooth_signal;
		}
	}

    /**
     * Handles results of the download thread: arg1 1 means failure and only closes the progress
     * dialog; arg1 2 means version.txt and the firmware file are ready. In that case, unless this
     * version was blocked with the popup off, it saves the version and compares against
     * version.txt; a true result skips the dialog, otherwise an update dialog offers DFU, cancel
     * or never.
     */
    private Handler mThreadHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext,R.style.DialogStyle);
            if(mUpdateDialog != null && mUpdateDialog.isShowing()) mUpdateDialog.dismiss();

            switch (msg.arg1)
            {
                case 1:
                    break;
                case 2:
                {
                    // Check Update FW upload Version
                    DataManager.VERSION_INFO BlockInfo = new DataManager.VERSION_INFO(mBInfo.getFwVersion());

                    if(SHOW_UPDATE_POPUP)
                    {
                        // A blocked version with the popup turned off ends here without any
                        // dialog.
                        if(mDataManager != null && mDataManager.getBlockVersion().equals(BlockInfo))
                        {
                            if(!mDataManager.isShowUpdatePopup()) break;
                        }
                        else SHOW_UPDATE_POPUP =true;

                        if(mBInfo.getFwVersion() != null && mBInfo.getFwVersion().length() > 0)
                        {
                            DataManager.VERSION_INFO newInfo = new DataManager.VERSION_INFO(mBInfo.getFwVersion());
                            GLog.w(CLASS_NAME, "FirmwareVersion : " + newInfo.toString());

                            mDataManager.setVersionInfo(newInfo);
                            mDataManager.saveIntanceData(mContext);
                            // A true result means no update is offered; the service flag is set
                            // and MyService stopped once instead.
                            if(versionCheck("version.txt",mDataManager.getVersionInfo()))
                            {
                                if(getServiceStart() == 0) {
                                    saveServiceStart();
									if (mNotifyComponent == null) {
										mNotifyComponent = new ComponentName(mContext, MyService.class);
										Intent i = new Intent();
										i.setComponent(mNotifyComponent);

										// Stop Service
										stopService(i);
									}
								}
                                break;
                            }

							builder.setTitle(getString(R.string.Update_popup_title));
							builder.setMessage(getString(R.string.Update_popup_msg) + "\n" + mDataManager.getVersionInfo().toString() + "->" + mDataManager.getFw_info().getVersion().toString());
							builder.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i)
								{
									// DFU runs in a non-cancelable dialog; UpdateStart suppresses
									// reconnection meanwhile, and success stores the new version
									// and returns to MainActivity after 500 ms.
									DFUDialog d = new DFUDialog(mContext);
									d.setCancelable(false);
									UpdateStart = true;
									DFUDialog.OnResultListener listener = new DFUDialog.OnResultListener()
									{
										@Override
										public void Failed() {
											UpdateStart = false;
											Toast.makeText(getApplicationContext(), getString(R.string.DFU_failed), Toast.LENGTH_LONG).show();
										}
										@Override
										public void OnSuccess() {
											GLog.d("DFU Success" , "old / new" + mDataManager.getVersionInfo().toString() + " / " + mDataManager.getFw_info().getVersion().toString());
											mDataManager.setVersionInfo(mDataManager.getFw_info().getVersion());
											Toast.makeText(getApplicationContext(), getString(R.string.DFU_status_finished), Toast.LENGTH_LONG).show();

											new Handler().postDelayed(new Runnable() {
												@Override
												public void run() {
													Intent intent = new Intent(getApplicationContext(), MainActivity.class);
													intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
													startActivity(intent);
												}
											},500);

											UpdateStart = false;
										}
									};
									d.setListener(listener);
									d.show();
								}
							});

							builder.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i)
								{
									if(mUpdateDialog != null)
										mUpdateDialog.dismiss();
								}
							});

							// "Never" only clears the static flag; onPause persists it as a
							// blocked version.
							builder.setNeutralButton(getString(R.string.btn_never), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
										if (mUpdateDialog != null)
											mUpdateDialog.dismiss();
										SHOW_UPDATE_POPUP = false;
								}
							});

							updatedialog = builder.create();
							updatedialog.show();
							if(mUpdateDialog != null)	mUpdateDialog.dismiss();
                        }
                    }
                }
                break;
            }
        }
    };

    /**
     * Shows a cancelable progress dialog whose cancel interrupts the download thread, then maps
     * the board to a revision group and downloads from that group's folder for the current OEM and
     * model.
     */
    private void UpdateFirmware()
    {
        try {
            mUpdateDialog = new GProgressDialog(mContext);
            mUpdateDialog.set_message((String) getText(R.string.fwupdate_check));
            mUpdateDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface)
                {
                    if (mUpdateThread != null)
                        mUpdateThread.interrupt();
                }
            });
            mUpdateDialog.setCancelable(true);
            mUpdateDialog.show();
        }catch (Exception e){ e.printStackTrace();}

        if(mDataManager.getModelName() != null)
        {
            int nRev =-1;
            // Groups: boards 0, 1, 4 and 5 give 1; 6 and 7 give 2; 2 and 3 give 3; 8 and 9 give 4.
            // Debuggable builds use a test subfolder of each folder.
            switch (mBInfo.getBoardID())
            {
                case 0: case 1: case 4: case 5: nRev = 1;
                    break;
                case 2: case 3:  nRev =3;
                    break;
                case 6: case 7: nRev = 2;
                    break;
                case 8: case 9:  nRev =4;
                    break;
            }

            if(nRev != -1)
            {
                if(nRev == 1)
                {
                    if(mDataManager.getOemID() == Globals.OEM_IROAD)
                    {
                        if( !GLog.isDebuggable(mContext))
                            downloadFile("/Battery/IROAD//" + mDataManager.getModelName());
                        else downloadFile("/Battery/IROAD/test/" + mDataManager.getModelName());
                    }
                    else
                    {
                        if( !GLog.isDebuggable(mContext))
                            downloadFile("/Battery/" + mDataManager.getModelName());
                        else downloadFile("/Battery/test/" + mDataManager.getModelName());
                    }
                }
                else if(nRev == 2)
                {
                    if(mDataManager.getOemID() == Globals.OEM_IROAD)
                    {
                        if( !GLog.isDebuggable(mContext))
                            downloadFile("/Battery/IROAD_Ver1.5//" + mDataManager.getModelName());
                        else downloadFile("/Battery/IROAD_Ver1.5/test/" + mDataManager.getModelName());
                    }
                    else
                    {
                        if( !GLog.isDebuggable(mContext))
                            downloadFile("/Battery/GNET_Ver1.5//" + mDataManager.getModelName());
                        else downloadFile("/Battery/GNET_Ver1.5/test/" + mDataManager.getModelName());
                    }
                }
                else if(nRev == 3)
                {
                    if(mDataManager.getOemID() == Globals.OEM_IROAD)
                    {
                        if( !GLog.isDebuggable(mContext))
                            downloadFile("/Battery/IROAD_Ver2.0//" + mDataManager.getModelName());
                        else downloadFile("/Battery/IROAD_Ver2.0/test/" + mDataManager.getModelName());
                    }
                    else
                    {
                        if( !GLog.isDebuggable(mContext))
                            downloadFile("/Battery/GNET_Ver2.0//" + mDataManager.getModelName());
                        else downloadFile("/Battery/GNET_Ver2.0/test/" + mDataManager.getModelName());
                    }
                }
                else if(nRev == 4)
                {
                    if(mDataManager.getOemID() == Globals.OEM_IROAD)
                    {
                        if( !GLog.isDebuggable(mContext))
                            downloadFile("/Battery/IROAD_Ver2.0//" + mDataManager.getModelName());
                        else downloadFile("/Battery/IROAD_Ver2.0/test/" + mDataManager.getModelName());
                    }
                    else
                    {
                        if( !GLog.isDebuggable(mContext))
                            downloadFile("/Battery/GNET_Ver2.0_A//" + mDataManager.getModelName());
                        else downloadFile("/Battery/GNET_Ver2.0_A/test/" + mDataManager.getModelName());
                    }
                }
            }
        }
    }

    /**
     * Parses version.txt as lines containing "ver=", "name=" and "force=", taking the text after
     * each key, stores the firmware info in DataManager, and returns the comparison of the read
     * version against the current one. Any exception, such as a missing file, returns false.
     */
    private boolean versionCheck(String filename, DataManager.VERSION_INFO currentV)
    {
        try
        {
            FileInputStream inputStream = new FileInputStream(mDataManager.getOemFilePath() + filename);
            BufferedReader inputStreamReader = new BufferedReader(new InputStreamReader(inputStream));
            String version = null;
            String fwname = null;
			String force = null;

            while (true) {
                final String str = inputStreamReader.readLine();
                if (str == null) {
                    break;
                }
                if (str.length() > 0) {
                    if (str.indexOf("ver=") >= 0) {
                        version = str.substring(4);
                    }
                    if (str.indexOf("name=") >= 0) {
                        fwname = str.substring(5);
                    }
					if (str.indexOf("force=") >= 0) {
						force = str.substring(6);
					}
                }
            }
            inputStreamReader.close();
            inputStream.close();

			// A force value of "0" returns true before the version is compared and before firmware
			// info is stored.
			if("0".equals(force)) return true;

            DataManager.VERSION_INFO readVersion = new DataManager.VERSION_INFO(version);

            DataManager.FW_INFO fwinfo = new DataManager.FW_INFO(fwname,readVersion);
            mDataManager.setFw_info(fwinfo);

            GLog.d(CLASS_NAME, String.format("Read Version %s Current Version %s", readVersion.toString(), currentV.toString()));
            return readVersion.compare(currentV);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns the text after the last "name=" line in version.txt, or null if none or if reading
     * fails.
     */
    private String getFwName()
    {
        String fwname = null;
        try
        {
            FileInputStream inputStream = new FileInputStream(mDataManager.getOemFilePath() + "version.txt");
            BufferedReader inputStreamReader = new BufferedReader(new InputStreamReader(inputStream));

            while (true) {
                final String str = inputStreamReader.readLine();
                if (str == null) {
                    break;
                }

                if (str != null && str.length() > 0) {
                    GLog.d("version.txt", str);
                    if (str.indexOf("name=") >= 0) {
                        fwname = str.substring(5);
                    }
                }
            }
            inputStreamReader.close();
            inputStream.close();
            return fwname;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return fwname;
    }

   /**
    * Compares canonical paths, so ".." parts and symbolic links are resolved first; the trailing
    * separator keeps a sibling such as "oem2" from matching a base "oem".
    */
   private boolean isInOemFolder(File file) throws IOException
   {
       String base = new File(mDataManager.getOemFilePath()).getCanonicalPath();
       if (!base.endsWith(File.separator))
           base = base + File.separator;
       return file.getCanonicalPath().startsWith(base);
   }

   /**
    * On a background thread, logs in over FTP in binary passive mode, changes to the folder and
    * downloads version.txt into the OEM folder. The firmware file named there is fetched only if
    * it resolves inside that folder and is not already present. It arrives as a .part file renamed
    * on success. The result goes to mThreadHandler as arg1 2 when ready, else 1.
    */
   private void downloadFile(final String folder)
   {
       mUpdateThread = new Thread()
       {
           @Override
           public void run()
           {
               super.run();
               try
               {
                  Message msg = mThreadHandler.obtainMessage();
                  msg.arg1 = 1;

                   FTPClient ftp = new FTPClient();
                   ftp.setConnectTimeout(5000);
                   ftp.connect(Globals.FTP_ADDRESS, Globals.FTP_PORT);

                   int reply = ftp.getReplyCode();
                   if (!FTPReply.isPositiveCompletion(reply))
                   {
                       ftp.disconnect();
                       mThreadHandler.sendMessage(msg);
                   }
                   else
                   {
                       if(!ftp.login(Globals.FTP_ID, Globals.FTP_PW))
                       {
                           ftp.disconnect();
                           mThreadHandler.sendMessage(msg);
                           GLog.e("FTP","Login failed anonymous");
                           return;
                       }

                       ftp.setFileType(FTP.BINARY_FILE_TYPE);
                       ftp.enterLocalPassiveMode();

                       // for debugging
                       FTPFile[] files = ftp.listDirectories();
                       for(int i= 0 ; i < files.length ; i++)
                           GLog.d("FTP LIST","(" + i+") " +files[i].toString());

                       if(!ftp.changeWorkingDirectory(folder))
                       {
                           ftp.disconnect();
                           mThreadHandler.sendMessage(msg);
                       }
                       else
                       {
                           StringBuffer furl = new StringBuffer(mDataManager.getOemFilePath());
                           File path = new File(furl.toString());
                           if (path.isDirectory() == false)
                               path.mkdirs();

                           furl.append("version.txt");
                           File versionfile = new File(furl.toString());
                           // An old version.txt is deleted so the parsed name always comes from
                           // this download.
                           if (versionfile.isFile())
                               versionfile.delete();

                           OutputStream output;
                           output = new FileOutputStream(versionfile);
                           if (ftp.retrieveFile("version.txt", output))
                           {
                               String fwFileName = getFwName();
                               // Names shorter than three characters are treated as absent and
                               // leave the result at 1.
                               if ((fwFileName != null) && (fwFileName.length() >= 3))
                               {
                                   File fwFile = new File((mDataManager.getOemFilePath() + fwFileName));
                                   GLog.d(CLASS_NAME, "Firmware file = " + fwFileName);

                                   // A name that resolves outside the OEM folder is refused, and
                                   // the message stays at 1.
                                   if (!isInOemFolder(fwFile))
                                   {
                                       GLog.e(CLASS_NAME, "Firmware file outside folder " + fwFileName);
                                   }
                                   else if (fwFile.exists())
                                   {
                                       msg.arg1 = 2;
                                   }
                                   else
                                   {
                                       // Downloading into a .part file and renaming it only after
                                       // a full transfer means a broken transfer never leaves a
                                       // file at the final name, which the exists check above
                                       // would otherwise accept.
                                       File partFile = new File(fwFile.getPath() + ".part");
                                       output.close();
                                       output = new FileOutputStream(partFile);
                                       if (ftp.retrieveFile(fwFileName, output) && partFile.renameTo(fwFile))
                                       {
                                           GLog.d(CLASS_NAME, "Download finish " + fwFileName);
                                           msg.arg1 = 2;
                                       }
                                   }
                               }
                               mThreadHandler.sendMessage(msg);
                               output.close();
                               ftp.disconnect();

                           }
                           else
                           {
                               output.close();
                               ftp.disconnect();

                               msg.arg1 = 1;
                               mThreadHandler.sendMessage(msg);
                           }
                       }
                   }
               }catch (Exception e)
               {
                   Message msg = mThreadHandler.obtainMessage();
                   msg.arg1 = 1;
                   mThreadHandler.sendMessage(msg);
                   e.printStackTrace();
               }
           }
       };
       mUpdateThread.start();
   }

    /**
     * For arg1 1 with a Calendar, formats date and time and, when at least seven days have passed
     * since the production date, sends time-sync commands. Exceptions, such as unparseable dates,
     * are swallowed.
     */
    private Handler mGetDateHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            GLog.d(CLASS_NAME,"DateTime " + msg.arg1);
            switch (msg.arg1) {
                case 1:
                    Calendar calendar = (Calendar) msg.obj;
                    if (calendar != null)
                    {
                        try
                        {
							String Date = String.format("%04d%02d%02d", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DATE));
							String Time = String.format("%02d%02d%02d",calendar.get(Calendar.HOUR_OF_DAY),calendar.get(Calendar.MINUTE),calendar.get(Calendar.SECOND));

                            if(mBInfo.getProductionDate() == null)
                            {
                                // While no production date is known, callbacks are skipped with
                                // the counter at 0 to 3, four in all; the fifth sets an all-zero
                                // placeholder date and proceeds.
                                if( ProductDateReceiveCnt <= 3)
                                {
									ProductDateReceiveCnt++;
                                    break;
                                }
                                else
                                {
                                    ProductDateReceiveCnt = 0;
                                    mBInfo.setProductionDate("00000000");
                                }
                            }

                            if (diffOfDate(mBInfo.getProductionDate(), Date) >= 7) {
                                List<byte[]> list = new ArrayList<>();
                                list.add(BatteryIO.sendTimeSync_Date(Date));
                                list.add(BatteryIO.sendTimeSync_Time(Time));
                                mUartService.sendThread((ArrayList<byte[]>) list);
                            }
                        }catch (Exception e){}
                    }
                    break;
            }
        }
    };

	/**
	 * For arg1 1, sends either date and time sync (arg2 226) or a production date built from the
	 * Calendar; arg1 -1 shows a failure snackbar.
	 */
	private Handler mSetDateTimeHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch (msg.arg1) {
				case -1:
					Snackbar.make(findViewById(R.id.battery_layout),"날짜 생성 실패",Snackbar.LENGTH_LONG).show();
					break;
				case 1:
					Calendar calendar = (Calendar) msg.obj;
					if (calendar != null)
					{
						List<byte[]> list = new ArrayList<>();
						String Date = String.format("%04d%02d%02d", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DATE));
						String Time = String.format("%02d%02d%02d",calendar.get(Calendar.HOUR_OF_DAY),calendar.get(Calendar.MINUTE),calendar.get(Calendar.SECOND));

						if(msg.arg2 == 226)
						{
							list.add(BatteryIO.sendTimeSync_Date(Date));
							list.add(BatteryIO.sendTimeSync_Time(Time));
						}
						else
						{
							list.add(BatteryIO.sendProductionDate(Date));
						}
						mUartService.sendThread((ArrayList<byte[]>) list);
						Snackbar.make(findViewById(R.id.battery_layout), "날짜 보내기 성공 " + Date, Snackbar.LENGTH_LONG).show();
					}
					break;
			}
		}
	};

    /**
     * Whole days between two yyyyMMdd strings, from the millisecond difference truncated toward
     * zero; for example, a begin date eight days before end gives 8. Parse errors propagate to the
     * caller.
     */
    private long diffOfDate(String begin, String end) throws Exception
    {
        SimpleDateFormat formatter = new SimpleDateFormat( "yyyyMMdd" );
        Date beginDate = formatter.parse(begin);
        Date endDate = formatter.parse(end);

        long diff = endDate.getTime() - beginDate.getTime();
        long diffDays = diff / (24 * 60 * 60 * 1000);
        return diffDays;
    }

	private ComponentName mNotifyComponent = null;

	// DetailTab, InfoTab View Change
	private class pagerAdapter extends FragmentPagerAdapter {
		public pagerAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * Creates a new fragment on every call and records it in currnet_fragment; positions other
		 * than 0 and 1 return null.
		 */
		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			currnet_fragment =null;

			switch (position)
			{
				case 0:
					currnet_fragment = new InfoFragment();
					break;
				case 1:
					currnet_fragment = new DetailFragment();
					break;
				default:
					return fragment;
			}
			fragment=  currnet_fragment;
			return fragment;
		}

		@Override
		public int getCount() {
			return mMaxPage;
		}
	}

	/**
	 * List adapter for completed check rows; it shares the list passed in, so rows added through
	 * add are what it displays.
	 */
	public class JJAdapter extends RecyclerView.Adapter<JJAdapter.ViewHolder> {
		private final ArrayList<CheckItem> mDataSet;

		public class ViewHolder extends RecyclerView.ViewHolder {
			public ImageView imageView;
			public TextView	 textView;


			public ViewHolder(View itemView) {
				super(itemView);
				imageView = (ImageView)itemView.findViewById(R.id.recycleView_item_imageView);
				textView = (TextView)itemView.findViewById(R.id.recycleView_item_textview);
			}
		}

		public JJAdapter(ArrayList<CheckItem> mDataSet)
		{
			this.mDataSet = mDataSet;
			setHasStableIds(true);
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem, parent, false);
			return new ViewHolder(view);
		}

		@Override
		public void onBindViewHolder(ViewHolder holder, int position)
		 {
			holder.textView.setText(mDataSet.get(position).text);
			holder.imageView.setImageResource(mDataSet.get(position).img);
		}

		/**
		 * CheckItem does not override hashCode, so each row's identity hash serves as its stable
		 * id while rows shift downward on insertion.
		 */
		@Override
		public long getItemId(int position) {
			return mDataSet.get(position).hashCode();
		}

		@Override
		public int getItemCount() {
			return mDataSet.size();
		}

		/**
		 * Inserts the row and redraws the whole list.
		 */
		public void add(int position, String text,int img) {
			mDataSet.add(position, new CheckItem(img,text));
			notifyDataSetChanged();
		}

		public void update()
		{
			notifyDataSetChanged();
		}
	}

	/**
	 * One row of the check list: the text label and the drawable resource for its icon.
	 */
	class CheckItem
	{
		public String text;
		public int img;

		public CheckItem(int img,String text)
		{
			this.img = img;
			this.text = text;
		}
	}
}
