/*
 * Feeds hand-made samples straight into DigipenCalibration and reads the states it reports to App.
 * The calibration helper builds a fresh kit and cuts the gyro step to five samples. The sample
 * helper wraps gyro, magnetometer and motion values into the map that checkCalibrationMask must
 * accept before calibrateDigipen processes it. The tests cover a gyro bias out of range, a
 * magnetometer turned about one axis only, and a live check that rejects samples on every axis.
 */
package com.teltetec.digipenkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.teltetec.digipenkit.DigipenData.PenDataEnum;

import org.junit.Test;

import java.util.HashMap;

public class DigipenCalibrationTest extends KitTest {

    /**
     * Replaces the kit in KitTest's field with a new, unconnected one, so calibration starts from
     * its first step.
     */
    private DigipenCalibration calibration() {
        kit = new DigipenKit(app, android.app);
        DigipenCalibration calibration = kit.digipenData.digipenCalibration;
        calibration.setNumberOfGyroExamples(5);
        return calibration;
    }

    /** One sample of the calibration mask, as the stream delivers it. */
    private static void sample(DigipenCalibration calibration, double gyro, double[] magnetometer, double moving) {
        HashMap<PenDataEnum, DigipenDataElement> values = new HashMap<>();
        // All three gyro axes get the same value, so the bias is equal on each axis.
        for (PenDataEnum slot : new PenDataEnum[]{PenDataEnum.GYRO_X, PenDataEnum.GYRO_Y, PenDataEnum.GYRO_Z}) {
            values.put(slot, new DigipenDataElement(slot, "", "", null, true, gyro));
        }
        PenDataEnum[] magnetometerSlots = {PenDataEnum.MAGN_X, PenDataEnum.MAGN_Y, PenDataEnum.MAGN_Z};
        for (int i = 0; i < 3; i++) {
            values.put(magnetometerSlots[i], new DigipenDataElement(magnetometerSlots[i], "", "", null, true, magnetometer[i]));
        }
        // WX carries the motion value and is built with false, where the sensor slots use true.
        values.put(PenDataEnum.WX, new DigipenDataElement(PenDataEnum.WX, "", "", null, false, moving));
        // The assertion makes sure the map matches the calibration mask, so calibrateDigipen never
        // runs on a sample that would be rejected.
        assertTrue(calibration.checkCalibrationMask(values));
        calibration.calibrateDigipen();
    }

    @Test
    public void gyroBiasOutOfRangeIsAnErrorAndTheGyroStepStartsOver() {
        DigipenCalibration calibration = calibration();
        for (int i = 0; i < 5; i++) {
            sample(calibration, 1600, new double[3], 0);
        }
        // After five samples, the fifth reported state is step 1 with no action.
        assertEquals("STEP_1 NONE", app.calibration.get(4));

        // The sixth sample evaluates the collected bias of 1600, which the test expects to be out
        // of range.
        sample(calibration, 1600, new double[3], 0);

        assertEquals("ERROR NONE", app.calibration.get(5));
        // A fresh sample of 10 counts as the first of five again, so progress is 1/5 = 0.2.
        sample(calibration, 10, new double[3], 0);
        assertEquals(0.2, calibration.progress, 1e-9);
    }

    @Test
    public void magnetometerThatDoesNotTurnOnEveryAxisIsRejected() {
        DigipenCalibration calibration = calibration();
        // Six still samples with bias 10 complete the gyro step.
        for (int i = 0; i < 6; i++) {
            sample(calibration, 10, new double[3], 0);
        }
        // 3000 rotating samples keep the magnetometer step running long enough for its checks to
        // fail.
        for (int i = 0; i < 3000; i++) {
            // turned about one axis only: z never changes
            sample(calibration, 10, new double[]{500 * Math.cos(0.1 * i), 500 * Math.sin(0.1 * i), 30}, 1000);
        }

        assertTrue(app.calibration.contains("STEP_2 SHOW_LIVE_CHECK_FAILED_POPUP"));
        // A rejected magnetometer step must be followed by neither the finished state nor step 3.
        assertFalse(app.calibration.stream().anyMatch(state -> state.startsWith("FINISHED") || state.startsWith("STEP_3")));
    }

    @Test
    public void aLiveCheckFailingOnEveryAxisTakesBackEverySampleItRemoves() {
        DigipenCalibration calibration = calibration();
        for (int i = 0; i < 6; i++) {
            sample(calibration, 10, new double[3], 0);
        }
        // only z changes: at the first live check (the 401st sample) x and y fail high and z low,
        // and each failing axis removes 200 of the 401 samples
        for (int i = 0; i < 401; i++) {
            sample(calibration, 10, new double[]{30, 30, 500 * Math.cos(0.1 * i)}, 1000);
        }

        // Three failing axes remove 3 × 200 = 600 samples, more than the 401 collected, yet
        // progress must end at exactly 0.
        assertEquals(0.0, calibration.progress, 1e-9);
    }
}
