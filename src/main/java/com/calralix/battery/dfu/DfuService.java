package com.calralix.battery.dfu;

import android.app.Activity;

import com.calralix.battery.screen.MainActivity;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * The DFU library's upload service; its notification opens the app's main screen.
 */
public class DfuService extends DfuBaseService {
	@Override
	protected Class<? extends Activity> getNotificationTarget() {
		return MainActivity.class;
	}
}
