package com.calralix.battery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calralix.battery.Bluetooth.BatteryIO;
import com.calralix.battery.Bluetooth.UartService;
import com.calralix.battery.Check.CheckActivity;
import com.calralix.battery.screen.ContainerActivity;
import com.calralix.gnetbattery.R;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.Battery;

/** Settings from the monitor, and the battery check from the settings. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Before
    public void newProcess() throws Exception {
        AppProcess.restart();
    }

    /**
     * Clicks the monitor's second toolbar button and checks that the started intent targets
     * SettingActivity. It then builds that activity from the same intent, so the activity gets
     * whatever the monitor put into it.
     */
    static SettingActivity openSettings(ContainerActivity monitor) {
        monitor.findViewById(R.id.toolbar_btn2).performClick();
        Intent intent = shadowOf(monitor).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
    }

    @Test
    public void changedSettingsReachTheBattery() {
        Battery battery = new Battery("GB2000-A1B2", MonitorTest.ADDRESS);
        ContainerActivity monitor = MonitorTest.pick(battery);
        SettingActivity settings = openSettings(monitor);
        SwitchCompat usb = settings.findViewById(R.id.setting_switch_usb);
        AppCompatSpinner lbp = settings.findViewById(R.id.spinner_lbp);
        assertEquals(true, usb.isChecked());
        assertEquals(2, lbp.getSelectedItemPosition()); // LBP config 1 on a rev 2.0 layout
        usb.setChecked(false);
        // Position 3 should reach the battery as "2", one below the position, just as value 1
        // showed at position 2.
        lbp.setSelection(3);
        // Going back ends the settings screen, and it sets the result that carries the changes.
        settings.onBackPressed();

        // Robolectric does not pass results between activities built separately, so the settings
        // result code and intent are handed to the monitor here.
        shadowOf(monitor).receiveResult(new Intent(monitor, SettingActivity.class),
                shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        MonitorTest.idle(1);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The write frames go out only after the positive button confirms.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MonitorTest.idle(6);
        assertEquals("0", battery.table.get(BatteryIO.BBP_CONFIG_USE_USB));
        assertEquals("2", battery.table.get(BatteryIO.BBP_CONFIGBATTERY_LBP));
        // Charging current was not touched on screen and must still read 1.
        assertEquals("1", battery.table.get(BatteryIO.BBP_CONFIG_CHARGING_CURRENT));

        // the monitor reads them back: the next settings screen starts from them
        settings = openSettings(monitor);
        // A fresh settings screen starts from the values the monitor read back, not from the
        // earlier screen.
        assertEquals(false, ((SwitchCompat) settings.findViewById(R.id.setting_switch_usb)).isChecked());
        assertEquals(3, ((AppCompatSpinner) settings.findViewById(R.id.spinner_lbp)).getSelectedItemPosition());
    }

    @Test
    public void unchangedSettingsReturnNothing() {
        ContainerActivity monitor = MonitorTest.pick(new Battery("GB2000-A1B2", MonitorTest.ADDRESS));
        SettingActivity settings = openSettings(monitor);
        settings.onBackPressed();
        // With nothing changed, back gives RESULT_CANCELED and no intent, so the monitor has
        // nothing to confirm.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(settings).getResultCode());
        assertNull(shadowOf(settings).getResultIntent());
    }

    @Test
    public void batteryCheckShowsFiveRowsAndFlagsABadConfig() {
        Battery battery = new Battery("GB2000-A1B2", MonitorTest.ADDRESS);
        ContainerActivity monitor = MonitorTest.pick(battery);
        // LBP is set to 7 before settings opens, so the check must flag the config row.
        battery.table.put(BatteryIO.BBP_CONFIGBATTERY_LBP, "7");
        SettingActivity settings = openSettings(monitor);
        settings.findViewById(R.id.settingLayout_checkBattery).performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        // The check activity is built from the intent that the settings screen started.
        ActivityController<CheckActivity> controller = Robolectric.buildActivity(CheckActivity.class, intent).setup();
        controller.pause().resume(); // the screen goes off and on during the check
        CheckActivity check = controller.get();
        MonitorTest.idle(6);

        RecyclerView rows = check.findViewById(R.id.recycle);
        assertEquals(5, rows.getAdapter().getItemCount());
        assertEquals("100%", ((TextView) check.findViewById(R.id.CheckprogressText)).getText().toString());
        assertEquals("배터리 점검이 끝났습니다.", ((TextView) check.findViewById(R.id.check_status_text)).getText().toString());
        RecyclerView.Adapter adapter = rows.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Binds each position into a fresh holder, so that every row is checked whether or not
            // it has been laid out.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(rows, 0);
            adapter.bindViewHolder(holder, i);
            View row = holder.itemView;
            String text = ((TextView) row.findViewById(R.id.recycleView_item_textview)).getText().toString();
            int icon = shadowOf(((ImageView) row.findViewById(R.id.recycleView_item_imageView)).getDrawable()).getCreatedFromResId();
            // The row text doubles as the failure message. The row labelled "설정값" must show the
            // busy icon, and every other row the completed icon.
            assertEquals(text, "설정값".equals(text) ? R.drawable.presence_busy : R.drawable.ic_check_list_complete, icon);
        }
    }

    @Test
    public void backBeforeTheServiceConnectsLeavesTheCheck() {
        Application app = RuntimeEnvironment.getApplication();
        // Makes binding to UartService fail, so the service never connects, and back must still
        // finish the check.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, UartService.class));
        CheckActivity check = Robolectric.buildActivity(CheckActivity.class).setup().get();
        check.onBackPressed();
        MonitorTest.idle(1);
        assertTrue(check.isFinishing());
    }

    @Test
    public void checkReadsTheSignalAgainUntilItArrives() {
        Battery battery = new Battery("GB2000-A1B2", MonitorTest.ADDRESS);
        ContainerActivity monitor = MonitorTest.pick(battery);
        SettingActivity settings = openSettings(monitor);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(monitor); // under the settings
        battery.rssiReadsLost = 3;
        settings.findViewById(R.id.settingLayout_checkBattery).performClick();
        CheckActivity check = Robolectric.buildActivity(CheckActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        MonitorTest.idle(6);
        assertEquals("100%", ((TextView) check.findViewById(R.id.CheckprogressText)).getText().toString());
    }
}
