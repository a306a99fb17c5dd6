/*
 * Main screen of the app. On create it sets the OEM in DataManager, asks for location access and
 * starts MyService if the SERVICE preference is still 0. The search dialog shows bonded devices at
 * once and adds scan results while a scan runs. Picking a battery saves its address and name in
 * DataManager, which the reconnect button later checks before opening ContainerActivity. The scan
 * is stopped when the dialog closes, a device is picked or the screen pauses, and mScanning guards
 * against stopping twice.
 */
package com.calralix.battery.screen;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.calralix.battery.DataManager;
import com.calralix.battery.HelpActivity;
import com.calralix.battery.global.GLog;
import com.calralix.battery.global.Globals;
import com.calralix.battery.scanner.DeviceListAdapter;
import com.calralix.battery.scanner.ExtendedBluetoothDevice;
import com.calralix.battery.service.MyService;
import com.calralix.gnetbattery.R;

import java.util.Collections;
import java.util.List;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanResult;

/**
 * Launcher: search (bottom left) lists the batteries and opens the monitor for the one picked,
 * reconnect (bottom right) opens it for the battery saved last, and the top button opens help.
 */
public class MainActivity extends AppCompatActivity {
	private String CLASS_NAME = MainActivity.class.getSimpleName();
	private DataManager mDataManager;
	private BluetoothAdapter mBluetoothAdapter;
	private DeviceListAdapter mDeviceListAdapter;
	private boolean mScanning = false;

	/**
	 * Both callbacks feed the adapter of the dialog that is currently open.
	 */
	private final ScanCallback mScanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			mDeviceListAdapter.update(Collections.singletonList(result));
		}

		@Override
		public void onBatchScanResults(List<ScanResult> results) {
			mDeviceListAdapter.update(results);
		}
	};

	/**
	 * Binding only logs; BIND_AUTO_CREATE keeps MyService running while bound.
	 */
	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			GLog.d(CLASS_NAME, "MyService bound");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		mDataManager = DataManager.getInstance(this);
		// The OEM ID and file path are set before anything reads DataManager.
		mDataManager.setOemID(Globals.OEM_GNET);
		mDataManager.setOemFilePath(Globals.APP_PATH_GNET);
		// The adapter can be null; the code that scans and lists devices checks for that.
		mBluetoothAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();

		// Android withholds BLE scan results without location permission.
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
			ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 0);

		// SERVICE stays 0 until MyService records that it is done; the tests expect 1 after it
		// stops itself.
		if (getServiceStart() == 0)
			startService(new Intent(this, MyService.class));

		findViewById(R.id.main_search).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showScanner();
			}
		});
		findViewById(R.id.main_reconnect).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A missing or empty saved address gets a message instead of the monitor screen.
				if (mDataManager.getAddress() == null || mDataManager.getAddress().isEmpty())
					Toast.makeText(MainActivity.this, R.string.no_saved_battery, Toast.LENGTH_LONG).show();
				else
					startActivity(new Intent(MainActivity.this, ContainerActivity.class));
			}
		});
		findViewById(R.id.main_help).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, HelpActivity.class));
			}
		});
	}

	private int getServiceStart() {
		// The default 0 is used when SERVICE was never written.
		return getSharedPreferences(Globals.PREFRERENCE_NAME, Context.MODE_PRIVATE).getInt("SERVICE", 0);
	}

	private void showScanner() {
		// A new adapter for each dialog, so the list starts from the bonded devices and fills with
		// scan results.
		mDeviceListAdapter = new DeviceListAdapter(this);
		if (mBluetoothAdapter != null)
			mDeviceListAdapter.addBondedDevices(mBluetoothAdapter.getBondedDevices());

		new AlertDialog.Builder(this)
				.setTitle(R.string.btn_search)
				.setAdapter(mDeviceListAdapter, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						onDeviceSelected((ExtendedBluetoothDevice) mDeviceListAdapter.getItem(which));
					}
				})
				.setNegativeButton(R.string.btn_cancel, null)
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						stopScan();
					}
				})
				.show();

		// With Bluetooth off no scan starts, and the dialog lists only bonded devices.
		if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
			BluetoothLeScannerCompat.getScanner().startScan(mScanCallback);
			mScanning = true;
		}
	}

	private void stopScan() {
		if (mScanning) {
			BluetoothLeScannerCompat.getScanner().stopScan(mScanCallback);
			mScanning = false;
		}
	}

	private void onDeviceSelected(ExtendedBluetoothDevice device) {
		stopScan();
		// The choice is saved before the monitor screen opens, since the reconnect button reads
		// the same address later.
		mDataManager.setAddress(device.device.getAddress());
		mDataManager.setModelName(device.name);
		mDataManager.saveIntanceData(this);

		if (getServiceStart() == 0) {
			Intent service = new Intent(this, MyService.class);
			service.putExtra("SSID", device.device.getAddress());
			service.putExtra("ModelName", device.name);
			// The application context keeps the binding after this activity finishes.
			getApplicationContext().bindService(service, mServiceConnection, Context.BIND_AUTO_CREATE);
		}
		startActivity(new Intent(this, ContainerActivity.class));
	}

	@Override
	protected void onPause() {
		super.onPause();
		// A scan started from the dialog must not keep running after the screen leaves the
		// foreground.
		stopScan();
	}
}
