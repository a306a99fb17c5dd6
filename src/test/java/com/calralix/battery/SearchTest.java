/*
 * Checks what the search dialog lists and what the reconnect button does before and after a
 * battery has been picked. The first test adds a named non-battery device and an unnamed bonded
 * device to a bonded battery and a scanned battery, and expects only the two batteries under their
 * title rows. The second test shows that reconnect needs a battery picked earlier, and that the
 * saved choice survives AppProcess.restart.
 */
package com.calralix.battery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.Set;

import standin.Battery;

/** The search list's rows, and reconnecting to the saved battery after a restart. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    @Before
    public void newProcess() throws Exception {
        AppProcess.restart();
    }

    @Test
    public void searchListsBondedAndScannedBatteriesOnly() {
        new Battery("GB2000-A1B2", MonitorTest.ADDRESS).bondAndAdvertise(RuntimeEnvironment.getApplication());
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Signal strengths of -70 and -40 are given to the scanned devices.
        Battery.advertise(adapter.getRemoteDevice("C0:00:00:00:00:02"), "GB1000-NEW", -70);
        Battery.advertise(adapter.getRemoteDevice("C0:00:00:00:00:03"), "PHONE-X", -40);
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        // getRemoteDevice gives a device with no name; the bonded set is copied, extended and set
        // back on the adapter.
        bonded.add(adapter.getRemoteDevice("C0:00:00:00:00:04")); // paired, its name not known
        shadowOf(adapter).setBondedDevices(bonded);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.main_search).performClick();
        MonitorTest.idle(1);
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        ListAdapter rows = list.getAdapter();

        // bonded title, the battery, scanned title, the new battery; the phone and the unnamed device are left out
        assertEquals(4, rows.getCount());
        assertEquals("페어링된 배터리", ((TextView) rows.getView(0, null, list)).getText().toString());
        assertEquals(MonitorTest.ADDRESS, ((ExtendedBluetoothDevice) rows.getItem(1)).device.getAddress());
        // -60 is not set in this test; it comes from the battery's own bondAndAdvertise.
        assertEquals(-60, ((ExtendedBluetoothDevice) rows.getItem(1)).rssi);
        assertEquals("검색된 배터리", ((TextView) rows.getView(2, null, list)).getText().toString());
        assertEquals("GB1000-NEW", ((ExtendedBluetoothDevice) rows.getItem(3)).name);
        // Title rows are disabled, which is why pick skips rows that are not enabled.
        assertFalse(rows.isEnabled(2));
        // Only bonded rows offer the delete button; scanned rows hide it.
        assertEquals(View.VISIBLE, rows.getView(1, null, list).findViewById(R.id.delete).getVisibility());
        assertEquals(View.GONE, rows.getView(3, null, list).findViewById(R.id.delete).getVisibility());
    }

    @Test
    public void reconnectAfterRestartOpensTheSavedBattery() throws Exception {
        Battery battery = new Battery("GB2000-A1B2", MonitorTest.ADDRESS);
        battery.bondAndAdvertise(RuntimeEnvironment.getApplication());
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.main_reconnect).performClick();
        // Before any pick, nothing is saved, so reconnect shows this toast and starts nothing.
        assertEquals("접속한 배터리가 없습니다. 검색 버튼을 눌러 주세요.", ShadowToast.getTextOfLatestToast());

        // Only state that survives AppProcess.restart can let the reconnect below find this
        // battery.
        MonitorTest.pick(battery).finish();
        AppProcess.restart();
        main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.main_reconnect).performClick();
        // Reconnect opens ContainerActivity directly, without the search dialog.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ContainerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(MonitorTest.ADDRESS, DataManager.getInstance().getAddress());
        assertEquals("GB2000-A1B2", DataManager.getInstance().getModelName());
    }
}
