package com.calralix.battery.dfu.fragment;

import android.support.v4.app.DialogFragment;

/**
 * Confirms cancelling a firmware upload; the host hears of it through CancelFragmentListener.
 */
public class UploadCancelFragment extends DialogFragment {
	public interface CancelFragmentListener {
		void onCancelUpload();
	}
}
