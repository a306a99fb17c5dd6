/*
 * Pins the rules the screens depend on: BatteryIO's frame builders and parser, its raw-to-unit
 * conversions, and DataManager.VERSION_INFO's parsing and comparisons. Each is checked as fixed
 * input and output pairs, with no activity, server or process restart. Frames are UTF-8 text made
 * of "@", a request number, a type and a value, separated by commas.
 */
package com.calralix.battery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calralix.battery.Bluetooth.BatteryIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

/** The protocol frames, the conversions and the version rules the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Parses a frame from its UTF-8 bytes, as the app would receive it.
     */
    static BatteryIO.BATTERYITEM item(String frame) {
        return BatteryIO.byteToItem(frame.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void framesOutAndIn() {
        assertArrayEquals("@1,203,0".getBytes(StandardCharsets.UTF_8), BatteryIO.requestInVoltage());
        // An argument of 7 is sent as value 0.
        assertArrayEquals("@2,214,0".getBytes(StandardCharsets.UTF_8), BatteryIO.configUseUSB(7));
        assertArrayEquals("@2,215,2".getBytes(StandardCharsets.UTF_8), BatteryIO.configBatteryLBP(2));
        assertArrayEquals("@2,226,20171231".getBytes(StandardCharsets.UTF_8), BatteryIO.sendTimeSync_Date("20171231"));

        BatteryIO.BATTERYITEM number = item("@1,203,612");
        assertEquals(1, number.getRequest());
        assertEquals(BatteryIO.BBP_INPUT_VOLTAGE, number.getType());
        assertEquals(612, number.getValue());

        // A value that contains a comma is kept as text in getstrValue, and its numeric value is
        // 0.
        BatteryIO.BATTERYITEM text = item("@1,223,12,30");
        assertEquals("12,30", text.getstrValue());
        assertEquals(0, text.getValue());

        // A type-200 frame with "1010" gives a numeric value of 10.
        assertEquals(10, item("@1,200,1010").getValue());
        // A frame with no request, type or value parses to null in both parsers.
        assertNull(item("@OK"));
        assertNull(BatteryIO.byteToItemVersion("@OK".getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void conversions() {
        // 1000 raw gives 21.28 V within 0.005, and 100 raw gives exactly 0.
        assertEquals(21.28, BatteryIO.CalculateInputVoltageNew(1000), 0.005);
        assertEquals(0.0, BatteryIO.CalculateInputVoltageNew(100), 0.0);
        assertEquals(4.3, BatteryIO.CalculateInputCurrentNew(571), 1e-9);
        assertEquals(680, BatteryIO.CalculateOutputCurrentNew(500));
        assertEquals(0, BatteryIO.CalculateOutputCurrentNew(30));
        // Temperatures span -21 at raw 90 to 92 at raw 900, and a raw value of -1 gives 0.
        assertEquals(-21, BatteryIO.CalculateTemperature(90));
        assertEquals(92, BatteryIO.CalculateTemperature(900));
        assertEquals(0, BatteryIO.CalculateTemperature(-1));
    }

    @Test
    public void versions() {
        DataManager.VERSION_INFO current = new DataManager.VERSION_INFO("1.6.8.0");
        assertEquals("1.6.8.0", current.toString());
        assertEquals("0.0.0.0", new DataManager.VERSION_INFO("1.6").toString());
        assertEquals("0.0.0.0", new DataManager.VERSION_INFO((String) null).toString());

        // compare: is the other one the same or newer?
        assertTrue(current.compare(new DataManager.VERSION_INFO("1.7.0.0")));
        assertTrue(current.compare(new DataManager.VERSION_INFO("1.6.8.0")));
        assertFalse(current.compare(new DataManager.VERSION_INFO("1.5.9.9")));
        // compare is not symmetric: an older version compared with a newer one gives false.
        assertFalse(new DataManager.VERSION_INFO("1.7.0.0").compare(current));

        // greater: is the other one newer? (the settings layout's LBP threshold 1.4.0.0)
        DataManager.VERSION_INFO lbp = new DataManager.VERSION_INFO("1.4.0.0");
        assertTrue(lbp.greater(current));
        assertTrue(lbp.greater(new DataManager.VERSION_INFO("2.0.0.0")));
        assertFalse(lbp.greater(new DataManager.VERSION_INFO("1.3.9.0")));
        // greater is strict, so an equal version gives false.
        assertFalse(lbp.greater(new DataManager.VERSION_INFO("1.4.0.0")));
    }
}
