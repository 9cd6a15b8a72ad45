package com.teltetec.devKit_DemoApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.teltetec.digipenkit.DigipenData;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Date;

public class StartActivityTest extends PhoneTest {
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
        assertEquals("Error while disconnecting", start.getString(com.teltetec.digipenkit.R.string.error_disconnect));
        assertEquals("Settings answer with a wrong CRC", start.getString(com.teltetec.digipenkit.R.string.error_settings_crc));
    }

    @Test
    public void resumeReconnectsTheLastChosenPenWhenPaired() {
        connected();
        android.click(R.id.connectButton);
        android.waitFor("the disconnect", () -> !android.top().findViewById(R.id.graphButton).isEnabled());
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
        for (int id : new int[]{R.id.penName, R.id.serialNumber, R.id.firmwareVersion, R.id.hardwareVersion, R.id.mask,
                R.id.calibrationState, R.id.firmwareInfoTV}) {
            assertEquals("", android.text(id));
        }
        android.waitFor("the pen to see the link go", () -> !pen.isLinked());
    }

    @Test
    public void getCalibrationShowsEveryValueAndTheDate() {
        connected();

        android.click(R.id.getCalibrationButton);

        String toast = latestToast();
        assertTrue(toast, toast.startsWith("smx: 1.02\nsmy: 0.98\nsmz: 1.01\nsax: 1.0\n"));
        assertTrue(toast, toast.contains("\nbmx: 12.0\nbmy: -7.0\nbmz: 3.0\n"));
        assertTrue(toast, toast.endsWith("\nbgz: 2.0\ndate: " + new Date(1700000000000L) + "\n"));
    }

    @Test
    public void resetCalibrationSendsTheDefaultsToThePen() {
        connected();

        android.click(R.id.resetCalibrationButton);

        assertEquals("OK", latestToast());
        android.waitFor("the defaults on the pen", () -> pen.calibration()[0] == 1f);
        float[] calibration = pen.calibration();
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

        assertEquals("Pen-0100", android.text(R.id.penName));
        android.waitFor("the name read back from the pen", () -> "Pen-0100".equals(DigipenData.deviceInformation.bleName));
        assertEquals("Pen-0100", pen.name);
    }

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

        assertTrue(ShadowLog.getLogsForTag("DIGIPENLOGGER").stream()
                .anyMatch(log -> log.msg.equals("[INFO] ##class com.teltetec.digipenkit.Connected## onEntry")));
    }
}
