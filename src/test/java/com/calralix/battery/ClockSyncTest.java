/*
 * Checks that a release build sends the battery a network date in frame "@2,226," and a network
 * time in frame "@2,227,", and that it does so only when the battery's production date is at least
 * a week old. Every test starts in a restarted app process with a default NTP server running. The
 * first test swaps that server for one whose clock runs an hour ahead, so the battery's values can
 * be told apart from the phone's own clock. The last test removes the server and expects the
 * request to report one IO_FAILED.
 */
package com.calralix.battery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.calralix.battery.Bluetooth.BatteryIO;

import org.apache.commons.net.examples.ntp.SimpleNTPServer;
import org.apache.commons.net.ntp.NtpV3Impl;
import org.apache.commons.net.ntp.NtpV3Packet;
import org.apache.commons.net.ntp.TimeStamp;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.Battery;
import standin.Servers;

/** A release build sets the battery's clock from NTP when its production date is a week old or more. */
@RunWith(RobolectricTestRunner.class)
public class ClockSyncTest {
    @Before
    public void newProcess() throws Exception {
        AppProcess.restart();
        Servers.startNtp();
    }

    @Test
    public void oldBatteryGetsTheNetworksDateAndTime() throws Exception {
        // The default server from newProcess is stopped first, so only the replacement answers on
        // port 123.
        Servers.stopNtp();
        Servers.startNtp(new SimpleNTPServer(123) { // its clock runs an hour ahead of the phone's
            @Override
            protected void handlePacket(DatagramPacket request, long rcvTime) throws IOException {
                NtpV3Packet asked = new NtpV3Impl(), reply = new NtpV3Impl();
                asked.setDatagramPacket(request);
                // The request's transmit timestamp is echoed as the originate timestamp, which the
                // client uses to match this reply to its request.
                reply.setOriginateTimeStamp(asked.getTransmitTimeStamp());
                reply.setMode(NtpV3Packet.MODE_SERVER);
                reply.setVersion(NtpV3Packet.VERSION_3);
                // 3600_000 ms is one hour, so the server's time is the phone's clock plus an hour.
                reply.setTransmitTime(TimeStamp.getNtpTime(System.currentTimeMillis() + 3600_000L));
                DatagramPacket packet = reply.getDatagramPacket();
                // The reply goes back to the socket address the request came from, sent from a
                // fresh socket that closes after the send.
                packet.setSocketAddress(request.getSocketAddress());
                try (DatagramSocket socket = new DatagramSocket()) {
                    socket.send(packet);
                }
            }
        });
        try {
            Battery battery = new Battery("GB2000-A1B2", MonitorTest.ADDRESS);
            MonitorTest.pick(battery);
            // Waits only for the time frame and then reads the date frame, so the test needs the
            // date to be sent no later than the time.
            assertTrue(FirmwareTest.await(() -> !battery.frames("@2,227,").isEmpty()));

            LocalDateTime network = LocalDateTime.now().plusHours(1);
            // The expected date is the shifted network time in yyyyMMdd form. Near midnight, the
            // added hour moves it to the next day.
            assertEquals("@2,226," + network.format(DateTimeFormatter.BASIC_ISO_DATE), battery.frames("@2,226,").get(0));
            // substring(7) drops the seven-character "@2,227," prefix and leaves HHmmss.
            LocalTime sent = LocalTime.parse(battery.frames("@2,227,").get(0).substring(7), DateTimeFormatter.ofPattern("HHmmss"));
            // The sent time must be within 60 seconds of the expected one, which covers the delay
            // between the server's reply and this check.
            assertTrue(Math.abs(sent.toSecondOfDay() - network.toLocalTime().toSecondOfDay()) < 60);
        } finally {
            // Runs even when an assertion fails, so the ahead-running server does not outlive the
            // test.
            Servers.stopNtp();
        }
    }

    @Test
    public void recentBatteryGetsNothing() throws Exception {
        Battery battery = new Battery("GB2000-A1B2", MonitorTest.ADDRESS);
        // A production date of today is less than a week old, so no clock frames should follow.
        battery.table.put(BatteryIO.BBP_PRODUCTION_DATE, LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE));
        MonitorTest.pick(battery);
        // "@2,22" matches both the date and the time frames. Because nothing is expected, await
        // runs all of its rounds before it returns false.
        assertFalse(FirmwareTest.await(() -> !battery.frames("@2,22").isEmpty()));
    }

    @Test
    public void silentNtpServerEndsInFailure() throws Exception {
        Servers.stopNtp();
        final List<Integer> answers = Collections.synchronizedList(new ArrayList<Integer>());
        BatteryIO.getDateTimeString(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Records msg.arg1, the result code, of each message the handler receives.
                answers.add(msg.arg1);
            }
        }, 217);
        // The second await runs only if the first one timed out, which doubles the wait allowed
        // for the failure to arrive.
        assertTrue(FirmwareTest.await(() -> !answers.isEmpty()) || FirmwareTest.await(() -> !answers.isEmpty()));
        // Exactly one answer must arrive, and it must be IO_FAILED; a second message would fail
        // this check.
        assertEquals(Collections.singletonList(BatteryIO.IO_FAILED), answers);
    }
}
