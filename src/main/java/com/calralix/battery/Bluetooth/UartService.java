/*
 * Keeps one GATT connection to the battery and turns its events into local broadcasts. connect()
 * replaces any earlier client, discovery starts on its own once the link is up, and
 * enableTXNotification() must follow a successful discovery before replies arrive. Writes go
 * through the shared mTxQueue and the mWriting flag: sendThread appends, mWriteNext on the main
 * handler writes one frame, and onCharacteristicWrite frees the slot and posts mWriteNext again,
 * so at most one write is outstanding. The poll loops built by pollLoop feed sendThread on a timer
 * until close() or their stop method removes them.
 */
package com.calralix.battery.Bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.calralix.battery.global.GLog;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.UUID;

/**
 * GATT client of the battery's UART service: connects, discovers, enables TX notifications and
 * broadcasts what the battery sends (local broadcasts, "com.tibet.geeview.service." actions).
 * Requests are written to RX one at a time, in the order they were handed to sendThread. The
 * fast, slow and check "threads" are request loops run on the main looper.
 */
public class UartService extends Service {
    private static final String CLASS_NAME = UartService.class.getSimpleName();
    private static final String PREFIX = "com.tibet.geeview.service.";
    public static final String ACTION_GATT_CONNECTED = PREFIX + "ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = PREFIX + "ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = PREFIX + "ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_DATA_AVAILABLE = PREFIX + "ACTION_DATA_AVAILABLE";
    public static final String ACTION_READ_RSSI = PREFIX + "ACTION_READ_RSSI";
    public static final String DEVICE_DOES_NOT_SUPPORT_UART = PREFIX + "DEVICE_DOES_NOT_SUPPORT_UART";
    public static final String LINKLOSS_FOUND = PREFIX + "LINKLOSS_FOUND;";
    public static final String EXTRA_DATA = PREFIX + "EXTRA_DATA";
    public static final String INTENT_RSSI_VALUE = PREFIX + "INTENT_RSSI_VALUE";
    public static final String INTENT_RSSI_STATUS = PREFIX + "INTENT_RSSI_STATUS";

    /**
     * Both characteristics live under this service: requests are written to RX, and the battery
     * answers through notifications on TX.
     */
    public static final UUID RX_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID RX_CHAR_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID TX_CHAR_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * Descriptor under TX that enableTXNotification writes with the enable-notification value so
     * the battery starts notifying.
     */
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Delays in milliseconds passed to postDelayed: the fast loop repeats every 1 s and the slow
     * loop every 5 s.
     */
    private static final int FAST_PERIOD = 1000;
    private static final int SLOW_PERIOD = 5000;

    private final IBinder mBinder = new LocalBinder();
    /**
     * Every write and poll loop runs on this main-looper handler. The GATT callbacks post back
     * here instead of writing directly.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Frames waiting to be written, oldest first; it and mWriting are read and changed only while
     * holding this list's lock.
     */
    private final LinkedList<byte[]> mTxQueue = new LinkedList<>();
    /**
     * True from the moment a frame is handed to the GATT until its write callback, a disconnect or
     * a failed start; while it is true mWriteNext returns without writing.
     */
    private boolean mWriting = false;

    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Current client, or null after close(); callbacks from any other client are ignored.
     */
    private BluetoothGatt mBluetoothGatt;
    /**
     * Only this service's own view of the link: isConnected reads it, and writes and RSSI reads
     * are refused unless it is CONNECTED.
     */
    private int mConnectionState = BluetoothProfile.STATE_DISCONNECTED;

    /**
     * Each is null until its init method runs, and then holds the runnable the handler reposts.
     */
    private Runnable mFastThread, mSlowThread, mCheckThread;

    public class LocalBinder extends Binder {
        public UartService getService() {
            return UartService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Unbinding releases the GATT client and cancels all three loops.
        close();
        return super.onUnbind(intent);
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // A client replaced by a newer connect() reports nothing any more.
            if (gatt != mBluetoothGatt)
                return;
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mConnectionState = BluetoothProfile.STATE_CONNECTED;
                broadcastUpdate(ACTION_GATT_CONNECTED);
                // The boolean from discoverServices is only logged;
                // ACTION_GATT_SERVICES_DISCOVERED comes later from onServicesDiscovered.
                GLog.i(CLASS_NAME, "Connected, discovering services: " + gatt.discoverServices());
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
                // Unsent frames are dropped and the slot is freed, so after a reconnect no write
                // waits for a callback from the lost link.
                synchronized (mTxQueue) {
                    mTxQueue.clear();
                    mWriting = false;
                }
                broadcastUpdate(ACTION_GATT_DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery is only logged; receivers get no broadcast for it.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
            } else {
                GLog.w(CLASS_NAME, "onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Only TX notifications are forwarded, with the raw bytes as EXTRA_DATA.
            if (TX_CHAR_UUID.equals(characteristic.getUuid())) {
                final Intent intent = new Intent(ACTION_DATA_AVAILABLE);
                intent.putExtra(EXTRA_DATA, characteristic.getValue());
                LocalBroadcastManager.getInstance(UartService.this).sendBroadcast(intent);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Any completion frees the slot whatever the status, so a frame the battery rejected
            // is not sent again.
            synchronized (mTxQueue) {
                mWriting = false;
            }
            // Posting rather than writing here keeps every write on the main looper.
            mHandler.post(mWriteNext);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            // The RSSI and the GATT status are passed on as received, even when the status reports
            // a failure.
            final Intent intent = new Intent(ACTION_READ_RSSI);
            intent.putExtra(INTENT_RSSI_VALUE, rssi);
            intent.putExtra(INTENT_RSSI_STATUS, status);
            LocalBroadcastManager.getInstance(UartService.this).sendBroadcast(intent);
        }
    };

    private void broadcastUpdate(final String action) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    /**
     * Safe to call again: an adapter already found is kept. Returns false when the system has no
     * Bluetooth manager or no adapter.
     */
    public boolean initialize() {
        if (mBluetoothAdapter == null) {
            BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (manager == null) {
                GLog.e(CLASS_NAME, "Unable to initialize BluetoothManager.");
                return false;
            }
            mBluetoothAdapter = manager.getAdapter();
        }
        return mBluetoothAdapter != null;
    }

    public boolean connect(final String address) {
        if (mBluetoothAdapter == null || address == null || address.isEmpty()) {
            GLog.w(CLASS_NAME, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        // The device is looked up before close(), so a bad address keeps the old connection
        // untouched.
        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        // Closing first drops the previous client and stops the loops. Late callbacks from that
        // client then fail the gatt check. The write queue is left as it is.
        close();
        // autoConnect is false, so this makes one direct connection attempt; the state stays
        // CONNECTING until onConnectionStateChange reports.
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        mConnectionState = BluetoothProfile.STATE_CONNECTING;
        return true;
    }

    public void disconnect() {
        // The client is kept after a disconnect; only close() releases it.
        if (mBluetoothGatt != null)
            mBluetoothGatt.disconnect();
    }

    /**
     * The loops are stopped before the client goes, so no queued request is written to a closing
     * link.
     */
    public void close() {
        stopFastThread();
        stopSlowThread();
        if (mCheckThread != null)
            mHandler.removeCallbacks(mCheckThread);
        BluetoothGatt gatt = mBluetoothGatt;
        // The field is cleared before gatt.close(), so any callback from that client fails the
        // gatt != mBluetoothGatt check.
        mBluetoothGatt = null;
        if (gatt != null)
            gatt.close();
        // The state is reset at once instead of waiting for a disconnect callback.
        mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
    }

    public boolean isConnected() {
        return mConnectionState == BluetoothProfile.STATE_CONNECTED;
    }

    public BluetoothDevice getDevice() {
        return mBluetoothGatt != null ? mBluetoothGatt.getDevice() : null;
    }

    public void discoverService() {
        // Nothing happens without a client. If discovery cannot even start, screens hear
        // DEVICE_DOES_NOT_SUPPORT_UART.
        if (mBluetoothGatt != null && !mBluetoothGatt.discoverServices())
            broadcastUpdate(DEVICE_DOES_NOT_SUPPORT_UART);
    }

    /**
     * Returns false and broadcasts DEVICE_DOES_NOT_SUPPORT_UART when there is no client, service
     * or TX characteristic. It returns false quietly if enabling notifications locally fails. If
     * TX has no descriptor it returns true without writing one; otherwise it returns whether the
     * descriptor write started.
     */
    public boolean enableTXNotification() {
        BluetoothGattService rxService = mBluetoothGatt == null ? null : mBluetoothGatt.getService(RX_SERVICE_UUID);
        BluetoothGattCharacteristic txChar = rxService == null ? null : rxService.getCharacteristic(TX_CHAR_UUID);
        if (txChar == null) {
            broadcastUpdate(DEVICE_DOES_NOT_SUPPORT_UART);
            return false;
        }
        // The local switch only routes notifications to onCharacteristicChanged; the battery sends
        // them once the descriptor below is written.
        if (!mBluetoothGatt.setCharacteristicNotification(txChar, true))
            return false;
        BluetoothGattDescriptor descriptor = txChar.getDescriptor(CCCD);
        if (descriptor == null)
            return true;
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        // The descriptor write's completion is not tracked by mWriting.
        return mBluetoothGatt.writeDescriptor(descriptor);
    }

    /**
     * Tells the screens that the link is up and notifying, so they (re)start their polling.
     */
    public void checkLinkLoss() {
        // When the link is down no broadcast is sent at all.
        if (isConnected())
            broadcastUpdate(LINKLOSS_FOUND);
    }

    public void readRssi() {
        // The result arrives later through onReadRemoteRssi as ACTION_READ_RSSI.
        if (mBluetoothGatt != null && isConnected())
            mBluetoothGatt.readRemoteRssi();
    }

    /**
     * Queues the frames behind any still waiting and writes them in order, one per write callback.
     */
    public void sendThread(ArrayList<byte[]> list) {
        synchronized (mTxQueue) {
            // Frames keep their list order after those already queued; an empty list adds nothing.
            mTxQueue.addAll(list);
        }
        // If a write is still pending this post returns at once, and the write callback continues
        // the queue.
        mHandler.post(mWriteNext);
    }

    private final Runnable mWriteNext = new Runnable() {
        @Override
        public void run() {
            byte[] value;
            synchronized (mTxQueue) {
                // For example, sending three frames: the first run takes frame 1 and sets
                // mWriting. Runs posted in between return here, and each write callback frees the
                // slot so frames 2 and 3 follow one at a time.
                if (mWriting || mTxQueue.isEmpty())
                    return;
                value = mTxQueue.poll();
                mWriting = true;
            }
            // The frame is already removed from the queue, so a write that fails to start loses
            // it. Nothing reposts mWriteNext here, so the remaining frames wait for the next
            // sendThread or write callback.
            if (!writeRXCharacteristic(value)) {
                synchronized (mTxQueue) {
                    mWriting = false;
                }
            }
        }
    };

    private boolean writeRXCharacteristic(byte[] value) {
        BluetoothGattService rxService = mBluetoothGatt == null ? null : mBluetoothGatt.getService(RX_SERVICE_UUID);
        BluetoothGattCharacteristic rxChar = rxService == null ? null : rxService.getCharacteristic(RX_CHAR_UUID);
        // No write is started on a missing characteristic or while the link is not CONNECTED.
        if (rxChar == null || !isConnected())
            return false;
        rxChar.setValue(value);
        return mBluetoothGatt.writeCharacteristic(rxChar);
    }

    /**
     * Builds a loop that queues the same request arrays on each run. With a period of 0 or less it
     * runs once per start. The arrays are built once, when the init method calls this.
     */
    private Runnable pollLoop(final int period, final byte[]... requests) {
        return new Runnable() {
            @Override
            public void run() {
                ArrayList<byte[]> list = new ArrayList<>();
                for (byte[] request : requests)
                    list.add(request);
                sendThread(list);
                // The next run is timed from this one, not from when its writes finish. If the
                // link is slower than the period, frames pile up in the queue.
                if (period > 0)
                    mHandler.postDelayed(this, period);
            }
        };
    }

    /** Values that change from second to second: power in and out and the charging state. */
    public void initFastThread() {
        // The old runnable must be removed before its reference is replaced, or it would keep
        // reposting with no way to stop it.
        stopFastThread();
        // Nine requests, queued every second.
        mFastThread = pollLoop(FAST_PERIOD, BatteryIO.requestInCurrent(), BatteryIO.requestInVoltage(),
                BatteryIO.requestOutCurrent(), BatteryIO.requestOutVoltage(), BatteryIO.requestCharging(),
                BatteryIO.requestDischarging(), BatteryIO.requestFullCharging(), BatteryIO.requestUseBypass(),
                BatteryIO.requestUseAdapter());
    }

    public void startFastThread() {
        // Each start posts another chain of the same runnable, so starting twice doubles the rate
        // until stopFastThread removes every pending post.
        if (mFastThread != null)
            mHandler.post(mFastThread);
    }

    public void stopFastThread() {
        if (mFastThread != null)
            mHandler.removeCallbacks(mFastThread);
    }

    /** Values that change slowly: board, firmware, temperature, capacity, cells and configs. */
    public void initSlowThread() {
        stopSlowThread();
        // Sixteen requests, queued every five seconds.
        mSlowThread = pollLoop(SLOW_PERIOD, BatteryIO.requestBoardID(), BatteryIO.requestFWVersion(),
                BatteryIO.requestFWVersionDate(), BatteryIO.requestProductionDate(), BatteryIO.requestFirstConnectDate(),
                BatteryIO.requestTemperature(), BatteryIO.requestBatteryWatt(), BatteryIO.requestBatteryCapacity(),
                BatteryIO.requestBattery_cel_1(), BatteryIO.requestBattery_cel_2(), BatteryIO.requestBattery_cel_3(),
                BatteryIO.requestBattery_cel_4(), BatteryIO.requestConfigUseLBP(), BatteryIO.requestConfigUseISG(),
                BatteryIO.requestConfigSettingISG(), BatteryIO.requestConfigUseAdater());
    }

    public void startSlowThread() {
        if (mSlowThread != null)
            mHandler.post(mSlowThread);
    }

    public void stopSlowThread() {
        if (mSlowThread != null)
            mHandler.removeCallbacks(mSlowThread);
    }

    /** One round of the battery check's requests; it ends by itself. */
    public void initCheckThread() {
        // Removes a round still pending from the previous check.
        if (mCheckThread != null)
            mHandler.removeCallbacks(mCheckThread);
        // Nine requests with period 0, so each startCheckThread queues exactly one round.
        mCheckThread = pollLoop(0, BatteryIO.requestInCurrent(), BatteryIO.requestInVoltage(),
                BatteryIO.requestOutCurrent(), BatteryIO.requestOutVoltage(), BatteryIO.requestTemperature(),
                BatteryIO.requestConfigChargingCurrent(), BatteryIO.requestConfigUseBattery(),
                BatteryIO.requestConfigUseUsb(), BatteryIO.requestConfigBatteryLBP());
    }

    public void startCheckThread() {
        if (mCheckThread != null)
            mHandler.post(mCheckThread);
    }
}
