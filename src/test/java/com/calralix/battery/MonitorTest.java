/*
 * Goes from MainActivity's search dialog to ContainerActivity and checks that the monitor shows
 * the battery's values as BatteryIO converts them. pick does that path for the other test classes
 * too. It bonds and advertises the battery, clicks search, finds the enabled row with the
 * battery's address, clicks it, and builds the started ContainerActivity from the captured intent.
 * Each test here starts in a restarted app process, and time passes only through idle, which
 * advances the main looper clock.
 */
package com.calralix.battery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.app.Dialog;
import android.content.pm.ApplicationInfo;
import android.bluetooth.BluetoothGatt;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.calralix.battery.Bluetooth.BatteryIO;
import com.calralix.battery.global.Globals;
import com.calralix.battery.scanner.ExtendedBluetoothDevice;
import com.calralix.battery.screen.ContainerActivity;
import com.calralix.battery.screen.MainActivity;
import com.calralix.gnetbattery.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import standin.Battery;

/** Search, pick and monitor a battery through the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MonitorTest {
    static final String ADDRESS = "C0:11:22:33:44:55";

    @Before
    public void newProcess() throws Exception {
        AppProcess.restart();
    }

    /**
     * idleFor advances the looper's clock and runs every task due within that span, without any
     * real waiting.
     */
    static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Starts the app, searches and picks the battery; returns the monitor it opens. */
    static ContainerActivity pick(Battery battery) {
        Application app = RuntimeEnvironment.getApplication();
        battery.bondAndAdvertise(app);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.main_search).performClick();
        idle(1);
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView rows = list.getListView();
        // If several enabled rows match, the last one wins. row stays -1 when none match.
        int row = -1;
        for (int i = 0; i < rows.getAdapter().getCount(); i++)
            if (rows.getAdapter().isEnabled(i)
                    && battery.address.equals(((ExtendedBluetoothDevice) rows.getAdapter().getItem(i)).device.getAddress()))
                row = i;
        // row > 0 because row 0 is a disabled title row, as SearchTest shows.
        assertTrue("battery listed", row > 0);
        shadowOf(rows).performItemClick(row);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ContainerActivity.class.getName(), next.getComponent().getClassName());
        // The monitor is built from the captured intent because Robolectric records started
        // activities instead of launching them.
        ContainerActivity monitor = Robolectric.buildActivity(ContainerActivity.class, next).setup().get();
        // Eight seconds of looper time let the connection and the first readings arrive before
        // callers read the screen.
        idle(8);
        return monitor;
    }

    static String text(Activity activity, int id) {
        TextView view = activity.findViewById(id);
        assertNotNull(view);
        return view.getText().toString();
    }

    @Test
    public void monitorShowsTheBatteryValues() {
        Battery battery = new Battery("GB2000-A1B2", ADDRESS);
        ContainerActivity monitor = pick(battery);
        assertEquals(ADDRESS, DataManager.getInstance().getAddress());
        assertEquals("GB2000-A1B2", DataManager.getInstance().getModelName());

        // Expected texts come from the same BatteryIO conversions applied to the battery's raw
        // values, so the test ties the screen to the conversions rather than to fixed numbers.
        assertEquals(String.format("%.2fV", BatteryIO.CalculateInputVoltageNew(battery.value(BatteryIO.BBP_INPUT_VOLTAGE))),
                text(monitor, R.id.text_value_input_voltage));
        assertEquals(String.format("%.1fA", BatteryIO.CalculateInputCurrentNew(battery.value(BatteryIO.BBP_INPUT_CURRENT))),
                text(monitor, R.id.text_value_input_current));
        assertEquals(String.format("%dmA", BatteryIO.CalculateOutputCurrentNew(battery.value(BatteryIO.BBP_OUTPUT_CURRENT))),
                text(monitor, R.id.text_value_output_current));
        assertEquals(BatteryIO.CalculateTemperature(battery.value(BatteryIO.BBP_TEMPERATURE)) + "℃",
                text(monitor, R.id.text_value_temperature));
        assertEquals("차량 배터리", text(monitor, R.id.text_bypassState));
        assertTrue(text(monitor, R.id.text_fwversion).startsWith("1.6.8.0 ("));
        assertEquals("좋음", text(monitor, R.id.text_adapterState));
        assertEquals("80", text(monitor, R.id.text_capacity));
        // This model's board gives the monitor two pages.
        assertEquals(2, ((ViewPager) monitor.findViewById(R.id.container_main)).getAdapter().getCount());
    }

    @Test
    public void boardZeroHasOnePageAndWarnsOfLowBattery() {
        Battery battery = new Battery("GB1000-0001", ADDRESS);
        // Board "0", not charging and a battery watt value of "300" should give one page, a
        // capacity of at most 5 and the low-battery warning.
        battery.table.put(BatteryIO.BBP_BOARDID, "0");
        battery.table.put(BatteryIO.BBP_ISCHARGING, "0");
        battery.table.put(BatteryIO.BBP_BATTERY_WATT, "300");
        ContainerActivity monitor = pick(battery);
        idle(5);
        assertEquals(1, ((ViewPager) monitor.findViewById(R.id.container_main)).getAdapter().getCount());
        assertTrue(Integer.parseInt(text(monitor, R.id.text_capacity)) <= 5);
        boolean warned = false;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = dialog.findViewById(android.R.id.message);
            // warned is ORed across every dialog shown, so the warning may be in any one that is
            // still showing.
            warned |= dialog.isShowing() && message != null && "배터리 잔량이 부족합니다.".equals(message.getText().toString());
        }
        assertTrue(warned);
    }

    @Test
    public void droppedLinkReconnectsAndValuesFlowAgain() {
        Battery battery = new Battery("GB2000-A1B2", ADDRESS);
        ContainerActivity monitor = pick(battery);
        // The first GATT is kept so the test can show that a new connection replaces it.
        BluetoothGatt first = battery.gatt;
        battery.dropLink();
        // The new raw voltage is set after the drop, so it can only reach the screen over the new
        // link.
        battery.table.put(BatteryIO.BBP_INPUT_VOLTAGE, "700");
        idle(3);
        assertNotSame(first, battery.gatt);
        idle(3);
        assertEquals(String.format("%.2fV", BatteryIO.CalculateInputVoltageNew(700)), text(monitor, R.id.text_value_input_voltage));
    }

    @Test
    public void debugBuildFillsTheDebugRowsAndWritesTheLog() throws Exception {
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        Battery battery = new Battery("GB2000-A1B2", ADDRESS);
        ContainerActivity monitor = pick(battery);
        // By RulesTest, 571 converts to 4.3 A, so the debug row adds 4.3 × 0.075 = 0.3225 V to the
        // converted input voltage.
        double volts = BatteryIO.CalculateInputVoltageNew(600), amps = BatteryIO.CalculateInputCurrentNew(571);
        assertEquals(String.format("%.2fV / %.1fA", volts + amps * 0.075, amps), text(monitor, R.id.scrollView_Text_input_value));
        assertTrue(text(monitor, R.id.scrollView_Text_cell4_value).endsWith("V"));

        idle(20); // the log is written every 20 s
        // Exactly one btLog*.txt file must exist in the app folder after one 20-second cycle.
        File[] logs = new File(Globals.APP_PATH_GNET).listFiles((dir, name) -> name.startsWith("btLog") && name.endsWith(".txt"));
        assertEquals(1, logs.length);
        String log = new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(log, log.contains("\tBattery Adress : " + ADDRESS + "\n"));
        // The log prints the voltage with one decimal, while the screen uses two.
        assertTrue(log, log.contains(String.format("\tInput Voltage : %.1fV / BT : 600\n", volts)));
    }

    @Test
    public void monitorWithoutBluetoothSaysSoAndCloses() {
        Robolectric.setupActivity(MainActivity.class);
        // Bluetooth becomes unsupported only after MainActivity is set up, so the monitor is the
        // screen that finds no adapter.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        ActivityController<ContainerActivity> monitor = Robolectric.buildActivity(ContainerActivity.class).setup();
        assertTrue(monitor.get().isFinishing());
        assertEquals("Bluetooth not available", ShadowToast.getTextOfLatestToast());
        // as Android does when a connection that was never bound is unbound
        shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceShouldThrowIllegalArgument(true);
        // With unbinding set to throw, the test fails unless the monitor's teardown keeps the
        // IllegalArgumentException from escaping.
        monitor.pause().stop().destroy();
    }
}
