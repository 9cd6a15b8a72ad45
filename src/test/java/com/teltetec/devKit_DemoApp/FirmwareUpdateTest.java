/*
 * Runs the demo app's firmware update against the pen and checks what the pen receives and what
 * the user sees. The pen's revision set before connecting decides which text and button state the
 * app shows. The battery level set before connecting decides whether the update starts.
 */
package com.teltetec.devKit_DemoApp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class FirmwareUpdateTest extends PhoneTest {

    @Test
    public void olderFirmwareIsUpdatedPackageByPackage() {
        // This revision is below the 2.6.2 that the app offers, so the update is enabled.
        pen.firmwareRevision = "2.5.1";
        connected();
        assertEquals("FW Update possible (2.6.2)", android.text(R.id.firmwareInfoTV));

        android.click(R.id.updateFirmwareButton);

        assertTrue(ShadowToast.showedToast("Firmware-update starting..."));
        // The success toast appears only after the pen has taken the image and restarted.
        android.waitFor("the pen's restart", () -> "Firmware status: Success".equals(latestToast()));
        assertEquals(3, pen.firmwarePackagesReceived.size());
        // The image reaches the pen in three packages of 240, 240 and 20 bytes, 500 bytes in all.
        assertArrayEquals(new int[]{240, 240, 20}, pen.firmwarePackagesReceived.stream().mapToInt(p -> p.length).toArray());
        assertEquals(1, pen.firmwaresInstalled.size());
        assertTrue(ShadowToast.showedToast("Firmware status: Initializing..."));
        assertEquals(View.INVISIBLE, android.top().findViewById(R.id.pb_firmwareUpdate).getVisibility());
        // The restart drops the link, and the app disables its pen actions as it does after any
        // disconnect.
        android.waitFor("the app to see the pen gone", () -> !android.top().findViewById(R.id.graphButton).isEnabled());
    }

    @Test
    public void theDemoAppFlashesAnUpToDatePenAgain() {
        // The pen keeps its default revision 2.6.2, the same one the app offers, and the update is
        // still allowed.
        connected();
        assertEquals("FW up-to-date", android.text(R.id.firmwareInfoTV));

        android.click(R.id.updateFirmwareButton);

        assertTrue(ShadowToast.showedToast("Firmware-update starting..."));
        android.waitFor("the pen's restart", () -> "Firmware status: Success".equals(latestToast()));
        assertEquals(1, pen.firmwaresInstalled.size());
    }

    @Test
    public void firmwareUnknownToTheAppCannotBeUpdated() {
        // This revision is newer than the 2.6.2 the app offers, so the app reports it as unknown
        // and blocks the update.
        pen.firmwareRevision = "2.7.0";
        connected();

        assertEquals("FW unknown to app", android.text(R.id.firmwareInfoTV));
        assertFalse(android.top().findViewById(R.id.updateFirmwareButton).isEnabled());
    }

    @Test
    public void lowBatteryRefusesTheUpdate() {
        pen.firmwareRevision = "2.5.1";
        // The default battery level is 87, which allows the update, while 50 makes the app refuse
        // before any package is sent.
        pen.setBattery(50);
        connected();

        android.click(R.id.updateFirmwareButton);

        assertEquals("The battery is too low for Firmware-Upgrade", latestToast());
        assertTrue(pen.firmwarePackagesReceived.isEmpty());
    }
}
