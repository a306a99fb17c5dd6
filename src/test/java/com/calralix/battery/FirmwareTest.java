/*
 * Checks the firmware update flow: the offer made by the monitor's own check and by the settings
 * row, declining or accepting it, the start of the DFU service, and the progress shown after it.
 * An FTP server is started before each test in a restarted process and stopped after it. Several
 * static helpers here are also used by the clock, monitor and search tests. await lets real
 * background threads and the main looper advance together, and the dialog and view helpers read
 * what Robolectric's shadows recorded.
 */
package com.calralix.battery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calralix.battery.Bluetooth.BatteryIO;
import com.calralix.battery.CustomUI.GProgressDialog;
import com.calralix.battery.dfu.DfuService;
import com.calralix.battery.global.Globals;
import com.calralix.battery.screen.ContainerActivity;
import com.calralix.battery.screen.MainActivity;
import com.calralix.gnetbattery.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import no.nordicsemi.android.dfu.DfuBaseService;
import standin.Battery;
import standin.Servers;

/** Firmware check and update over FTP, from the monitor and from the settings row. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareTest {
    @Before
    public void newProcess() throws Exception {
        AppProcess.restart();
        Servers.startFtp();
    }

    @After
    public void stopServer() {
        Servers.stopFtp();
    }

    /** Lets the download thread work in real time while the main looper runs, until the check holds. */
    static boolean await(BooleanSupplier check) throws InterruptedException {
        // Each round sleeps 50 ms of real time for worker threads, then advances the main looper
        // clock by 100 ms. With at most 100 rounds, that is about 5 s of real time and 10 s of
        // looper time. The check runs before every round, so a condition that is already true
        // returns at once.
        for (int i = 0; i < 100 && !check.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // The check runs once more after the loop, so a condition that became true in the last
        // round still counts.
        return check.getAsBoolean();
    }

    /** The update dialog on show, other than the one given. */
    static AlertDialog updateDialog(Dialog other) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = dialog.findViewById(android.R.id.message);
            // The update offer is recognised by "->" in its message, which ends "old->new".
            // Passing the previous offer lets a caller wait for a second, newer offer.
            if (dialog != other && dialog.isShowing() && message != null && message.getText().toString().contains("->"))
                return (AlertDialog) dialog;
        }
        return null;
    }

    /**
     * Searches the view tree depth-first for a TextView whose whole text equals the given string;
     * a substring does not match.
     */
    static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
            return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (shows(((ViewGroup) view).getChildAt(i), text))
                    return true;
        return false;
    }

    @Test
    public void newerFirmwareIsOfferedAndOkStartsTheDfuService() throws Exception {
        ContainerActivity monitor = MonitorTest.pick(new Battery("GB2000-A1B2", MonitorTest.ADDRESS));
        // The monitor runs its own check right after pick. Declining it here leaves the settings
        // row to make the second offer.
        assertTrue("the monitor's own check offers the update", await(() -> updateDialog(null) != null));
        AlertDialog offer = updateDialog(null);
        offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        SettingActivity settings = SettingsTest.openSettings(monitor);
        settings.findViewById(R.id.fwupdate_layout).performClick();
        // offer is copied into a final variable because the lambda cannot capture a variable that
        // is reassigned.
        final AlertDialog first = offer;
        assertTrue(await(() -> updateDialog(first) != null));
        offer = updateDialog(first);
        assertTrue(((TextView) offer.findViewById(android.R.id.message)).getText().toString().endsWith("1.6.8.0->1.7.0.0"));
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // One second of looper time lets the accepted offer post the DFU service start.
        MonitorTest.idle(1);

        Intent dfu = nextDfuStart();
        assertEquals(MonitorTest.ADDRESS, dfu.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        // The firmware is downloaded into Globals.APP_PATH_GNET, and that path is what the DFU
        // service receives.
        assertEquals(Globals.APP_PATH_GNET + "GB_1700.zip", dfu.getStringExtra(DfuBaseService.EXTRA_FILE_PATH));

        // the dialog follows the library's progress, then its completion
        progress(42);
        // The latest dialog is the progress dialog; its text mirrors the broadcast percentage.
        assertTrue(shows(((Dialog) ShadowDialog.getLatestDialog()).getWindow().getDecorView(), "42%"));
        progress(DfuBaseService.PROGRESS_COMPLETED);
        // Three seconds let the completion update the stored version and start MainActivity from
        // settings.
        MonitorTest.idle(3);
        assertEquals("1.7.0.0", DataManager.getInstance().getVersionInfo().toString());
        assertEquals(MainActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Sends the progress broadcast that the DFU library sends, tagged with the battery's address,
     * through LocalBroadcastManager. It then idles one second so the receivers run.
     */
    static void progress(int percent) {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(
                new Intent(DfuBaseService.BROADCAST_PROGRESS).putExtra(DfuBaseService.EXTRA_DATA, percent)
                        .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, MonitorTest.ADDRESS));
        MonitorTest.idle(1);
    }

    @Test
    public void latestFirmwareIsSaidSo() throws Exception {
        Battery battery = new Battery("GB2000-A1B2", MonitorTest.ADDRESS);
        // The battery already reports the server's version, so no offer should appear.
        battery.table.put(BatteryIO.BBP_FW_VERSION, "1.7.0.0");
        ContainerActivity monitor = MonitorTest.pick(battery);
        final SettingActivity settings = SettingsTest.openSettings(monitor);
        settings.findViewById(R.id.fwupdate_layout).performClick();
        // The check ends with the settings screen showing the "latest firmware" text instead of a
        // dialog.
        assertTrue(await(() -> shows(settings.getWindow().getDecorView(), "최신 펌웨어입니다.")));
        assertNull(updateDialog(null));
    }

    @Test
    public void folderFollowsTheBoardAndTheFileStaysInTheOemFolder() throws Exception {
        // board 0 asks the first-revision folder /Battery/<model>
        Battery old = new Battery("GB1000-0001", MonitorTest.ADDRESS);
        old.table.put(BatteryIO.BBP_BOARDID, "0");
        SettingActivity settings = SettingsTest.openSettings(MonitorTest.pick(old));
        settings.findViewById(R.id.fwupdate_layout).performClick();
        assertTrue(await(() -> updateDialog(null) != null));
        // The offer is dismissed so the next case starts with no offer on screen.
        updateDialog(null).dismiss();

        // a firmware name leading out of the OEM folder is refused
        AppProcess.restart();
        settings = SettingsTest.openSettings(MonitorTest.pick(new Battery("GB2000-EVIL", MonitorTest.ADDRESS)));
        settings.findViewById(R.id.fwupdate_layout).performClick();
        // Waits until no progress dialog shows, because a refused check shows no dialog to wait
        // for.
        assertTrue(await(FirmwareTest::checkEnded));
        assertNull(updateDialog(null));
        // outside.zip must not appear in the folder above the app folder.
        assertFalse(new File(new File(Globals.APP_PATH_GNET).getParentFile(), "outside.zip").exists());

        // a firmware named but not on the server yet leaves no file to be taken for a download later
        AppProcess.restart();
        settings = SettingsTest.openSettings(MonitorTest.pick(new Battery("GB2000-NEXT", MonitorTest.ADDRESS)));
        settings.findViewById(R.id.fwupdate_layout).performClick();
        assertTrue(await(FirmwareTest::checkEnded));
        assertNull(updateDialog(null));
        // The named file must not be left in the app folder either, whole or partial.
        assertFalse(new File(Globals.APP_PATH_GNET, "GB_1800.zip").exists());
    }

    /**
     * Returns true whenever no GProgressDialog is showing, including when none was ever shown.
     */
    static boolean checkEnded() {
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog instanceof GProgressDialog && dialog.isShowing())
                return false;
        return true;
    }

    @Test
    public void stoppedServerFailsQuietly() throws Exception {
        // Stops the server started in newProcess; the stop in @After then has nothing left to
        // stop.
        Servers.stopFtp();
        ContainerActivity monitor = MonitorTest.pick(new Battery("GB2000-A1B2", MonitorTest.ADDRESS));
        SettingActivity settings = SettingsTest.openSettings(monitor);
        settings.findViewById(R.id.fwupdate_layout).performClick();
        assertTrue("the check ends", await(FirmwareTest::checkEnded));
        assertNull(updateDialog(null));
        // A failed check leaves both screens open.
        assertTrue(!settings.isFinishing() && !monitor.isFinishing());
    }

    @Test
    public void debugBuildUpdatesFromAPickedFile() throws Exception {
        // Setting FLAG_DEBUGGABLE on the application info makes the app take its debug path, where
        // the button picks a local file.
        app().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        ContainerActivity monitor = MonitorTest.pick(new Battery("GB2000-A1B2", MonitorTest.ADDRESS));
        SettingActivity settings = SettingsTest.openSettings(monitor);

        // no file browser installed: the list of ones to get
        settings.findViewById(R.id.fab_check).performClick();
        ListView apps = ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        // With no browser installed, the dialog lists two apps to get, the first being "Drive".
        assertEquals(2, apps.getAdapter().getCount());
        assertEquals("Drive", apps.getAdapter().getItem(0));

        // Registers a resolver for a GET_CONTENT request for openable zip files. The next click
        // then finds a browser and starts it for a result instead of showing the list.
        Intent browse = new Intent(Intent.ACTION_GET_CONTENT).setType("application/zip").addCategory(Intent.CATEGORY_OPENABLE);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "file.browser";
        browser.activityInfo.name = "Browse";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(browse, browser);
        settings.findViewById(R.id.fab_check).performClick();
        ShadowActivity.IntentForResult request = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
        // Delivers the picked file's URI as the result. The DFU service gets that path unchanged,
        // not a path in the app folder.
        shadowOf(settings).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File("/sdcard/fw/GB_1800.zip"))));
        Intent dfu = nextDfuStart();
        assertEquals("/sdcard/fw/GB_1800.zip", dfu.getStringExtra(DfuBaseService.EXTRA_FILE_PATH));
        assertEquals(MonitorTest.ADDRESS, dfu.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Started services are taken from the shadow queue in order and non-DFU ones are skipped. Each
     * call consumes the entries it reads, and assertNotNull fails if the queue runs out first.
     */
    static Intent nextDfuStart() {
        Intent started = shadowOf(app()).getNextStartedService();
        while (started != null && !DfuService.class.getName().equals(started.getComponent().getClassName()))
            started = shadowOf(app()).getNextStartedService();
        assertNotNull(started);
        return started;
    }
}
