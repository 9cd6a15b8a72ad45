package com.teltetec.devKit_DemoApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @Before
    public void phoneStorage() {
        // the kit keeps its files in the Digipen folder, which exists on a phone where it ran
        assertTrue(new java.io.File(Environment.getExternalStorageDirectory(), "Digipen").mkdirs());
    }

    @Test
    public void opensWithConnectEnabledAndPenActionsDisabled() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();

        assertTrue(start.findViewById(R.id.connectButton).isEnabled());
        for (int id : new int[]{R.id.calibrateButton, R.id.getCalibrationButton, R.id.resetCalibrationButton,
                R.id.graphButton, R.id.recordingButton, R.id.changeNameButton, R.id.updateFirmwareButton}) {
            assertFalse(start.findViewById(id).isEnabled());
        }
        assertEquals("", ((TextView) start.findViewById(R.id.penName)).getText().toString());
        assertEquals("Error while disconnecting", start.getString(com.teltetec.digipenkit.R.string.error_disconnect));
        assertEquals("Settings answer with a wrong CRC", start.getString(com.teltetec.digipenkit.R.string.error_settings_crc));
    }
}
