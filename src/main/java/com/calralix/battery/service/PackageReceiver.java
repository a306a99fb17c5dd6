package com.calralix.battery.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calralix.battery.global.GLog;

/**
 * Registered by MyService while it runs; notes packages added or replaced on the phone.
 */
public class PackageReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		GLog.i("PackageReceiver", intent.getAction() + " " + intent.getDataString());
	}
}
