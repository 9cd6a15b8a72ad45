/*
 * Checks how DigipenFirmware rates a pen's firmware against the app's release and bootloader, and
 * what happens when an upgrade starts. The state helper sets the bootloader, release and firmware,
 * then reads the firmware state and latest firmware that DeviceInformation holds afterwards. The
 * remaining tests start upgrades on a connected kit and watch the states reported to App and the
 * packages the pen receives.
 */
package com.teltetec.digipenkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DigipenFirmwareTest extends KitTest {

    /**
     * Sets the bootloader and release before the firmware, then reads back the state and the
     * latest version the kit derived, joined by a space.
     */
    private String state(String release, String bootloader, String firmware) {
        DigipenFirmware digipenFirmware = kit.digipenData.digipenFirmware;
        kit.digipenData.deviceInformation.bootLoaderRevision = bootloader;
        digipenFirmware.setActualSoftware(release);
        digipenFirmware.setActualFirmware(firmware);
        return kit.digipenData.deviceInformation.firmwareState + " " + kit.digipenData.deviceInformation.latestFirmware;
    }

    @Test
    public void versionTableGivesTheLatestFirmwareOfTheSameMajorVersion() {
        kit = new DigipenKit(app, android.app);

        // For release 0.3.0, firmware 0.x maps to 0.10.2, so 0.9.15 needs an update while 0.10.2
        // is current.
        assertEquals("UPDATE_FIRMWARE 0.10.2", state("0.3.0", "1.0.0", "0.9.15"));
        assertEquals("OK 0.10.2", state("0.3.0", "1.0.0", "0.10.2"));
        assertEquals("UPDATE_FIRMWARE 1.6.2", state("0.3.0", "1.0.0", "1.3.2"));
        // A firmware newer than the table's entry for its major version asks for a newer app
        // instead: 2.7.0 is past 2.6.2.
        assertEquals("UPDATE_SOFTWARE 2.6.2", state("0.3.0", "1.0.0", "2.7.0"));
        // Major version 3 has no entry and is reported as -1.-1.-1.
        assertEquals("UPDATE_SOFTWARE -1.-1.-1", state("0.3.0", "1.0.0", "3.0.0"));
        // without a bootloader the firmware is always flashed
        assertEquals("UPDATE_FIRMWARE 2.6.2", state("0.3.0", "", "2.6.2"));
        // a release the table does not know
        assertEquals("UPDATE_SOFTWARE 2.6.2", state("0.4.0", "1.0.0", "2.6.2"));
    }

    @Test
    public void anotherAppIsToldThePensFirmwareIsUpToDate() {
        // An Application class name other than the demo's, and then no name at all, must both give
        // FIRMWARE_IS_LATEST with no package sent.
        android.app.getApplicationInfo().className = "com.example.OtherApp";
        // REFERENCE_DATA_VERSION is static and shared by all kits, so each test sets the release
        // whose table it relies on.
        DigipenKit.REFERENCE_DATA_VERSION = "0.3.0";
        connectedKit();

        assertEquals(Settings.SettingsReturn.FIRMWARE_IS_LATEST, kit.digipenData.digipenFirmware.startFirmwareUpgrade());
        // an app without an Application class of its own
        android.app.getApplicationInfo().className = null;
        assertEquals(Settings.SettingsReturn.FIRMWARE_IS_LATEST, kit.digipenData.digipenFirmware.startFirmwareUpgrade());
        assertTrue(pen.firmwarePackagesReceived.isEmpty());
    }

    @Test
    public void setWithAWrongChecksumSendsNoFirmware() {
        pen.firmwareRevision = "2.5.1";
        DigipenKit.REFERENCE_DATA_VERSION = "0.3.0";
        connectedKit();
        DigipenFirmware digipenFirmware = kit.digipenData.digipenFirmware;
        // The set is cloned so that changing a byte does not touch the array the kit holds.
        byte[] set = digipenFirmware.getFirmware().clone();
        // Changing byte 20 makes the set's checksum stop matching.
        set[20] = 1;
        digipenFirmware.setFirmware(set);

        // The upgrade still starts with OK; the checksum fails only later, ending at packet 0 with
        // no packages sent.
        assertEquals(Settings.SettingsReturn.OK, digipenFirmware.startFirmwareUpgrade());

        android.waitFor("the pen's restart", () -> app.firmware.contains("FIRMWARE_ENDED 0"));
        assertEquals("[FIRMWARE_INIT 0, FIRMWARE_WAITING 0, FIRMWARE_ENDED 0]", app.firmware.toString());
        assertTrue(pen.firmwarePackagesReceived.isEmpty());
    }

    @Test
    public void setTooShortForItsHeaderIsAnInitError() {
        pen.firmwareRevision = "2.5.1";
        DigipenKit.REFERENCE_DATA_VERSION = "0.3.0";
        connectedKit();
        // Four bytes cannot hold the set's header, so initialisation fails before any package is
        // sent.
        kit.digipenData.digipenFirmware.setFirmware(new byte[]{(byte) 0xFF, 0x42, 0x42, 0x42});

        kit.digipenData.digipenFirmware.startFirmwareUpgrade();

        android.waitFor("the error", () -> app.firmware.contains("INIT_ERROR 0"));
        assertTrue(pen.firmwarePackagesReceived.isEmpty());
    }
}
