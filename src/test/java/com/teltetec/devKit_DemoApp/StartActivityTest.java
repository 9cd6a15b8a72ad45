/*
 * Covers the start screen: which buttons are enabled, reconnecting, disconnecting, and the pen
 * actions that read or write the pen's name, calibration and control parameters. It also checks
 * that kit log events reach the app's log.
 */
package com.teltetec.devKit_DemoApp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.teltetec.digipenkit.ConnectionHolder;
import com.teltetec.digipenkit.DigipenKit;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.Date;

public class StartActivityTest extends PhoneTest {
    /**
     * These seven buttons need a connected pen, so they stay disabled until the set-up is complete
     * and are disabled again after a disconnect.
     */
    private static final int[] PEN_ACTIONS = {R.id.calibrateButton, R.id.getCalibrationButton, R.id.resetCalibrationButton,
            R.id.graphButton, R.id.recordingButton, R.id.changeNameButton, R.id.updateFirmwareButton};

    @Test
    public void opensWithConnectEnabledAndPenActionsDisabled() {
        StartActivity start = android.launch(StartActivity.class);

        assertTrue(start.findViewById(R.id.connectButton).isEnabled());
        for (int id : PEN_ACTIONS) {
            assertFalse(start.findViewById(id).isEnabled());
        }
        assertEquals("", android.text(R.id.penName));
        // The two strings come from the kit library's resources, which the app reads through its
        // own context.
        assertEquals("Error while disconnecting", start.getString(com.teltetec.digipenkit.R.string.error_disconnect));
        assertEquals("Settings answer with a wrong CRC", start.getString(com.teltetec.digipenkit.R.string.error_settings_crc));
    }

    @Test
    public void resumeReconnectsTheLastChosenPenWhenPaired() {
        connected();
        android.click(R.id.connectButton);
        android.waitFor("the disconnect", () -> !android.top().findViewById(R.id.graphButton).isEnabled());
        // The pen is paired only after the disconnect, so the reconnect when the user returns
        // relies on the app's record of the last chosen pen.
        android.paired(pen);

        android.userLeavesAndReturns();

        waitConnected();
        assertEquals(PEN, android.text(R.id.penName));
    }

    @Test
    public void connectWhileConnectedDisconnects() {
        connected();

        android.click(R.id.connectButton);

        android.waitFor("the disconnect", () -> !android.top().findViewById(R.id.graphButton).isEnabled());
        for (int id : PEN_ACTIONS) {
            assertFalse(android.top().findViewById(id).isEnabled());
        }
        // The disconnect clears every pen property field, including the calibration state and the
        // firmware text.
        for (int id : new int[]{R.id.penName, R.id.serialNumber, R.id.firmwareVersion, R.id.hardwareVersion, R.id.mask,
                R.id.calibrationState, R.id.firmwareInfoTV}) {
            assertEquals("", android.text(id));
        }
        // The app disables its buttons before the pen sees the link close, so this check also
        // waits.
        android.waitFor("the pen to see the link go", () -> !pen.isLinked());
    }

    @Test
    public void controlParametersEditedAfterAReconnectReachThePen() throws IOException {
        // Firmware 2.7.0 makes the pen use the 20-value calibration layout, and the control
        // parameters travel separately from that calibration.
        pen.firmwareRevision = "2.7.0";
        connected();
        android.click(R.id.connectButton);
        android.waitFor("the disconnect", () -> !android.top().findViewById(R.id.graphButton).isEnabled());
        connected();

        // The file is edited only after a disconnect and a second connect, so the watch on the
        // control file must still be active in the new session.
        android.editInPlace("Digipen/Control/controlParameter.csv", "gf;q_a;q_v;q_p;r_a;r_v;r_p;beta\n9.7;2.5;1.5;1.25;0.25;0.5;0.75;0.02\n");

        // Polling on the first value, gf, avoids comparing the full array before the write
        // arrives.
        android.waitFor("the new values on the pen", () -> pen.controlParameters()[0] == 9.7f);
        assertArrayEquals(new float[]{9.7f, 2.5f, 1.5f, 1.25f, 0.25f, 0.5f, 0.75f, 0.02f}, pen.controlParameters(), 0f);
        // Each control-parameter write is expected to leave exactly one file in the log directory.
        assertEquals(1, android.storage("Digipen/Control/log").listFiles().length);
    }

    @Test
    public void getCalibrationShowsEveryValueAndTheDate() {
        connected();

        android.click(R.id.getCalibrationButton);

        String toast = latestToast();
        // The pen's calibration values are shown one per line as 'name: value', in the pen's
        // order.
        assertTrue(toast, toast.startsWith("smx: 1.02\nsmy: 0.98\nsmz: 1.01\nsax: 1.0\n"));
        assertTrue(toast, toast.contains("\nbmx: 12.0\nbmy: -7.0\nbmz: 3.0\n"));
        // The pen stores 1700000000 seconds, and CalibrationData multiplies that by 1000 to get
        // the milliseconds for the Date.
        assertTrue(toast, toast.endsWith("\nbgz: 2.0\ndate: " + new Date(1700000000000L) + "\n"));
    }

    @Test
    public void resetCalibrationSendsTheDefaultsToThePen() {
        connected();

        android.click(R.id.resetCalibrationButton);

        assertEquals("OK", latestToast());
        // Index 0 is smx, which was 1.02 before the reset, so reaching 1 shows the defaults have
        // arrived.
        android.waitFor("the defaults on the pen", () -> pen.calibration()[0] == 1f);
        float[] calibration = pen.calibration();
        // In the 33-value layout, index 10 is bmx, index 19 is gf and index 32 is the calibration
        // date, which the reset sets to 0.
        assertEquals(33, calibration.length);
        assertEquals(0f, calibration[10], 0f);
        assertEquals(9.813f, calibration[19], 0f);
        assertEquals(0f, calibration[32], 0f);
    }

    @Test
    public void changedNameGoesToThePenAndIsReadBack() {
        connected();

        android.click(R.id.changeNameButton);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        findEditText(dialog.getWindow().getDecorView()).setText("Pen-0100");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        android.pump();

        // The name field updates at once, before the pen answers.
        assertEquals("Pen-0100", android.text(R.id.penName));
        // The kit is held in a private field of the holder, so reflection is used to read the name
        // the kit decoded from the pen.
        DigipenKit kit = ReflectionHelpers.getField(ConnectionHolder.getInstance(android.app), "digipenKit");
        android.waitFor("the name read back from the pen", () -> "Pen-0100".equals(kit.digipenData.deviceInformation.bleName));
        assertEquals("Pen-0100", pen.name);
    }

    /**
     * Searches the view tree depth-first and returns the first EditText it finds, or null if there
     * is none.
     */
    private static EditText findEditText(android.view.View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void kitLogEventsReachTheStartActivity() {
        connected();

        // The message matches Connected's onEntry log: Class.toString() gives the 'class ' prefix
        // followed by the full name inside the ## marks.
        assertTrue(ShadowLog.getLogsForTag("DIGIPENLOGGER").stream()
                .anyMatch(log -> log.msg.equals("[INFO] ##class com.teltetec.digipenkit.Connected## onEntry")));
    }
}
