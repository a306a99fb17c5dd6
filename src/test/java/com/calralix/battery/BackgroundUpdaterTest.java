/*
 * Runs MyService under Robolectric with the app reported as a cached background process and a
 * paired battery already saved. Each test starts a fresh app process, and the helpers wait until
 * MyService's worker thread sleeps. Then it checks either that an old board gets a DFU upload from
 * the release folder, or that a new board makes the service stop itself, both ending with SERVICE
 * set to 1.
 */
package com.calralix.battery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.calralix.battery.Bluetooth.BatteryIO;
import com.calralix.battery.dfu.DfuService;
import com.calralix.battery.global.Globals;
import com.calralix.battery.service.MyService;
import com.calralix.battery.service.PackageReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

import no.nordicsemi.android.dfu.DfuBaseService;
import standin.Battery;
import standin.Servers;

/** MyService, running while the app is in the background, updates old boards and leaves new ones. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundUpdaterTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Null when no service runs or a test has already destroyed it, so stop() skips it.
     */
    private ServiceController<MyService> service;

    @Before
    public void newProcess() throws Exception {
        // Without this, a DataManager or receivers left from an earlier test would answer in this
        // one.
        AppProcess.restart();
        // Servers.startFtp runs before each test and Servers.stopFtp after it.
        Servers.startFtp();
    }

    @After
    public void stop() {
        if (service != null)
            service.destroy();
        Servers.stopFtp();
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences(Globals.PREFRERENCE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The paired battery as an earlier bind left it in the preferences, then the service starts. Its
     * worker binds the link service and only then registers for the link's broadcasts, so the main
     * looper runs only once the worker has ended that round and sleeps.
     */
    private void startWith(Battery battery) throws InterruptedException {
        battery.bondAndAdvertise(app);
        prefs().edit().putString("SSID", battery.address).putString("ModelName", battery.name).commit();
        // Reporting the app's process as cached makes the service see the app as in the
        // background.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
        // Threads that exist before the start are noted, so workerSleeps only looks at threads the
        // service creates.
        Set<Long> earlier = Arrays.stream(ManagementFactory.getThreadMXBean().getAllThreadIds()).boxed().collect(Collectors.toSet());
        service = Robolectric.buildService(MyService.class, new Intent(app, MyService.class)).create().startCommand(0, 1);
        // Waits at most 100 × 50 ms = 5 s. If the worker never sleeps the loop just ends, and the
        // assertions that follow decide.
        for (int i = 0; i < 100 && !workerSleeps(earlier); i++)
            Thread.sleep(50);
    }

    /** Whether a thread started after the given ones sleeps in MyService.run itself; state and stack are read together. */
    private static boolean workerSleeps(Set<Long> earlier) {
        // The first new timed-waiting thread with a MyService frame decides, using the topmost
        // such frame. A thread sleeping in any other MyService method returns false at once, so
        // the caller polls again.
        for (ThreadInfo thread : ManagementFactory.getThreadMXBean().dumpAllThreads(false, false))
            if (!earlier.contains(thread.getThreadId()) && thread.getThreadState() == Thread.State.TIMED_WAITING)
                for (StackTraceElement frame : thread.getStackTrace())
                    if (frame.getClassName().equals(MyService.class.getName()))
                        return frame.getMethodName().equals("run");
        return false;
    }

    @Test
    public void oldBoardIsUpdatedFromTheReleaseFolder() throws Exception {
        Battery battery = new Battery("GB1000-0001", MonitorTest.ADDRESS);
        // A board ID of "0" is what makes the battery count as an old board here.
        battery.table.put(BatteryIO.BBP_BOARDID, "0");
        startWith(battery);
        // The link has to be up before the upload can begin.
        assertTrue(FirmwareTest.await(() -> battery.gatt != null));
        MonitorTest.idle(125);
        assertTrue(FirmwareTest.await(() -> {
            // Services other than DfuService, such as the link service, are taken off the started
            // list until the DFU start is next.
            Intent started = shadowOf(app).peekNextStartedService();
            if (started != null && !DfuService.class.getName().equals(started.getComponent().getClassName()))
                shadowOf(app).getNextStartedService();
            return started != null && DfuService.class.getName().equals(started.getComponent().getClassName());
        }));
        Intent dfu = shadowOf(app).getNextStartedService();
        assertEquals(MonitorTest.ADDRESS, dfu.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        // The file is expected under the app folder for this OEM, the same path MainActivity gives
        // DataManager.
        assertEquals(Globals.APP_PATH_GNET + "GB_1700.zip", dfu.getStringExtra(DfuBaseService.EXTRA_FILE_PATH));

        // A completed upload must set SERVICE to 1, stop the service and leave exactly one
        // notification.
        FirmwareTest.progress(DfuBaseService.PROGRESS_COMPLETED);
        assertEquals(1, prefs().getInt("SERVICE", 0));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).size());
    }

    @Test
    public void newBoardStopsTheService() throws Exception {
        // No board ID is set in the table, so the battery keeps the value it was built with.
        startWith(new Battery("GB2000-A1B2", MonitorTest.ADDRESS));
        assertTrue(packageReceiverRegistered());
        assertTrue(FirmwareTest.await(() -> shadowOf(service.get()).isStoppedBySelf()));
        assertEquals(1, prefs().getInt("SERVICE", 0));
        service.destroy();
        service = null;
        // Destroying the service must also unregister its PackageReceiver.
        assertFalse(packageReceiverRegistered());
    }

    private boolean packageReceiverRegistered() {
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers())
            if (wrapper.getBroadcastReceiver() instanceof PackageReceiver)
                return true;
        return false;
    }
}
