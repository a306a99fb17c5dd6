/*
 * Keeps a paired battery board's firmware current in the background while the companion app is not
 * in the foreground. A worker thread runs run() every 30 seconds; when the bonded device whose
 * address equals the saved SSID is found, service_init() binds UartService and registers
 * UARTStatusChangeReceiver. That receiver drives the session: GATT_CONNECTED starts a one-second
 * poll for board ID and firmware version, and the replies fill mBInfo and count toward an update.
 * Once enough replies arrive for boards 0, 1, 4 or 5, downloadFile() fetches version.txt and a
 * firmware zip over FTP on a separate thread and reports to mThreadHandler, which compares
 * versions and starts a Nordic DFU. SSID, ModelName and the "SERVICE" and "Update" flags live in
 * the "ServicePref" preferences, while binservice, update_start, wdt_count and connect_count hold
 * the state shared by these callbacks.
 */
package com.calralix.battery.service;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialog;
import android.util.Log;
import android.widget.Toast;

import com.calralix.battery.Bluetooth.BatteryIO;
import com.calralix.battery.Bluetooth.UartService;
import com.calralix.battery.DataManager;
import com.calralix.battery.dfu.DfuService;
import com.calralix.battery.global.GLog;
import com.calralix.battery.global.Globals;
import com.calralix.gnetbattery.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

public class MyService extends Service implements Runnable
{
    /**
     * Compared with each running process name in isRunningApp(); the scan loop acts only while
     * this process is not at foreground importance.
     */
    private final String APP_NAME = "com.calralix.gnetbattery";
    private Context mContext;
    private String mAdress;
    /**
     * Read by the background loop thread and cleared by onDestroy() on the main thread, so it is
     * volatile; the loop ends after its current sleep once this is false.
     */
    protected volatile boolean run_thread = false;

    private Uri mFileStreamUri;
    private String mFilePath;

    /**
     * FAILED and SUCCESS are the msg.arg1 values the download thread sends to mThreadHandler; only
     * SUCCESS (2) matches the case there that starts the DFU, and FAILED falls through to default
     * and does nothing.
     */
    final int FAILED = 1;
    final int SUCCESS = 2;

/*============================================================
* firmware update variables
*=============================================================
*/
    private static final String EXTRA_URI = "uri";
    private AppCompatDialog updatedialog;
    private Snackbar mSnackbar;
    private AppCompatDialog getUpdatedialog;
    private String VersionInfo;

    private final boolean USE_NEW_DFU = false;


    /**
     * Posts the completion notification on the main thread. The event_message string is read, but
     * the text shown is the DFU_complete resource in every case. Reusing ID 6976 makes a repeat
     * notification replace the earlier one.
     */
    private Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            if (msg != null && msg.getData() != null)
            {
                String event_message = msg.getData().getString("event_message");
                NotificationManager mNotifyMgr = (NotificationManager) mContext.getSystemService(Service.NOTIFICATION_SERVICE);
                Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                Notification.Builder builder = new Notification.Builder(mContext);
                builder.setSmallIcon(R.drawable.ic_info_battery_100).setContentTitle(getText(R.string.app_name)).setContentText(getText(R.string.DFU_complete)).setSound(soundUri).setAutoCancel(true);
                mNotifyMgr.notify(6976, builder.build());
            }
        }
    }; // handler
    /**
     * Watchdog tick count. Each tick adds one and reschedules itself a second later, and every
     * handled data packet resets the count to 0. Example: after data at tick 250 the count
     * restarts, so 301 more silent seconds are needed before disconnect(); after that disconnect
     * the chain stops until run() arms it again.
     */
    int wdt_count = 0;
    private Handler mWdtHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            wdt_count++;
            if (wdt_count > 300)
            {
                Log.i(CLASS_NAME, "WDT Gone");
                disconnect();
                wdt_count = 0;
            }
            else
            {
                mWdtHandler.sendEmptyMessageDelayed(0, 1000);
            }
        }
    };

    /**
     * Posted by either scan callback when a device with the SSID address is seen; here it only
     * stops the scan, leaving the connect attempt to UartService.
     */
    public Handler mConnectionHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            Log.d(CLASS_NAME, new Throwable().getStackTrace()[0].getMethodName() + "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");

            if (mUartService != null)
            {
                scanBluetooth(false);
            }
            else
            {
                GLog.e(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] uartservice null!!");
            }
        }
    };

    BluetoothManager bluetoothManager = null;        /* 블루투스 */
    private BluetoothAdapter mBluetoothAdapter = null;        /* Android의 블루투스 제어를 위한 Adapter 클래스 */
    private BluetoothLeScanner mBluetoothLeScanner = null;
    /**
     * Bluetooth mode picked in onCreate(): -1 means no BLE, 1 means only the adapter (legacy
     * LeScanCallback path), and 2 means a BluetoothLeScanner is present and takes precedence.
     */
    private int mUseBluetooth = -1;

    private String SSID;
    boolean binservice = false;
    private String CLASS_NAME = "ServiceActivity";
    private UartService mUartService = null;    /* BLE Service */
    protected ConnectivityManager con = null;
    protected String LastEventTime = "1900-01-01 00:00:00";
    protected Long LastTime, LastCon, LastScan;
    protected List<ScanResult> Aplist;

    boolean update_start = false;
    /**
     * Once UartService is bound, it is initialized. If init fails, a scan starts, and a later
     * match stops that scan through mConnectionHandler. If init succeeds, a direct connect to SSID
     * is requested, and its boolean result is not acted on.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection()
    {
        /* 블루투스 서비스 연결 */
        public void onServiceConnected(ComponentName className, IBinder rawBinder)
        {
            mUartService = ((UartService.LocalBinder) rawBinder).getService();

            /* 블루투스 서비스 초기화 */
            if (!mUartService.initialize())
            {
                GLog.d(CLASS_NAME, "UART Service init failed");
                scanBluetooth(true);
            }
            else
            {
                GLog.d(CLASS_NAME, "UART Service init success");
                GLog.d(CLASS_NAME, SSID);
                if (mUartService != null && !mUartService.connect(SSID))
                {
                    /* 블루투스 연결요청 */
                }
            }
        }

        public void onServiceDisconnected(ComponentName classname)
        {
            GLog.e(CLASS_NAME, "onServiceDisconnected");
        }
    };

    private BluetoothAdapter.LeScanCallback mLeScanCallback;
    private ScanCallback mScanCallback;

    private Thread mUpdateThread;
    /**
     * Created on the main thread, so the download thread's messages are handled there. A message
     * with arg1 2 builds the board version, and if the downloaded version does not cause a stop,
     * the DFU is launched.
     */
    private Handler mThreadHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);

            AlertDialog.Builder adb = new AlertDialog.Builder(mContext, R.style.DialogStyle);

            switch (msg.arg1)
            {
                case 2:
                    // newInfo is rebuilt only when the board has already reported a firmware
                    // version (reply type 201); otherwise it keeps its earlier value, which may be
                    // null.
                    if ((mBInfo.getFwVersion() != null) && (mBInfo.getFwVersion().length() > 0))
                    {
                        newInfo = null;
                        newInfo = new DataManager.VERSION_INFO(mBInfo.getFwVersion());
                        GLog.w(CLASS_NAME, "FirmwareVersion : " + newInfo.toString());
                    }
                    // the downloaded firmware is not newer than the board's: nothing to update
                    if (versionCheck("version.txt", newInfo))
                    {
                        saveServiceStart();
                        stopSelf();
                        break;
                    }

                    boolean keepBond = true;
                    if (Build.VERSION.SDK_INT < 23)
                    {
                    }
                    // The DFU targets the bonded board by its SSID address and uses the zip whose
                    // name downloadFile() stored in mFileName under APP_PATH_GNET. The library's
                    // own notification is turned off, and the progress listener is registered
                    // right after start so the completion, abort and error callbacks below can
                    // run.
                    starter = new DfuServiceInitiator(SSID)
                            .setDeviceName(ModelName)
                            .setKeepBond(keepBond);

                    starter.setZip(Globals.APP_PATH_GNET + mFileName);
                    starter.setDisableNotification(true);
                    starter.start(mContext, DfuService.class);
                    DfuServiceListenerHelper.registerProgressListener(mContext, mDfuProgressListener);
                    // Stays true until one of the DFU completion, abort or error callbacks clears
                    // it.
                    isUpdate_start = true;
                    break;
                default:
                    break;
            }
        }
    };
    int recover_connection_count = 0;

    /**
     * Counts firmware-version replies. It is reset only when an update begins.
     */
    int connect_count = 0;
    private BatteryIO.BATTERY_INFO mBInfo;     /* 현재 보드의 정보 */

    /**
     * Registered through LocalBroadcastManager in service_init() and unregistered first thing in
     * disconnect(). Each action is tested by its own if, not else-if, so every broadcast is
     * checked against all branches.
     */
    private final BroadcastReceiver UARTStatusChangeReceiver = new BroadcastReceiver()
    {

        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();


            if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED))
            {
                // Assumes mUartService is bound and already holds a device when a bond change
                // arrives.
                GLog.d(CLASS_NAME, action + " state : " + mUartService.getDevice().getBondState());
            }

            /* 블루투스 장치 연결됮을때 발생 하는 신호 처리*/
            if (action.equals("com.tibet.geeview.service.ACTION_GATT_CONNECTED"))
            {
                GLog.i(CLASS_NAME, action);
                /*============================================================
                * connection check timer
                *========================================================
                */
                mConnectionCheckHandler.sendEmptyMessage(0);
            }

            /*============================================================
            * disconnect >>>>>>>>>>
            *========================================================*/
            if (action.equals("com.tibet.geeview.service.ACTION_GATT_DISCONNECTED"))
            {
                GLog.i(CLASS_NAME, action);

                // Reconnects to SSID 200 ms after a drop. This repeats on every disconnect
                // broadcast until disconnect() unregisters the receiver.
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Log.e(CLASS_NAME, "DISCONNECT BLUETOOTH : " + SSID);
                        if (mUartService != null)
                            mUartService.connect(SSID);
                    }
                }, 200);
            }

            /*============================================================
            * 연결된 장치 분석 완료후 장치 등록
            * Gatt_Connected >>>>>>>>
            *========================================================*/
            if (action.equals("com.tibet.geeview.service.ACTION_GATT_SERVICES_DISCOVERED"))
            {
                GLog.i(CLASS_NAME, action);

                try
                {
                    // Scanning is no longer needed once services are found. If TX notifications
                    // cannot be enabled, the method returns, and the link-loss check is skipped.
                    scanBluetooth(false);
                    if (!mUartService.enableTXNotification())
                    {
                        GLog.i(CLASS_NAME, "UartService EnableTXNotification == false");
                        return;
                    }

                    GLog.i(CLASS_NAME, "UartService EnableTXNotification == true");
                    // The link-loss check is deferred 500 ms, after notifications have been
                    // enabled.
                    new Handler().postDelayed(new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            mUartService.checkLinkLoss();
                        }
                    }, 500);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            /*============================================================
            * check connection timer restart
            *========================================================*/
            if (action.equals("com.tibet.geeview.service.LINKLOSS_FOUND;"))
            {
                // Clearing all pending messages before sending a new one leaves exactly one
                // one-second polling chain, not two interleaved ones.
                mConnectionCheckHandler.removeCallbacksAndMessages(null);
                mConnectionCheckHandler.sendEmptyMessage(0);

            }

            /* TxCharacteristic Notification으로 읽은 데이터가 ByteArray 형태로 전송받으면 처리 */
            if (action.equals("com.tibet.geeview.service.ACTION_DATA_AVAILABLE"))
            {
                // The raw notification payload; the UTF-8 string made from it is used only for
                // logging.
                final byte[] txValue = intent.getByteArrayExtra("com.tibet.geeview.service.EXTRA_DATA");
                try
                {
                    String text = new String(txValue, "UTF-8");
                    GLog.i(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] Rcv " + text);

                    // A packet must pass the byteToItemVersion check before it is parsed. If
                    // byteToItem returns null, the early return also skips the wdt_count reset at
                    // the end of this branch.
                    if (BatteryIO.byteToItemVersion(txValue) != null)
                    {
                        BatteryIO.BATTERYITEM temp = BatteryIO.byteToItem(txValue);
                        if (temp == null)
                            return;
                        switch (temp.getType())
                        {
                            case 1: // status
                                // Type 1 carries the board status; a negative value is logged as
                                // an error and nothing else changes.
                                mBInfo.setStatus(temp.getValue());
                                if (mBInfo.getStatus() < 0)
                                {
                                    GLog.i(CLASS_NAME, ">>>>>>>>>>>>Err ACTION_DATA_AVAILABLE");
                                }
                                else
                                {
                                    GLog.i(CLASS_NAME, ">>>>>>>>>>>>OK ACTION_DATA_AVAILABLE");
                                }
                                break;
                            case 200: // board id
                                mBInfo.setBoardID(temp.getValue());
                                Log.i(CLASS_NAME, "BORAD ID : "+temp.getValue());
                                break;
                            case 201: // firmware version
                                Log.i(CLASS_NAME, "BORAD VERSION : "+temp.getstrValue());
                                // Only boards 0, 1, 4 and 5 go on to the update count. Any other
                                // non-negative board ID records the service start and stops this
                                // service. A negative ID, for example before a type 200 reply has
                                // arrived, skips both paths.
                                mBInfo.setFwVersion(temp.getstrValue());
                                if (mBInfo.getBoardID()>=0)
                                {
                                    switch (mBInfo.getBoardID())
                                    {
                                        case 0:
                                        case 1:
                                        case 4:
                                        case 5:

                                                Log.i(CLASS_NAME, "Update Count : "+connect_count);
                                                // The post-increment compares the old value. With
                                                // one reply per second, the counter starts at 0,
                                                // reply 122 sees 121 > 120 and starts the update,
                                                // then resets the counter to 0. Once update_start is
                                                // set, each later reply still increments the
                                                // counter, and the else branch disconnects once it
                                                // passes 300.
                                                if (connect_count++ > 120 && !update_start)
                                                {
                                                    update_start=true;
                                                    connect_count=0;
                                                    // Marks "Update" as 1 before the download starts. It
                                                    // goes back to 0 on a failed version.txt fetch, on a
                                                    // download exception, and in each DFU completion,
                                                    // abort or error callback.
                                                    saveUpdateStart(1);
                                                    UpdateFirmware();
                                                }
                                                else
                                                {
                                                	if (connect_count > 300)
                                                	{
                                                		disconnect();
                                                	}
                                                }
                                            break;
                                        default:
                                            saveServiceStart();
                                            stopSelf();
                                            return;
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    // Any packet that parses without throwing counts as proof of life for the
                    // watchdog.
                    wdt_count = 0;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            if (action.equals("com.tibet.geeview.service.DEVICE_DOES_NOT_SUPPORT_UART"))
            {
                GLog.e(CLASS_NAME, "Device doesn't support UART. Disconnecting");
                // After 2 seconds, service discovery is retried on the same connection, not
                // dropped.
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        GLog.d("DISCOVER", "Retry Discover Service ");
                        if (mUartService != null)
                            mUartService.discoverService();
                    }
                }, 2000);
            }

            if (action.equals("com.tibet.geeview.service.ACTION_READ_RSSI"))
            {
            }
        }
    };

    public void connect()
    {
    }

    boolean connect = false;
    /**
     * Each tick sends the board-ID and firmware-version requests as one batch to UartService. When
     * the link is down, the method returns without rescheduling, so polling stops until the next
     * GATT_CONNECTED or link-loss broadcast. When mUartService is null, the tick still reschedules
     * itself.
     */
    private Handler mConnectionCheckHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            Log.e("MyService", "Service is running");

            if (mUartService != null)
            {
                if (!mUartService.isConnected())
                    return;
                ArrayList<byte[]> data = new ArrayList<byte[]>();
                data.add(BatteryIO.requestBoardID());
                data.add(BatteryIO.requestFWVersion());
                mUartService.sendThread(data);
            }

            mConnectionCheckHandler.sendEmptyMessageDelayed(0, 1000);
        }
    };

    String ModelName;

    public void setAdress(String adress)
    {
        mAdress = adress;
    }

    public MyService()
    {

    }

    /**
     * Registers for package add and replace broadcasts, then picks the Bluetooth mode. The scanner
     * check on API 21+ can raise the mode from 1 to 2, and a missing BLE feature forces it back to
     * -1. Callbacks and the background loop thread are created only when BLE is usable.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        mContext = this;
        mBInfo = new BatteryIO.BATTERY_INFO();
        packageReceiver = new PackageReceiver();
        IntentFilter pFilter = new IntentFilter("android.intent.action.PACKAGE_ADDED");
        pFilter.addAction("android.intent.action.PACKAGE_REPLACED");
        pFilter.addDataScheme("package");

        registerReceiver(packageReceiver, pFilter);

        bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mBluetoothAdapter != null)
        {
            mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
        }

        if (mBluetoothAdapter == null)
        {
            // Device does not support Bluetooth
            GLog.e(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] bluetoothadapter null.");
        }
        else
            mUseBluetooth = 1;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // A null scanner only logs here. If the adapter exists, the mode stays 1, so the
            // legacy scan callback path is used.
            if (mBluetoothLeScanner == null)
            {
                GLog.e(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] mBluetoothLeScanner null.");
            }
            else
                mUseBluetooth = 2;
        }

        if ((!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) || ((mBluetoothAdapter == null) && (mBluetoothLeScanner == null)))
        {
            GLog.e(CLASS_NAME, "Ble not supported");
            mUseBluetooth = -1;
        }

        if (mUseBluetooth == -1)
        {
            GLog.e(CLASS_NAME, "Ble not supported");
            Toast.makeText(mContext, "Bluetooth not available", Toast.LENGTH_LONG).show();
        }
        else
        {
            createCallbacks();
            run_thread = true;
            Thread myThread = new Thread(this);
            myThread.start();
        }
    }

    private void getPreferences()
    {
        Log.i(CLASS_NAME, "GetPreferences");
        // SSID and ModelName default to "". After this call SSID is no longer null, so run() does
        // not reload the preferences on later passes.
        SharedPreferences sharedPreferences = getSharedPreferences("ServicePref", Context.MODE_PRIVATE);
        SSID = sharedPreferences.getString("SSID", "");
        ModelName = sharedPreferences.getString("ModelName", "");
        LastCon = 0L;
        LastScan = 0L;
        LastTime = sharedPreferences.getLong("LastTime", 0L);
    }

    /**
     * Writes only SSID. ModelName is persisted separately by setModelName().
     */
    private void savePreferences()
    {
        Log.i(CLASS_NAME, "SavePreferences");
        SharedPreferences sharedPreferences = getSharedPreferences("ServicePref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("SSID", SSID);
        editor.commit();
    }

    /**
     * Sets "SERVICE" to 1. Each stopSelf() call in this class is preceded by this call.
     */
    private void saveServiceStart()
    {
        SharedPreferences sharedPreferences = getSharedPreferences("ServicePref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("SERVICE", 1);
        editor.commit();
    }

    private void saveUpdateStart(int start)
    {
        SharedPreferences sharedPreferences = getSharedPreferences("ServicePref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("Update", start);
        editor.commit();
    }

    private void removeAllPreferences()
    {
        SharedPreferences sharedPreferences = getSharedPreferences("ServicePref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.clear();
        editor.commit();
    }

    /**
     * Returns true only when the first process named APP_NAME has foreground importance. The loop
     * stops at that first match, so a background process of that name gives false.
     */
    private boolean isRunningApp()
    {
        boolean ret = false;
        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();

        for (ActivityManager.RunningAppProcessInfo info : list)
        {
            if (info.processName.equals(APP_NAME))
            {
                if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
                    ret = true;
                break;
            }
        }
        Log.d(CLASS_NAME, "IS RUNNING APP: " + ret);

        return ret; // 실행 중
    }

    /**
     * Looks up the adapter again on every call; the locals shadow the fields of the same name.
     */
    private boolean isBluetoothAvailable()
    {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
        return mBluetoothAdapter.isEnabled();

    }

    private boolean checkConnection()
    {
        boolean ret = false;
        if (mUartService != null)
        {
            if (mUartService.isConnected())
                ret = true;
        }
        return ret;
    }

    /**
     * Sent through mHandler so the notification is built on the main thread; the "test" payload
     * only satisfies the non-null check there.
     */
    private void SetNotifyMessage()
    {
        Message msg = new Message();
        Bundle b = new Bundle();

        b.putString("event_message", "test");
        msg.setData(b);
        mHandler.sendMessage(msg);
    }

    /**
     * Each 30-second pass does work only when Bluetooth is on. If the app is not in the
     * foreground, it binds to the bonded device matching SSID and re-arms the watchdog. If the app
     * is in the foreground and a link is up, it waits only 10 seconds. If the app is in the
     * foreground and no link is up, it falls through to the 30-second sleep.
     */
    @Override
    public void run()
    {
        while (run_thread && mUseBluetooth != -1)
        {
            try
            {
                if (isBluetoothAvailable())
                {
                    if (!isRunningApp())
                    {
                        Log.i(CLASS_NAME, "Call Service Bluetooth : " + SSID);
                        if (SSID == null)
                            getPreferences();

                        Set<BluetoothDevice> pairedDevies = mBluetoothAdapter.getBondedDevices();
                        if (pairedDevies.size() > 0)
                        {
                            for (BluetoothDevice device : pairedDevies)
                            {
                                if (device.getAddress().equals(SSID))
                                {
                                    // service_init() returns at once while binservice is true, so
                                    // repeated passes do not bind or register the receiver twice.
                                    service_init();
                                    savePreferences();
                                    // Removing the pending tick first keeps a single watchdog
                                    // chain; wdt_count itself is not reset here.
                                    mWdtHandler.removeMessages(0);
                                    mWdtHandler.sendEmptyMessageDelayed(0, 1000);
                                    break;
                                }
                            }
                        }
                    }
                    else if (checkConnection())
                    {
                        Log.i(CLASS_NAME, "now Connecting bluetooth");
                        Thread.sleep(10000);
                        continue;
                    }
                }
                Thread.sleep(30000);
            }
            catch (Exception e)
            {
                Log.e(CLASS_NAME, e.toString());
            }
        }
    }

    @Override
    public void onDestroy()
    {
        // The link is torn down before the loop flag is cleared. The loop thread can still finish
        // its current sleep, and it exits on its next check.
        disconnect();

        mWdtHandler.removeMessages(0);
        mHandler.removeMessages(0);

        mConnectionCheckHandler.removeMessages(0);
        run_thread = false;
        if (packageReceiver != null)
            unregisterReceiver(packageReceiver);
        super.onDestroy();
    }

    public void disconnect()
    {
        // The receiver is unregistered first so the disconnect broadcast cannot trigger the 200 ms
        // reconnect. The service is unbound only if service_init() bound it. Clearing binservice
        // lets the next run() pass bind again.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(UARTStatusChangeReceiver);
        if (mUartService != null)
        {
            GLog.w(CLASS_NAME, "UART Disconnect");
            if (mServiceConnection != null && binservice)
            {
                unbindService(mServiceConnection);
            }
            mUartService.disconnect();
            mUartService.close();
        }
        binservice = false;
        Log.e(CLASS_NAME, "Disconnect bluetooth");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        connect();

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Method Comment : Callback 생성
     */
    public void createCallbacks()
    {
        Log.d(CLASS_NAME, new Throwable().getStackTrace()[0].getMethodName() + "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");

        if (mUseBluetooth == 1 && Build.VERSION.SDK_INT >= 18)
        {
            if (mLeScanCallback != null)
                return;

            GLog.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] init BluetoothAdapter.LeScanCallback");
            mLeScanCallback = new BluetoothAdapter.LeScanCallback()
            {
                @Override
                public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord)
                {
                    if (device.getAddress().equals(SSID))
                    {
                        mConnectionHandler.sendEmptyMessage(0);
                        Log.w(CLASS_NAME, "createCallbacks -> mConnectionHandler >>>>>>>>");
                    }
                }
            };
        }

        if (Build.VERSION.SDK_INT >= 21)
        {
            if (mScanCallback != null)
                return;

            GLog.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] init ScanCallback");
            mScanCallback = new ScanCallback()
            {
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                @Override
                public void onScanResult(int callbackType, final ScanResult result)
                {
                    super.onScanResult(callbackType, result);

                    Log.d(CLASS_NAME, new Throwable().getStackTrace()[0].getMethodName() + "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] " + "device info : " + result.getDevice().getName() + " " + result.getDevice().getAddress());

                    // Results with a null device name are dropped before the address comparison,
                    // so an unnamed advertiser is never matched.
                    if (result.getDevice().getName() != null)
                    {
                        try
                        {
                            if (result.getDevice().getAddress().equals(SSID))
                            {
                                mConnectionHandler.sendEmptyMessage(0);
                                Log.w(CLASS_NAME, "ScanCallback -> mConnectionHandler >>>>>>>>");
                            }
                        }
                        catch (NullPointerException e)
                        {
                            e.printStackTrace();
                        }

                    }
                }

                @Override
                public void onBatchScanResults(List<ScanResult> results)
                {

                    Log.d(CLASS_NAME, new Throwable().getStackTrace()[0].getMethodName() + "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] " + "");
                }

                @Override
                public void onScanFailed(int errorCode)
                {
                    super.onScanFailed(errorCode);

                    Log.d(CLASS_NAME, new Throwable().getStackTrace()[0].getMethodName() + "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] " + "");
                }
            };
        }
    }

    /**
     * Method Comment : Bluetooth Scan
     *
     * @param enable true to start scanning, false to stop
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void scanBluetooth(final boolean enable)
    {
        Log.d(CLASS_NAME, new Throwable().getStackTrace()[0].getMethodName() + "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] " + "");

        if (enable)
        {
            if (mScanCallback != null && mBluetoothLeScanner != null)
            {
                GLog.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] Scan Start(1)");
                //startScan(null)은 모든 기기가 다 찾아짐....
                //특정 UUID로 찾기는 startScan(List<SCanFilter> filters, ....)을 사용해야 함
                mBluetoothLeScanner.startScan(mScanCallback);
            }
            else if (mLeScanCallback != null)
            {
                GLog.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] Scan Start(2)");
                mBluetoothAdapter.startLeScan(mLeScanCallback);
            }
        }
        else
        {
            if (mScanCallback != null && mBluetoothLeScanner != null)
            {
                mBluetoothLeScanner.stopScan(mScanCallback);
            }
            else if (mLeScanCallback != null)
            {
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
            }
        }
    }

    /**
     * The receiver is registered and binservice is set even when bindService returns false; in
     * that case the flag blocks further binding until disconnect() clears it.
     */
    private void service_init()
    {
        if (binservice == false)
        {
            Intent bindIntent = new Intent(getApplicationContext(), UartService.class);
            boolean bind_ret = bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
            GLog.d(CLASS_NAME, "bind result : " + bind_ret);

            LocalBroadcastManager.getInstance(mContext).registerReceiver(UARTStatusChangeReceiver, makeGattUpdateIntentFilter());
            binservice = true;
        }
    }

    /**
     * These action strings must match the ones compared in UARTStatusChangeReceiver exactly, or
     * the matching branch never runs.
     */
    public static IntentFilter makeGattUpdateIntentFilter()
    {
        Log.d("", new Throwable().getStackTrace()[0].getMethodName() + "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");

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

    @Override
    public boolean stopService(Intent name)
    {
        Log.e(CLASS_NAME, "MyService StopService");

        return super.stopService(name);
    }

    private PackageReceiver packageReceiver;

    /**
     * commit() writes synchronously, so the value is on disk before the method returns.
     */
    public void setSSID(String ssid)
    {
        SSID = ssid;
        SharedPreferences sharedPreferences = getSharedPreferences("ServicePref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("SSID", SSID);
        Log.i(CLASS_NAME, "Set SSID : " + SSID);
        editor.commit();
    }

    public void setModelName(String modelname)
    {
        ModelName = modelname;
        SharedPreferences sharedPreferences = getSharedPreferences("ServicePref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("ModelName", ModelName);
        Log.i(CLASS_NAME, "Set ModelName : " + ModelName);
        editor.commit();
    }

    /**
     * Each bind overwrites SSID and ModelName from the intent extras. The returned Messenger's
     * handler accepts messages but performs no action for any of them.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        setSSID(intent.getStringExtra("SSID"));
        setModelName(intent.getStringExtra("ModelName"));
        Log.w(CLASS_NAME, "MyService onBind" + intent.getStringExtra("SSID"));


        return new Messenger(new RemoteHandler()).getBinder();
    }

    private class RemoteHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {

                case 0:

                    break;
            }
        }
    }

    final private int SELECT_FILE_REQ = 1;

    /**
     * Debuggable builds download from the test subfolder for the same ModelName.
     */
    private void UpdateFirmware()
    {
        if (GLog.isDebuggable(mContext) == false)
            downloadFile("/Battery/" + ModelName);
        else
            downloadFile("/Battery/test/" + ModelName);
    }

    DataManager.VERSION_INFO newInfo;

    /**
     * Scans every line for "ver=" and "name=", and the last match of each wins. The value is
     * everything after the first four or five characters, so "ver=1.2.3" gives "1.2.3" only when
     * the key starts the line. Any exception, such as a missing file or a null currentV, returns
     * false, and mThreadHandler then goes on to start the DFU.
     */
    private boolean versionCheck(String filename,DataManager.VERSION_INFO currentV)
    {
        try
        {
            String verString = null;
            String filenameString = null;
            FileInputStream fis = new FileInputStream(Globals.APP_PATH_GNET + filename);
            BufferedReader bur = new BufferedReader(new InputStreamReader(fis));
            while (true)
            {
                String str = bur.readLine();
                if (str == null)
                    break;
                if (str.length() > 0)
                {
                    if (str.indexOf("ver=") >= 0)
                    {
                        verString = str.substring("ver=".length());
                    }
                    if (str.indexOf("name=") >= 0)
                    {
                        filenameString = str.substring("name=".length());
                    }
                }
            }
            bur.close();
            fis.close();
            DataManager.VERSION_INFO newVersion = new DataManager.VERSION_INFO(verString);
            DataManager.FW_INFO newFileInfo = new DataManager.FW_INFO(filenameString, newVersion);
            GLog.d(CLASS_NAME,String.format("Read Version %s Current Version %s",newVersion.toString(),currentV.toString()));
            return newVersion.compare(currentV);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }
    private String mFileName ;

    /**
     * Takes the value of the last "name=" line in version.txt; the result is null if there is no
     * such line or if reading fails.
     */
    private String getFwName()
    {
        String fileStr = null;
        try
        {
            FileInputStream fis = new FileInputStream(Globals.APP_PATH_GNET+"version.txt");
            BufferedReader buf = new BufferedReader(new InputStreamReader(fis));
            while (true) {
                String str = buf.readLine();
                if (str == null)
                    break;
                if(str !=null && str.length() > 0) {
                    GLog.d("version.txt", str);
                    if (str.indexOf("name=") >= 0)
                    {
                        fileStr =str.substring("name=".length());
                    }

                }
            }
            buf.close();
            fis.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return fileStr;
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the prefix test. The trailing
     * separator stops a sibling match: with base "/data/gnet/", the path "/data/gnet2/x" is
     * rejected even though it starts with "/data/gnet".
     */
    private boolean isInsideAppPath(File file) throws IOException
    {
        String base = new File(Globals.APP_PATH_GNET).getCanonicalPath();
        if (!base.endsWith(File.separator))
            base = base + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Runs the FTP exchange off the main thread. msg starts as FAILED and becomes SUCCESS only
     * when the firmware file is present locally. The early returns after connect, login or
     * directory change send FAILED without resetting "Update" or disconnecting; only a failed
     * version.txt fetch and an exception do both.
     */
    private void downloadFile(String directory)
    {
        mUpdateThread = new Thread()
        {
            @Override
            public void run()
            {
                super.run();

                OutputStream out = null;
                Message msg = null;
                try
                {
                    msg = mThreadHandler.obtainMessage();
                    msg.arg1 = FAILED;

                    FTPClient mFtpClient = new FTPClient();
                    // A 5-second connect timeout keeps an unreachable server from holding up the
                    // worker thread; passive mode is entered after login, before any listing or
                    // transfer.
                    mFtpClient.setConnectTimeout(5000);
                    mFtpClient.connect(Globals.FTP_ADDRESS, Globals.FTP_PORT);

                    int reply = mFtpClient.getReplyCode();

                    if (!FTPReply.isPositiveCompletion(reply))
                    {
                        mFtpClient.disconnect();
                        mThreadHandler.sendMessage(msg);

                        return;
                    }

                    if (!mFtpClient.login(Globals.FTP_ID, Globals.FTP_PW))        // ID, 비밀번호 입력
                    {
                        mFtpClient.disconnect();
                        mThreadHandler.sendMessage(msg);

                        GLog.e("FTP", "Login failed anonymous");

                        return;                                    // 로그인 실패시 종료..
                    }

                    mFtpClient.setFileType(FTP.BINARY_FILE_TYPE);
                    mFtpClient.enterLocalPassiveMode();
                    FTPFile[] files = mFtpClient.listDirectories();
                    for(int i=0;i<files.length;i++)
                    {
                        GLog.d("FTP LIST", "("+i+") "+files[i]);
                    }


                    if (!mFtpClient.changeWorkingDirectory(directory))    // 다운로드 경로 설정( 경로가 다를 경우 실패 )
                    {
                        mFtpClient.disconnect();
                        mThreadHandler.sendMessage(msg);

                        return;
                    }

                    StringBuffer sb = new StringBuffer(Globals.APP_PATH_GNET);
                    File _Dir = new File(sb.toString());
                    if ( !_Dir.isDirectory() )
                    {
                        _Dir.mkdirs();
                    }
                    sb.append("version.txt");
                    File _file = new File(sb.toString());
                    // Any old version.txt is deleted first, so getFwName() reads only what this
                    // session downloads.
                    if (_file.isFile())
                        _file.delete();

                    out = new FileOutputStream(_file);

                    if(mFtpClient.retrieveFile("version.txt",out))
                    {

                        String fileName = getFwName();
                        if (fileName != null)
                        {
                            // The name comes from the server's version.txt. It must be at least 3
                            // characters long and resolve inside APP_PATH_GNET before it is used
                            // as a local path.
                            if (fileName.length() >=3 && isInsideAppPath(new File(Globals.APP_PATH_GNET+fileName)))
                            {
                                _file = new File(Globals.APP_PATH_GNET+fileName);
                                GLog.d(CLASS_NAME, "Firmware file = "+fileName);
                                mFileName = fileName;
                                // An existing file of that name is taken as already downloaded and
                                // reported as SUCCESS without fetching it again.
                                if (_file.exists() == false)
                                {
                                    // The download goes to a ".part" file and is renamed only
                                    // after a complete transfer, so an interrupted download never
                                    // sits under the final name. The version.txt stream is closed
                                    // before out is reused for it.
                                    File partFile = new File(_file.getPath() + ".part");
                                    out.close();
                                    out = new FileOutputStream(partFile);
                                    if (mFtpClient.retrieveFile(fileName, out) && partFile.renameTo(_file))
                                    {
                                        GLog.d(CLASS_NAME, "Download finish "+fileName);
                                        msg.arg1 = SUCCESS;
                                    }
                                }
                                else
                                {
                                    msg.arg1 = SUCCESS;
                                }

                            }
                        }


                        // The result is posted before the streams are closed. mThreadHandler reads
                        // mFileName, which was already set above for the SUCCESS path.
                        mThreadHandler.sendMessage(msg);
                        out.close();
                        mFtpClient.disconnect();
                    }
                    else
                    {
                        out.close();
                        mFtpClient.disconnect();
                        msg.arg1 = FAILED;
                        mThreadHandler.sendMessage(msg);
                        saveUpdateStart(0);
                        disconnect();
                    }
                }

                catch (Exception e)
                {
                    // A fresh message is obtained here because the earlier one may already have
                    // been sent, and a message cannot be queued twice.
                    msg = mThreadHandler.obtainMessage();
                    msg.arg1 = FAILED;
                    mThreadHandler.sendMessage(msg);
                    saveUpdateStart(0);
                    disconnect();
                    e.printStackTrace();
                }
            }
        };

        mUpdateThread.start();
    }

    private DfuServiceInitiator starter;
    boolean isUpdate_start = false;


    /**
     * Only the completion, abort and error callbacks act, each after a 200 ms delay. All three
     * cancel notification 283, unregister this listener, clear isUpdate_start and reset "Update"
     * to 0. Completion also posts the DFU_complete notification, records the service start and
     * stops the service. Abort and error disconnect instead, leaving the service running so the
     * loop can reconnect.
     */
    private final DfuProgressListener mDfuProgressListener = new DfuProgressListener() {
        @Override
        public void onDeviceConnecting(final String deviceAddress) {

        }

        @Override
        public void onDeviceConnected(final String deviceAddress) {

        }

        @Override
        public void onDfuProcessStarting(final String deviceAddress) {

        }

        @Override
        public void onDfuProcessStarted(final String deviceAddress) {

        }

        @Override
        public void onEnablingDfuMode(final String deviceAddress) {

        }

        @Override
        public void onProgressChanged(final String deviceAddress, final int percent, final float speed, final float avgSpeed, final int currentPart, final int partsTotal) {
        }

        @Override
        public void onFirmwareValidating(final String deviceAddress) {

        }

        @Override
        public void onDeviceDisconnecting(final String deviceAddress) {

        }

        @Override
        public void onDeviceDisconnected(final String deviceAddress) {

        }

        @Override
        public void onDfuCompleted(String deviceAddress)
        {
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run()
                {
                    NotificationManager mNotifyMgr = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                    mNotifyMgr.cancel(283);

                    Log.e(CLASS_NAME, "DFU_Compete");
                    SetNotifyMessage();
                    DfuServiceListenerHelper.unregisterProgressListener(mContext, mDfuProgressListener);
                    isUpdate_start=false;
                    saveServiceStart();
                    saveUpdateStart(0);
                    stopSelf();

                }
            }, 200);

        }

        @Override
        public void onDfuAborted(final String deviceAddress) {
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run()
                {
                    NotificationManager mNotifyMgr = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                    mNotifyMgr.cancel(283);

                    Log.e(CLASS_NAME, "DFU_Abort");
                    DfuServiceListenerHelper.unregisterProgressListener(mContext, mDfuProgressListener);
                    isUpdate_start=false;
                    saveUpdateStart(0);
                    disconnect();

                }
            }, 200);

        }

        @Override
        public void onError(final String deviceAddress, final int error, final int errorType, final String message) {
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run()
                {
                    NotificationManager mNotifyMgr = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                    mNotifyMgr.cancel(283);

                    Log.e(CLASS_NAME, "DFU_ERROR");
                    DfuServiceListenerHelper.unregisterProgressListener(mContext, mDfuProgressListener);
                    isUpdate_start=false;
                    saveUpdateStart(0);
                    disconnect();

                }
            }, 200);
        }
    };


}
