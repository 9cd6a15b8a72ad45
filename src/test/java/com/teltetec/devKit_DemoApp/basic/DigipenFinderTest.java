/*
 * Covers finding and connecting a pen, the properties shown after set-up, how refused location and
 * Bluetooth requests are handled, and how long a BLE scan runs.
 */
package com.teltetec.devKit_DemoApp.basic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.teltetec.devKit_DemoApp.PhoneTest;
import com.teltetec.devKit_DemoApp.R;
import com.teltetec.devKit_DemoApp.StartActivity;

import org.junit.Test;

import java.time.Duration;
import java.util.Date;

public class DigipenFinderTest extends PhoneTest {

    @Test
    public void chosenPenIsConnectedAndItsPropertiesShown() {
        connected();

        assertEquals("Pen-0042", android.text(R.id.penName));
        // The serial number is shown in hex with a 0x prefix, and 87 is the pen's default battery
        // level.
        assertEquals("0x1A025C33", android.text(R.id.serialNumber));
        assertEquals("2.6.2", android.text(R.id.firmwareVersion));
        assertEquals("1.2", android.text(R.id.hardwareVersion));
        assertEquals(87, ((ProgressBar) android.top().findViewById(R.id.pb_battery)).getProgress());
        // the kit's mask was synced to the pen during the set-up
        assertEquals(pen.mask(), android.text(R.id.mask));
        // The synced mask has '1' only at index 26.
        assertEquals("0000000000000000000000000010000000000000000000000000000000000000", pen.mask());
        assertEquals(new Date(1700000000000L).toString(), android.text(R.id.calibrationState));
        assertEquals("FW up-to-date", android.text(R.id.firmwareInfoTV));
    }

    @Test
    public void refusedLocationPermissionShowsAToastAndNoPen() {
        // With location refused, connecting shows a toast and adds no device entries to the main
        // layout.
        android.userGrantsLocation = false;
        android.launch(StartActivity.class);

        android.click(R.id.connectButton);

        assertEquals("Permission to be granted", latestToast());
        assertEquals(0, ((LinearLayout) android.top().findViewById(R.id.mainLayout)).getChildCount());
    }

    @Test
    public void bluetoothOffIsRequestedOnThenThePenIsFound() {
        android.bluetooth.disable();
        android.launch(StartActivity.class);

        android.click(R.id.connectButton);

        // The app asks the user to turn Bluetooth on, and the phone grants this by default, so the
        // scan can go on.
        assertTrue(android.bluetooth.isEnabled());
        android.tap("Pen-0042 (C4:64:E3:00:00:2A)");
        android.waitFor("the pen's set-up", () -> android.top().findViewById(R.id.graphButton).isEnabled());
    }

    @Test
    public void bluetoothLeftOffShowsAToast() {
        android.bluetooth.disable();
        // If the user keeps Bluetooth off, the app shows the same toast as for a refused
        // permission.
        android.userEnablesBluetooth = false;
        android.launch(StartActivity.class);

        android.click(R.id.connectButton);

        assertEquals("Permission to be granted", latestToast());
    }

    @Test
    public void aScanStartedAgainRunsForItsWholePeriod() {
        // The device listener does nothing, because only the scanner's registered callbacks are
        // checked.
        BLEConnector connector = new BLEConnector(devices -> { }, android.bluetooth);
        connector.scanForDevices(true);
        connector.scanForDevices(false);
        shadowMainLooper().idleFor(Duration.ofMinutes(5));

        // The restart comes 5 minutes after the first start. At minute 11 the first start's
        // timeout has still not ended the new scan.
        connector.scanForDevices(true);
        shadowMainLooper().idleFor(Duration.ofMinutes(6));

        // The scan is still running 6 minutes after the restart but has ended by 10 minutes, which
        // bounds its period.
        assertEquals(1, shadowOf(android.bluetooth.getBluetoothLeScanner()).getScanCallbacks().size());
        shadowMainLooper().idleFor(Duration.ofMinutes(4));
        assertEquals(0, shadowOf(android.bluetooth.getBluetoothLeScanner()).getScanCallbacks().size());
    }
}
