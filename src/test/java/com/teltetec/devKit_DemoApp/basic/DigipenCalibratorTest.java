/*
 * Runs a full calibration from the start screen with the pen lying still and then turning. It
 * checks that the kit pauses the stream halfway, that the new values and date are written to the
 * pen, and that the mask from before calibration is restored.
 */
package com.teltetec.devKit_DemoApp.basic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ProgressBar;

import com.teltetec.devKit_DemoApp.PhoneTest;
import com.teltetec.devKit_DemoApp.R;
import com.teltetec.devKit_DemoApp.StartActivity;

import org.junit.Test;

import java.util.Date;

public class DigipenCalibratorTest extends PhoneTest {

    @Test
    public void calibrationRunsItsStepsAndWritesTheNewValuesToThePen() {
        connected();
        String maskBefore = pen.mask();

        android.click(R.id.calibrateButton);
        DigipenCalibrator calibrator = (DigipenCalibrator) android.top();
        // Step 1 ends with the bar at 100 and with the instruction to rotate the pen.
        android.waitFor("step 1 done with the pen lying still", () -> progress(calibrator, R.id.pb_calib1) == 100
                && android.text(R.id.calibDescription).startsWith("Grab the pen and rotate it"));
        // From here the pen's sensor readings rotate, which the later calibration steps need.
        pen.turning = true;
        android.waitFor("the start screen again with the new date", () -> android.top() instanceof StartActivity
                && !android.text(R.id.calibrationState).isEmpty());

        assertEquals(100, progress(calibrator, R.id.pb_calib3));
        // halfway the kit stopped the stream, and the app started it again for the user
        String commands = "";
        // The third byte of each settings frame is collected into a comma-separated string. The
        // commas on both sides of the match make it hit only a run of three whole frames in a row.
        for (byte[] frame : pen.settingsFramesReceived) {
            commands += frame[2] + ",";
        }
        assertTrue(commands, commands.contains(",11,12,11,"));

        float[] calibration = pen.calibration();
        // The new date must be later than the 1700000000 the pen held at connect.
        assertTrue(calibration[32] > 1700000000f);
        assertEquals(new Date((long) calibration[32] * 1000).toString(), android.text(R.id.calibrationState));
        // magnetometer offsets and scales, gyro biases: what the pen's sensors show
        assertEquals(40, calibration[10], 8);
        assertEquals(-25, calibration[11], 8);
        assertEquals(15, calibration[12], 8);
        for (int i = 0; i < 3; i++) {
            assertEquals(1, calibration[i], 0.2);
        }
        // Indexes 16 to 18 are bgx, bgy and bgz, which are checked against a tighter tolerance of
        // 1.
        assertEquals(12, calibration[16], 1);
        assertEquals(-8, calibration[17], 1);
        assertEquals(5, calibration[18], 1);
        // Leaving calibration restores the mask that was set before, so the pen's mask is
        // unchanged.
        assertEquals(maskBefore, pen.mask());
        assertNotEquals(1.02f, calibration[0], 0f);
    }

    private static int progress(DigipenCalibrator calibrator, int bar) {
        return ((ProgressBar) calibrator.findViewById(bar)).getProgress();
    }
}
