package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.calralix.battery.Bluetooth.BatteryIO;
import com.calralix.battery.Bluetooth.UartService;

import org.robolectric.Robolectric;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Stand-in for the battery (a device, not rebuilt): plays the GATT peripheral of the UART
 * service through Robolectric's Bluetooth shadows. It keeps a table of register values, answers
 * each "@1,type,0" request from the table as it is at that moment (board id as a binary string),
 * applies each "@2,type,value" write to the table and echoes it, and records every frame it gets.
 * A type with no value in the table is not answered.
 */
public class Battery {
    public final String name;
    public final String address;
    public int rssi = -60;
    /** How many of the next signal readings get no answer, as on a busy link. */
    public int rssiReadsLost;
    /** Register values by type, as the battery would send them (text). */
    public final Map<Integer, String> table = new TreeMap<>();
    /** Every frame written to the battery, in order. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<String>());
    public BluetoothGatt gatt;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(UartService.TX_CHAR_UUID,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
    private final BluetoothGattService service = new BluetoothGattService(UartService.RX_SERVICE_UUID,
            BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private BluetoothDevice device;
    private BluetoothGattCallback app;

    public Battery(String name, String address) {
        this.name = name;
        this.address = address;
        tx.addDescriptor(new BluetoothGattDescriptor(UartService.CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(tx);
        service.addCharacteristic(new BluetoothGattCharacteristic(UartService.RX_CHAR_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        // A board-2 battery at rest on car power, firmware 1.6.8.0.
        int[][] numbers = {
                {BatteryIO.BBP_STATUS, 0}, {BatteryIO.BBP_BOARDID, 2}, {BatteryIO.BBP_INPUT_CURRENT, 571},
                {BatteryIO.BBP_INPUT_VOLTAGE, 600}, {BatteryIO.BBP_OUTPUT_CURRENT, 500}, {BatteryIO.BBP_OUTPUT_VOLTAGE, 580},
                {BatteryIO.BBP_TEMPERATURE, 500}, {BatteryIO.BBP_ISCHARGING, 1}, {BatteryIO.BBP_ISDISCHARGING, 0},
                {BatteryIO.BBP_USE_BYPASS, 1}, {BatteryIO.BBP_USE_ADAPTER, 0}, {BatteryIO.BBP_IS_FULLCHARGING, 0},
                {BatteryIO.BBP_CONFIG_CHARGING_CURRENT, 1}, {BatteryIO.BBP_CONFIG_USE_BATTERY, 1},
                {BatteryIO.BBP_CONFIG_USE_USB, 1}, {BatteryIO.BBP_CONFIGBATTERY_LBP, 1}, {BatteryIO.BBP_CONFIG_USE_LBP, 1},
                {BatteryIO.BBP_CONFIG_USE_ISG, 0}, {BatteryIO.BBP_CONFIG_SETTING_ISG, 1}, {BatteryIO.BBP_BATTERY_WATT, 14000},
                {BatteryIO.BBP_BATTERY_DATA_CAPACITY, 80}, {BatteryIO.BBP_BATTERY_DATA_BATTERY_1, 4900},
                {BatteryIO.BBP_BATTERY_DATA_BATTERY_2, 4700}, {BatteryIO.BBP_BATTERY_DATA_BATTERY_3, 4500},
                {BatteryIO.BBP_BATTERY_DATA_BATTERY_4, 4300}};
        for (int[] entry : numbers)
            table.put(entry[0], String.valueOf(entry[1]));
        table.put(BatteryIO.BBP_FW_VERSION, "1.6.8.0");
        table.put(BatteryIO.BBP_BATTERY_FW_DATE, "170613.A");
        table.put(BatteryIO.BBP_PRODUCTION_DATE, "20170613");
    }

    public int value(int type) {
        return Integer.parseInt(table.get(type));
    }

    /** Turns on BLE and the adapter, pairs the battery and lets a scan see it advertising. */
    public BluetoothDevice bondAndAdvertise(Context context) {
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        advertise(device, name, rssi);
        shadowOf(device).setGattConnectionInterceptor(this::attach);
        hostUartService(context);
        return device;
    }

    /** The host's part of binding: Robolectric hands bindService callers a real UartService. */
    public static UartService hostUartService(Context context) {
        Intent intent = new Intent(context, UartService.class);
        UartService uart = Robolectric.buildService(UartService.class, intent).create().get();
        shadowOf((Application) context.getApplicationContext()).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(context, UartService.class), uart.onBind(intent));
        return uart;
    }

    /** Puts an advertising device with this name in reach of the next scan. */
    public static void advertise(BluetoothDevice device, String name, int rssi) {
        shadowOf(device).setName(name);
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        byte[] adv = new byte[nameBytes.length + 2];
        adv[0] = (byte) (nameBytes.length + 1);
        adv[1] = 0x09; // complete local name
        System.arraycopy(nameBytes, 0, adv, 2, nameBytes.length);
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner())
                .addScanResult(new ScanResult(device, ScanRecord.parseFromBytes(adv), rssi, 0L));
    }

    private void attach(final BluetoothGatt newGatt) {
        gatt = newGatt;
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(tx);
        shadowOf(gatt).setRssi(rssi);
        app = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onReadRemoteRssi(BluetoothGatt g, int value, int status) {
                if (rssiReadsLost-- <= 0)
                    app.onReadRemoteRssi(g, value, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                receive(new String(characteristic.getValue(), StandardCharsets.UTF_8));
                app.onCharacteristicWrite(g, characteristic, status);
            }
        });
        main.post(() -> shadowOf(gatt).notifyConnection(address));
    }

    private void receive(String frame) {
        received.add(frame);
        String[] parts = frame.substring(1).split(",", 3);
        final int request = Integer.parseInt(parts[0]);
        final int type = Integer.parseInt(parts[1]);
        if (request == 2)
            table.put(type, parts[2]);
        String value = table.get(type);
        if (value == null)
            return;
        if (type == BatteryIO.BBP_BOARDID)
            value = Integer.toBinaryString(Integer.parseInt(value));
        notify("@" + request + "," + type + "," + value);
    }

    private void notify(final String answer) {
        final BluetoothGatt link = gatt;
        main.post(() -> {
            if (link != gatt || !shadowOf(link).isConnected())
                return;
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            tx.setValue(bytes);
            app.onCharacteristicChanged(link, tx, bytes);
        });
    }

    /** Drops the link, as when the battery goes out of reach. */
    public void dropLink() {
        shadowOf(gatt).notifyDisconnection(address);
    }

    /** Frames received with the given request and type ("@2,212,"), in order. */
    public List<String> frames(String prefix) {
        List<String> list = new ArrayList<>();
        synchronized (received) {
            for (String frame : received)
                if (frame.startsWith(prefix))
                    list.add(frame);
        }
        return list;
    }
}
