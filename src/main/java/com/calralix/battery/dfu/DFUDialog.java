/*
 * A dialog that starts a firmware update on the device whose address and model name DataManager
 * holds, as soon as it is constructed, and then shows that update's progress. Both constructors
 * build the same view and a DfuServiceInitiator. The first takes the firmware zip from the OEM
 * folder plus the stored firmware name, and the second from a given Uri or path. While the dialog
 * is started, listener callbacks drive the progress bar and two message lines. On stop it
 * broadcasts a pause to the DFU service and unregisters the listener. Completion, abort, error and
 * user cancel are reported to the OnResultListener.
 */
package com.calralix.battery.dfu;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calralix.battery.DataManager;
import com.calralix.battery.dfu.fragment.UploadCancelFragment;
import com.calralix.battery.global.GLog;
import com.calralix.gnetbattery.R;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

public class DFUDialog extends Dialog implements UploadCancelFragment.CancelFragmentListener {

    private Context mContext;
    private TextView text_title;
    private TextView text_message1;
    private TextView text_message2;
    private ProgressBar progressBar;

    /**
     * Starting progress value; setProgress reads its own argument and does not update this field.
     */
    int value_cur;
    /**
     * Denominator shown in message2 by setProgress, kept equal to the bar's max by setMax.
     */
    int value_max;

    /**
     * Receives the outcome, from delayed handler tasks on completion, abort or error and directly
     * from onCancelUpload; each of these calls it with no null check.
     */
    private OnResultListener mListener;
    private DataManager dataManager;
    private DfuServiceInitiator starter;
    private String Tag = "DFUDialog";
    private final boolean USE_NEW_DFU = false;

    /**
     * OnSuccess follows a completed update; Failed follows an abort, an error or a user cancel.
     */
    public interface OnResultListener{
        void OnSuccess();
        void Failed();
    }

    /**
     * Needs to be set before the dialog is shown or cancelled, because the result paths call the
     * listener unconditionally.
     */
    public void setListener(OnResultListener listener){
        this.mListener = listener;
    }


    /**
     * Builds the view and then configures and starts the DFU service at once, using the OEM folder
     * path joined to the stored firmware name. Progress reaches the dialog only after onStart
     * registers the listener.
     */
    public DFUDialog(Context context) {
        super(context);
        mContext = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.geeview_download_dialog);

        text_title = (TextView) findViewById(R.id.download_dialog_title);
        text_message1 = (TextView) findViewById(R.id.download_dialog_message1);
        text_message2 = (TextView) findViewById(R.id.download_dialog_message2);
        progressBar = (ProgressBar) findViewById(R.id.downlaod_Progress);

        getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);
        value_cur = 0;
        value_max = 100;
        progressBar.setMax(value_max);
        progressBar.setProgress(value_cur);


        dataManager = DataManager.getInstance(mContext);

        final boolean keepBond = false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
        }

        // The target address and name come from DataManager; setKeepBond(false) tells the library
        // not to keep the bond information after the update.
        starter = new DfuServiceInitiator(DataManager.getInstance().getAddress())
            .setDeviceName(DataManager.getInstance().getModelName())
            .setKeepBond(keepBond);



        // Custom DFU File Path
        starter.setZip(dataManager.getOemFilePath() + DataManager.getInstance().getFw_info().getFwName());

        // The service's own notification is turned off, and the dialog still cancels
        // NOTIFICATION_ID after stop, completion, abort and error.
        starter.setDisableNotification(true);

        // The update starts here, whether or not the dialog is ever shown.
        starter.start(mContext, DfuService.class);
    }

    /**
     * Same setup as the other constructor, except the zip comes from fileUri when it is non-null
     * and from filePath otherwise.
     */
    public DFUDialog(Context context, Uri fileUri, String filePath) {
        super(context);
        mContext = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.geeview_download_dialog);

        text_title = (TextView) findViewById(R.id.download_dialog_title);
        text_message1 = (TextView) findViewById(R.id.download_dialog_message1);
        text_message2 = (TextView) findViewById(R.id.download_dialog_message2);
        progressBar = (ProgressBar) findViewById(R.id.downlaod_Progress);

        getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);
        value_cur = 0;
        value_max = 100;
        progressBar.setMax(value_max);
        progressBar.setProgress(value_cur);


        dataManager = DataManager.getInstance(mContext);

        final boolean keepBond = false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
        }

        starter = new DfuServiceInitiator(DataManager.getInstance().getAddress())
            .setDeviceName(DataManager.getInstance().getModelName())
            .setKeepBond(keepBond);

        // Custom DFU File Path
        if(fileUri != null)
            starter.setZip(fileUri);
        else
            starter.setZip(filePath);

        starter.setDisableNotification(true);

        starter.start(context, DfuService.class);
    }

    /**
     * Updates both text lines and the bar from the argument without storing it. For example, with
     * value_max 100 and an argument of 42 it shows "42%" and "42/100". The first line is a true
     * percentage only when the max is 100.
     */
    public void setProgress(int value_cur) {
        text_message1.setText(String.valueOf(value_cur)+"%");
        text_message2.setText(String.valueOf(value_cur)+"/"+String.valueOf(value_max));
        progressBar.setProgress(value_cur);
    }

    /**
     * Changes both the bar's max and the denominator used by later setProgress calls.
     */
    public void setMax(int value_max) {
        this.value_max = value_max;
        progressBar.setMax(value_max);
    }

    public void set_message1(String str){
        text_message1.setText(str);
    }


    public String get_message1(){
        return text_message1.getText().toString();
    }
    public void set_message2(String str){
        text_message2.setText(str);
    }


    public String get_message2(){
        return text_message2.getText().toString();
    }

    public void set_title(String str){
        text_title.setText(str);
    }


    public String get_title(){
        return text_title.getText().toString();
    }


    /**
     * Lists every running service (the limit is Integer.MAX_VALUE) and returns true on the first
     * whose class name matches DfuService, or false if none does.
     */
    private boolean isDfuServiceRunning()
    {
        ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
        {
            if (DfuService.class.getName().equals(service.service.getClassName()))
            {
                return true;
            }
        }
        return false;
    }


    /**
     * Registers the progress listener on each start; onStop unregisters it, so the two stay
     * paired.
     */
    @Override
    protected void onStart() {
        super.onStart();
        GLog.d(Tag,"OnStart");
        DfuServiceListenerHelper.registerProgressListener(mContext, mDfuProgressListener);
    }

    /**
     * Pauses the update through a local broadcast instead of aborting it, then detaches the
     * listener so later events no longer touch this dialog's views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(mContext);
        final Intent pauseAction = new Intent(DfuService.BROADCAST_ACTION);
        pauseAction.putExtra(DfuService.EXTRA_ACTION, DfuService.ACTION_PAUSE);
        manager.sendBroadcast(pauseAction);

        GLog.d(Tag,"OnStop");

        DfuServiceListenerHelper.unregisterProgressListener(mContext, mDfuProgressListener);
        // The notification is cancelled 200 ms later, on a Handler bound to the current thread's
        // looper.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                nm.cancel(DfuService.NOTIFICATION_ID);
            }
        }, 200);



    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Maps service events onto the dialog. Connection and setup phases switch the bar to
     * indeterminate, some with a status line. Upload progress makes the bar determinate.
     * Completion, abort and error report to mListener.
     */
    private final DfuProgressListener mDfuProgressListener = new no.nordicsemi.android.dfu.DfuProgressListener() {
        @Override
        public void onDeviceConnecting(final String deviceAddress) {
            progressBar.setIndeterminate(true);
            text_message2.setText(mContext.getString(R.string.DFU_status_connecting));
        }

        @Override
        public void onDeviceConnected(final String deviceAddress) {
            progressBar.setIndeterminate(true);
            text_message2.setText(mContext.getString(R.string.DFU_status_connected));
        }

        @Override
        public void onDfuProcessStarting(final String deviceAddress) {
            progressBar.setIndeterminate(true);
            text_message2.setText(DFUDialog.this.mContext.getString(R.string.DFU_status_DfuProcessStarting));
        }

        @Override
        public void onDfuProcessStarted(final String deviceAddress) {
            progressBar.setIndeterminate(true);
        }

        @Override
        public void onEnablingDfuMode(final String deviceAddress) {
            progressBar.setIndeterminate(true);
        }

        // percent goes straight to the bar, whose max is 100 unless setMax changed it. For a
        // multi-part update, e.g. currentPart 1 and partsTotal 2, the part-numbered string is
        // shown; with one part, the plain uploading text is shown.
        @Override
        public void onProgressChanged(final String deviceAddress, final int percent, final float speed, final float avgSpeed, final int currentPart, final int partsTotal) {
            progressBar.setIndeterminate(false);
            progressBar.setProgress(percent);
            text_message1.setText(percent+"%");
            if (partsTotal > 1)
                text_message2.setText(DFUDialog.this.mContext.getString(R.string.DFU_status_uploading2, currentPart, partsTotal));
            else
                text_message2.setText(DFUDialog.this.mContext.getString(R.string.DFU_status_uploading));
        }

        @Override
        public void onFirmwareValidating(final String deviceAddress) {
        }

        @Override
        public void onDeviceDisconnecting(final String deviceAddress) {
            text_message2.setText(DFUDialog.this.mContext.getString(R.string.DFU_status_disconnecting));
        }

        @Override
        public void onDeviceDisconnected(final String deviceAddress) {
        }

        // Two delays run here: the notification is cancelled after 200 ms, and OnSuccess and
        // dismiss follow after 1500 ms, so the final progress stays on screen until then.
        @Override
        public void onDfuCompleted(final String deviceAddress) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                    nm.cancel(DfuService.NOTIFICATION_ID);

                }
            }, 200);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mListener.OnSuccess();
                    DFUDialog.this.dismiss();
                }
            }, 1500);
        }

        // Shows the aborted text in message1 and reports Failed after 200 ms, but unlike onError
        // it does not dismiss the dialog.
        @Override
        public void onDfuAborted(final String deviceAddress) {
            text_message1.setText(DFUDialog.this.mContext.getString(R.string.DFU_status_aborted));
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                    mListener.Failed();
                    nm.cancel(DfuService.NOTIFICATION_ID);
                }
            }, 200);

        }

        // The error code, type and message are not shown. After 200 ms the notification is
        // cancelled, Failed is reported and the dialog closes.
        @Override
        public void onError(final String deviceAddress, final int error, final int errorType, final String message) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                    nm.cancel(DfuService.NOTIFICATION_ID);
                    mListener.Failed();

                    DFUDialog.this.dismiss();

                }
            }, 200);
        }
    };

    /**
     * Passes every key event to the default Dialog handling unchanged.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);

    }



    /**
     * Called through the cancel fragment's listener interface. It shows the library's aborting
     * text with an indeterminate bar and reports Failed at once, without dismissing the dialog.
     */
    @Override
    public void onCancelUpload() {
        progressBar.setIndeterminate(true);
        text_message2.setText(mContext.getString(no.nordicsemi.android.dfu.R.string.dfu_status_aborting));
        mListener.Failed();
    }
}
