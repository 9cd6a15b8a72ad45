/*
 * Shared JUnit base for the kit tests, run under Robolectric. Before each test it starts an
 * AndroidHost with a pen in range, and after each test it shuts the host down. connectedKit builds
 * a kit with the one-bit pressure mask, connects it, waits for Connected, and then clears the
 * settings answers so each test sees only its own. App records each kit callback as a string in
 * thread-safe lists.
 */
package com.teltetec.digipenkit;

import com.teltetec.standin.AndroidHost;
import com.teltetec.standin.StandInPen;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** An app that uses the kit directly, and the stand-in pen switched on nearby. */
@RunWith(RobolectricTestRunner.class)
public abstract class KitTest {
    /**
     * 64 characters, one per mask slot; only slot 26 is set.
     */
    static final String PRESSURE_MASK = "0000000000000000000000000010000000000000000000000000000000000000";

    AndroidHost android;
    StandInPen pen;
    final App app = new App();
    DigipenKit kit;

    @Before
    public void phone() {
        android = AndroidHost.start();
        // The pen is registered under a Bluetooth address and a name, and the returned handle is
        // kept so tests can drive it.
        pen = android.penInRange(new StandInPen("C4:64:E3:00:00:2A", "Pen-0042"));
    }

    @After
    public void putAway() {
        android.shutDown();
    }

    DigipenKit connectedKit() {
        kit = new DigipenKit(app, android.app, PRESSURE_MASK);
        kit.connect(pen.device());
        android.waitFor("the kit's set-up", () -> kit.digipenKitFSM.actualState instanceof Connected);
        // Cleared after set-up, so answers from the connection itself are not counted.
        app.settings.clear();
        return kit;
    }

    /** What the calling app is told by the kit. */
    static class App implements DigipenKit.DigipenDataTransfer {
        /**
         * Callbacks arrive on kit threads while tests poll these lists, hence the synchronized
         * lists and the volatile counter.
         */
        final List<String> settings = Collections.synchronizedList(new ArrayList<>());
        final List<String> errors = Collections.synchronizedList(new ArrayList<>());
        final List<String> calibration = Collections.synchronizedList(new ArrayList<>());
        final List<String> firmware = Collections.synchronizedList(new ArrayList<>());
        volatile int samples;

        @Override
        public void onDigipenDataTransfer(StreamData streamData, Error error) {
            // A callback with an error is recorded as an error and never counted as a sample.
            if (error != null) {
                errors.add(error.getMessage());
            } else {
                samples++;
            }
        }

        @Override
        public void onDigipenInformationChange(DeviceInformation deviceInformation) {
        }

        @Override
        public void onDigipenSettingsChange(int dataMode, boolean ok, String value) {
            settings.add(dataMode + " " + ok + " " + value);
        }

        @Override
        public void onDigipenCalibration(DigipenCalibration.CalibrationState state, Double progress, DigipenCalibration.CalibrationAction action) {
            calibration.add(state + " " + action);
        }

        @Override
        public void onDigipenFirmwareUpdate(Settings.SettingsReturn state, int lastPacket) {
            firmware.add(state + " " + lastPacket);
        }
    }
}
