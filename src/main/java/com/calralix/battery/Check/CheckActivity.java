/*
 * Runs a device self-check over a bound UART service and shows each finished check as a row with a
 * progress bar. Replies arrive as local broadcasts in mDataReceiver, which stores each value in
 * mBInfo and calls CheckItem. CheckItem queues one row in tempSet once every value of a group
 * (signal, configs, input, output, temperature) is present. testHandler moves one queued row into
 * the list every 500 ms and turns the row count into limit_progress; progressHandler steps the bar
 * toward that limit. mReceiveCheckHandler resends requests for missing values and
 * mConnectionCheckHandler polls the link; onResume starts this work and onPause stops it.
 */
package com.calralix.battery.Check;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.calralix.battery.Bluetooth.BatteryIO;
import com.calralix.battery.Bluetooth.UartService;
import com.calralix.battery.global.GLog;
import com.calralix.battery.screen.ContainerActivity;
import com.calralix.gnetbattery.R;

import java.util.ArrayList;

public class CheckActivity extends AppCompatActivity {
	private String CLASS_NAME = "CheckActivity";
	Context context;

	int click = 0;
	/**
	 * Percentage from 0 to 100 that the bar may climb to; testHandler sets it and progressHandler
	 * reads it.
	 */
	private int limit_progress;
	private ProgressBar progressBar;
	private TextView textViewProgress;

	private JKAdapter adapter;
	/**
	 * mDataSet backs the adapter, while tempSet holds rows that CheckItem has produced but that
	 * are not shown yet; rows leave tempSet from index 0, so they are shown in the order they were
	 * queued.
	 */
	private ArrayList<CheckItem> mDataSet;
	private ArrayList<CheckItem> tempSet;


	private UartService mUartService;
	/**
	 * Starts at -20, so the signal counts as outstanding until an ACTION_READ_RSSI broadcast sets
	 * a real value.
	 */
	private int getRssi = -20;
	/**
	 * Each flag is set the first time its group is queued, so repeated replies never add a second
	 * row for the same check.
	 */
	private boolean isCheck_RSSI = false;
	private boolean isCheck_CONFIGS = false;
	private boolean isCheck_INPUT = false;
	private boolean isCheck_OUTPUT = false;
	private boolean isCheck_TEMPERATURE = false;
	/**
	 * Latest values received from the device; mDataReceiver writes it, and CheckItem and
	 * mReceiveCheckHandler read it, all on the main thread.
	 */
	private BatteryIO.BATTERY_INFO mBInfo;

	/**
	 * Divisor for progress: with five groups, each shown row is worth 20 percent.
	 */
	private final int CHECK_ITEM_COUNT = 5;

	/**
	 * These ids select the branch in CheckItem; mDataReceiver passes them according to the reply
	 * type.
	 */
	private final int CHECK_ID_RSSI = 0;
	private final int CHECK_ID_CONFIGS = 1;
	private final int CHECK_ID_INPUT = 2;
	private final int CHECK_ID_OUTPUT = 3;
	private final int CHECK_ID_TEMPERATURE = 4;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_check);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
			toolbar.setNavigationIcon(R.drawable.btn_menu_back_nor);
			toolbar.setNavigationOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}

		if (Build.VERSION.SDK_INT >= 19) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}

		context = this;
		progressBar = (ProgressBar) findViewById(R.id.CheckprogressBar);
		if (progressBar != null) {
			// A maximum of 100 lets the bar value be printed directly as the percentage text.
			progressBar.setMax(100);
			progressBar.setProgress(0);
		}
		textViewProgress = (TextView) findViewById(R.id.CheckprogressText);

		RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycle);
		mDataSet = new ArrayList<>();
		tempSet = new ArrayList<>();

		// The adapter keeps the same list object, so rows added through adapter.add end up in
		// mDataSet.
		adapter = new JKAdapter(mDataSet);

		if (recyclerView != null) {
			recyclerView.setAdapter(adapter);
			recyclerView.setHasFixedSize(true);

			recyclerView.setLayoutManager(new LinearLayoutManager(this));
			recyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
		}

		mBInfo = new BatteryIO.BATTERY_INFO();

		findViewById(R.id.addBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
	}

	/**
	 * Ticks every 500 ms: each tick shows at most one queued row, then recomputes limit_progress
	 * from the number of rows on screen.
	 */
	Handler testHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			if (tempSet.size() > 0) {
				GLog.d(CLASS_NAME, "add " + limit_progress + " / " + tempSet.get(0).text);
				// Inserting at position 0 puts the newest finished check at the top of the list.
				adapter.add(0, tempSet.get(0).text, tempSet.get(0).img);
				tempSet.remove(0);
			}

			limit_progress = (int) (adapter.getItemCount() / (float) CHECK_ITEM_COUNT) * 100;
			// Multiplying before dividing keeps the fraction; for example, 3 rows give 3*100/5 =
			// 60, and 5 rows give 100.
			limit_progress = (int) ((adapter.getItemCount() * 100) / (float)CHECK_ITEM_COUNT);

			if (limit_progress < 0) {
				limit_progress = 0;
			}

			if (limit_progress > 100) {
				limit_progress = 100;
			}

			// Reschedules even when tempSet is empty, so rows queued later still get shown;
			// removeMessages(0) in onPause or progressHandler ends the loop.
			testHandler.sendEmptyMessageDelayed(0, 500);
		}
	};

	@Override
	public void onBackPressed() {
		// The superclass call runs first; the service call then follows 100 ms later and finish
		// 500 ms later, both on handlers bound to the main thread.
		super.onBackPressed();

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (mUartService != null)
					mUartService.checkLinkLoss();
			}
		}, 100);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		}, 500);


	}

	/**
	 * Moves the bar one point per 10 ms tick while it is below limit_progress, so a jump from 40
	 * to 60 is animated over about 200 ms.
	 */
	Handler progressHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (progressBar.getProgress() < limit_progress) {
				if (progressBar.getProgress() < 100) {
					progressBar.setProgress(progressBar.getProgress() + 1);
				} else {
					progressBar.setProgress(0);
				}
				textViewProgress.setText(String.format("%d%%", progressBar.getProgress()));
				// At 100 the check is complete: the status text and image switch, and testHandler
				// stops adding rows.
				if (progressBar.getProgress() >= 100) {

					TextView textView = (TextView) findViewById(R.id.check_status_text);
					if (textView != null) {
						textView.setText(getString(R.string.check_status2));
					}
					ImageView imageView = (ImageView) findViewById(R.id.check_status_image);
					imageView.setImageResource(R.drawable.ic_check_complete);
					testHandler.removeMessages(0);
				}
			}

			// Keeps polling every 10 ms even after completion, until onPause removes the message.
			progressHandler.sendEmptyMessageDelayed(0, 10);
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// Both handlers run on the main looper; onPause stops them and each resume starts them again.
		progressHandler.sendEmptyMessageDelayed(0, 200);
		testHandler.sendEmptyMessageDelayed(0, 500);
		// receiver_init registers the receiver and either binds the service or starts polling on
		// it directly.
		receiver_init();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Unregistering here pairs with the registration in receiver_init on every resume, so the
		// receiver is never registered twice.
		LocalBroadcastManager.getInstance(context).unregisterReceiver(mDataReceiver);
		testHandler.removeMessages(0);
		progressHandler.removeMessages(0);
		// Stopping both polling loops here means only receiver_init restarts them, on the next
		// resume.
		mConnectionCheckHandler.removeMessages(0);
		mReceiveCheckHandler.removeMessages(0);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the binding made in receiver_init with BIND_AUTO_CREATE.
		unbindService(mServiceConnection);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.never_show_check:
				// The menu entry works as a checkbox, so its state is flipped by hand before the
				// message is shown.
				item.setChecked(!item.isChecked());
				Toast.makeText(context, "lasdkjfalskdjf" + item.isChecked(), Toast.LENGTH_SHORT).show();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * On the first call the service is not bound yet, so setup continues in onServiceConnected;
	 * later calls run the same start sequence directly. If the service cannot be initialised or is
	 * not connected, the activity closes.
	 */
	private void receiver_init() {
		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction("com.tibet.geeview.service.ACTION_BATTERYITEM");

		// The filter comes from ContainerActivity, so it decides which actions reach
		// mDataReceiver.
		LocalBroadcastManager.getInstance(context).registerReceiver(mDataReceiver, ContainerActivity.makeGattUpdateIntentFilter());
		if (mUartService == null) {
			Intent intent = new Intent(getApplicationContext(), UartService.class);
			// BIND_AUTO_CREATE starts the service if it is not running; the result is only logged.
			boolean bind_ret = bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
			GLog.d(CLASS_NAME, "UartService not exsist, bind result : " + bind_ret);
		} else {
			GLog.d(CLASS_NAME, "UartService init>");
			if (mUartService.initialize()) {
				if (mUartService.isConnected()) {
					GLog.d(CLASS_NAME, "UartService gogo");

					// Asks for the signal and starts the service check thread; both polling
					// handlers then run their first tick at once.
					mUartService.readRssi();
					mUartService.initCheckThread();
					mUartService.startCheckThread();
					mConnectionCheckHandler.sendEmptyMessage(0);
					mReceiveCheckHandler.sendEmptyMessage(0);
				} else {
					GLog.e(CLASS_NAME, "Start failed >>");
					Toast.makeText(context, "Bluetooth Disconnected", Toast.LENGTH_SHORT).show();
					finish();
				}
			} else {
				GLog.e(CLASS_NAME, "Start failed >>");
				Toast.makeText(context, "Bluetooth Disconnected", Toast.LENGTH_SHORT).show();
				finish();
			}
		}
	}

	// Broadcasts a disconnect once the link drops, otherwise polls again every second
	private Handler mConnectionCheckHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// A null service also leads to the rescheduling branch, so polling waits until the
			// service is set.
			if (mUartService != null && !mUartService.isConnected()) {
				Intent intent = new Intent("com.tibet.geeview.service.ACTION_GATT_DISCONNECTED");
				// Once the broadcast is sent the loop does not re-arm; mDataReceiver closes the
				// activity when it gets this action.
				LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
			} else {
				mConnectionCheckHandler.sendEmptyMessageDelayed(0, 1000);
			}
		}
	};

	// Re-requests every value that has not been received yet (-20 marks a missing value)
	private Handler mReceiveCheckHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// A new batch is built on every tick, so each request is sent only while its value is
			// still missing.
			ArrayList<byte[]> txMessage = new ArrayList<>();
			if (mBInfo.getTemperature() == -20) {
				txMessage.add(BatteryIO.requestTemperature());
			}
			if (mBInfo.getInput_c() == -20) {
				txMessage.add(BatteryIO.requestInCurrent());
			}
			if (mBInfo.getInput_v() == -20) {
				txMessage.add(BatteryIO.requestInVoltage());
			}
			if (mBInfo.getOutput_c() == -20) {
				txMessage.add(BatteryIO.requestOutCurrent());
			}
			if (mBInfo.getOutput_v() == -20) {
				GLog.w(CLASS_NAME, "output voltage");
				txMessage.add(BatteryIO.requestOutVoltage());
			}
			if (mBInfo.getConfig_use_battery() == -20) {
				GLog.w(CLASS_NAME, "use battery");
				txMessage.add(BatteryIO.requestConfigUseBattery());
			}
			if (mBInfo.getConfig_charging_c() == -20) {
				GLog.w(CLASS_NAME, "charging current");
				txMessage.add(BatteryIO.requestConfigChargingCurrent());
			}
			if (mBInfo.getConfig_lbp() == -20) {
				GLog.w(CLASS_NAME, "setup lbp");
				txMessage.add(BatteryIO.requestConfigBatteryLBP());
			}
			if (mBInfo.getConfig_use_usb() == -20) {
				GLog.w(CLASS_NAME, "use usb");
				txMessage.add(BatteryIO.requestConfigUseUsb());
			}
			if (mBInfo.getConfig_use_lbp() == -20) {
				GLog.w(CLASS_NAME, "use Lbp");
				txMessage.add(BatteryIO.requestConfigUseLBP());
			}

			if (getRssi == -20) {
				// The signal is read straight from the service rather than added to the batch, so
				// mUartService must already be set before this handler runs.
				mUartService.readRssi();
			}

			// The loop re-arms only while some request or the RSSI is outstanding. When nothing is
			// missing, it ends without rescheduling.
			if (txMessage.size() > 0 || getRssi == -20) {
				// The next tick is scheduled before sending; when only the signal is missing,
				// sendThread gets an empty list.
				mReceiveCheckHandler.sendEmptyMessageDelayed(0, 1500);
				mUartService.sendThread(txMessage);
				GLog.w(CLASS_NAME, ">>>>>>>>>>>>>>>>>>>>>>>ReceiveHandler Send");
			} else {
				GLog.w(CLASS_NAME, ">>>>>>>>>>>>>>>>>>>>>>>ReceiveHandler OK");
			}
		}
	};

	// Code to manage Service lifecycle.
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			GLog.d(CLASS_NAME, "Uart Service connected");
			mUartService = ((UartService.LocalBinder) service).getService();
			if (!mUartService.initialize()) {
				GLog.e(CLASS_NAME, "Start failed >>>");
				// When initialisation fails the activity stays open with no polling started; it
				// shows only a Snackbar.
				Snackbar.make(findViewById(R.id.checkLayout), "Service not available", Snackbar.LENGTH_LONG).show();
				return;
			} else {
				GLog.d(CLASS_NAME, "Uart Service Init>>");
				if (mUartService.isConnected()) {
					mUartService.readRssi();
					mUartService.initCheckThread();
					mUartService.startCheckThread();
					mConnectionCheckHandler.sendEmptyMessage(0);
					mReceiveCheckHandler.sendEmptyMessage(0);
				} else {
					GLog.e(CLASS_NAME, "Start failed >>>>");
					Toast.makeText(context, "Bluetooth Disconnected", Toast.LENGTH_SHORT).show();
					finish();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName classname) {
		}

	};

	private final BroadcastReceiver mDataReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action.equals("com.tibet.geeview.service.ACTION_BATTERYITEM")) {
			}

			if (action.equals("com.tibet.geeview.service.ACTION_DATA_AVAILABLE")) {
				final byte[] txValue = intent.getByteArrayExtra("com.tibet.geeview.service.EXTRA_DATA");
				// Parsing runs on the UI thread, so mBInfo and the check flags are changed only
				// from the main thread, together with the handlers.
				runOnUiThread(new Runnable() {
					public void run() {
						try {
							// The decoded text is used only for logging; parsing works on the raw
							// bytes.
							final String text = new String(txValue, "UTF-8");
							GLog.i(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] " + text);
							GLog.i(CLASS_NAME, "Is Ready ? " + mBInfo.isReady());
							// Packets that byteToItemVersion rejects are ignored.
							if (BatteryIO.byteToItemVersion(txValue) != null) {
								BatteryIO.BATTERYITEM ST_T = BatteryIO.byteToItem(txValue);
								assert ST_T != null;
								// A reply with request code 0x03 also updates the stored status,
								// but only when the value has changed.
								if (ST_T.getRequest() == 0x03
										&& mBInfo.getStatus() !=ST_T.getValue()) {
									if (ST_T.getValue() < 0) {
									}
									mBInfo.setStatus(ST_T.getValue());
								}
								// The type byte selects the field to store. Types that belong to a
								// check group also call CheckItem; the other types only store
								// their value.
								switch (ST_T.getType()) {
									case 0xC8:
										mBInfo.setBoardID(ST_T.getValue());
										break;
									case 0xC9:
										mBInfo.setFwVersion(ST_T.getstrValue());
										break;
									case 0xCA:
										mBInfo.setInput_c(ST_T.getValue());
										CheckItem(CHECK_ID_INPUT);
										break;
									case 0xCB:
										mBInfo.setInput_v(ST_T.getValue());
										CheckItem(CHECK_ID_INPUT);
										break;
									case 0xCC:
										mBInfo.setOutput_c(ST_T.getValue());
										CheckItem(CHECK_ID_OUTPUT);
										break;
									case 0xCD:
										mBInfo.setOutput_v(ST_T.getValue());
										CheckItem(CHECK_ID_OUTPUT);
										break;
									case 0xCE:
										mBInfo.setTemperature(ST_T.getValue());
										CheckItem(CHECK_ID_TEMPERATURE);
										break;
									case 0xCF:
										mBInfo.setIs_charging(ST_T.getValue());
										break;
									case 0xD0:
										mBInfo.setIs_discharging(ST_T.getValue());
										break;
									case 0xD1:
										mBInfo.setUsing_bypass(ST_T.getValue());
										break;
									case 0xD2:
										mBInfo.setUsing_adapter(ST_T.getValue());
										break;
									case 0xD3:
										mBInfo.setIs_fullCharged(ST_T.getValue());
										break;
									case 0xD4:
										mBInfo.setConfig_charging_c(ST_T.getValue());
										CheckItem(CHECK_ID_CONFIGS);
										break;
									case 0xD5:
										mBInfo.setConfig_use_battery(ST_T.getValue());
										CheckItem(CHECK_ID_CONFIGS);
										break;
									case 0xD6:
										mBInfo.setConfig_use_usb(ST_T.getValue());
										CheckItem(CHECK_ID_CONFIGS);
										break;
									case 0xD7:
										mBInfo.setConfig_lbp(ST_T.getValue());
										CheckItem(CHECK_ID_CONFIGS);
										break;
									case 0xE5:
										// Stored without calling CheckItem, although
										// mReceiveCheckHandler keeps requesting it while its value
										// is -20.
										mBInfo.setConfig_use_lbp(ST_T.getValue());
										break;
									case 0xE7:
										mBInfo.setConfig_use_isg(ST_T.getValue());
										break;
									case 0xE8:
										mBInfo.setConfig_setting_isg(ST_T.getValue());
										break;
								}
							}

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}

			if (action.equals("com.tibet.geeview.service.ACTION_GATT_CONNECTED")) {
				GLog.w(CLASS_NAME, "ACTION_GATT_CONNECTED");
			}
			if (action.equals("com.tibet.geeview.service.ACTION_GATT_DISCONNECTED")) {
				Toast.makeText(context, "ACTION_GATT_DISCONNECTED", Toast.LENGTH_SHORT).show();
				// A lost link ends the check, whether the device reported it or
				// mConnectionCheckHandler sent it.
				finish();
			}

			if (action.equals("com.tibet.geeview.service.ACTION_GATT_SERVICES_DISCOVERED")) {
				GLog.w(CLASS_NAME, "ACTION_GATT_SERVICES_DISCOVERED");
			}

			if (action.equals("com.tibet.geeview.service.ACTION_READ_RSSI")) {
				// If the extra is missing it falls back to -20, which leaves the signal
				// outstanding and keeps it being re-requested.
				getRssi = intent.getIntExtra("com.tibet.geeview.service.INTENT_RSSI_VALUE", -20);
				intent.getIntExtra("com.tibet.geeview.service.INTENT_RSSI_STATUS", 0);
				CheckItem(CHECK_ID_RSSI);
			}
		}
	};

	// Queues a result line for the given check once all of its values have arrived
	private void CheckItem(int id) {
		String name = null;
		int img = R.drawable.ic_check_list_complete;
		// Set when a config value is outside its allowed range; the row is still queued, but with
		// a different icon.
		boolean check_value_validation = false;

		switch (id) {
			case CHECK_ID_RSSI:
				if (getRssi != -20 && !isCheck_RSSI) {
					name = getString(R.string.check_item_signal);
					isCheck_RSSI = true;
				}
				break;
			case CHECK_ID_CONFIGS:
				// Range checks run only after all four config values have arrived. charging_c,
				// use_usb and use_battery must be 0 or 1, and lbp must be 0 to 3; for example, lbp
				// 4 selects presence_busy.
				if (mBInfo.getConfig_use_usb() != -20 && mBInfo.getConfig_lbp() != -20
						&& mBInfo.getConfig_use_battery() != -20 && mBInfo.getConfig_charging_c() != -20) {
					if (mBInfo.getConfig_charging_c() != 0 && mBInfo.getConfig_charging_c() != 1) {
						check_value_validation = true;
					}
					if (mBInfo.getConfig_lbp() < 0 || mBInfo.getConfig_lbp() > 3) {
						check_value_validation = true;
					}
					if (mBInfo.getConfig_use_usb() != 0 && mBInfo.getConfig_use_usb() != 1) {
						check_value_validation = true;
					}
					if (mBInfo.getConfig_use_battery() != 0 && mBInfo.getConfig_use_battery() != 1) {
						check_value_validation = true;
					}

					// Validation runs on every call, but the row is named only once; a row that is
					// already queued keeps its first icon.
					if (!isCheck_CONFIGS) {
						name = getString(R.string.check_item_configs);
						isCheck_CONFIGS = true;
					}
				}
				break;
			case CHECK_ID_INPUT:
				if (mBInfo.getInput_c() != -20 && mBInfo.getInput_v() != -20 && !isCheck_INPUT) {
					name = getString(R.string.check_item_input);
					isCheck_INPUT = true;
				}
				break;
			case CHECK_ID_OUTPUT:
				if (mBInfo.getOutput_c() != -20 && mBInfo.getOutput_v() != -20 && !isCheck_OUTPUT) {
					name = getString(R.string.check_item_output);
					isCheck_OUTPUT = true;
				}
				break;
			case CHECK_ID_TEMPERATURE:
				if (mBInfo.getTemperature() != -20 && !isCheck_TEMPERATURE) {
					name = getString(R.string.check_item_temperature);
					isCheck_TEMPERATURE = true;
				}
				break;
		}

		// name stays null when the group is incomplete or was queued before, so nothing is added.
		if (name != null) {
			if (check_value_validation) {
				img = R.drawable.presence_busy;
			}

			// Rows go to tempSet rather than the adapter, so testHandler shows them at a 500 ms
			// pace.
			tempSet.add(new CheckItem(img, name));
		}
	}
}
