/*
 * Calibrates the pen's gyroscope and magnetometer from streamed packets, and sends calibration
 * values to the pen through setCalibrationData or resetCalibrationData as a SET_CALIB settings
 * transaction. calibrateDigipen reads each packet from the map stored by checkCalibrationMask or
 * checkCalibrationMask_SF20, so one of those must run first. It feeds setGyroCalibration with
 * still-pen readings until the biases are complete, then setMagnetometerCalibration with
 * moving-pen readings, which varianceIsBigEnough prunes of outliers. Counters, raw sample arrays,
 * calibrationState and progress are instance state shared by these steps and cleared by the reset
 * methods on failure. Results are packed with static defaults into a 20- or 33-float layout chosen
 * by firmware version.
 */
package com.teltetec.digipenkit;

import com.teltetec.digipenkit.Settings.SettingsReturn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Objects;

/**
 * Implements the timeout callback so that the timeOutChecker created below reports a stalled
 * calibration through onTimeOut.
 */
public class DigipenCalibration implements Logger.TimeOutChecker.LoggerCallback {

    /**
     * STEP_1 is set while gyro samples are taken, STEP_2 while the first half of the magnetometer
     * samples is collected and STEP_3 for the second half. FINISHED is set only after the final
     * magnetometer scale check passes, and ERROR when a gyro bias or magnetometer scale check
     * fails.
     */
    public enum CalibrationState {
        FINISHED, ERROR, STEP_1, STEP_2, STEP_3
    }

    public enum CalibrationDateState {
        CALIBRATED, REQUEST, WARN, REQUIRE
    }

    /**
     * Sent with each progress report to onDigipenCalibration. varianceIsBigEnough passes
     * SHOW_LIVE_CHECK_FAILED_POPUP directly on every fourth failed live check, while the
     * calibrationAction field itself keeps NONE in this class.
     */
    public enum CalibrationAction {
        NONE, WAIT_FOR_USER_ACKNOWLEDGE, SHOW_LIVE_CHECK_FAILED_POPUP
    }

    //Calibration-vars:
    private int NUMBER_OF_GYRO_EXAMPLES = 1000;
    /**
     * Target count of moving-pen samples and the length of the raw magnetometer arrays; the first
     * half, 1000 of 2000, is reported as STEP_2 and the second as STEP_3.
     */
    private int NUMBER_OF_MAGN_EXAMPLES = 2000;
    /**
     * Evaluated once during field initialisation from the starting sample count, giving 200 for
     * 2000. It is the number of samples removed per failing axis in adaptMagnArray and subtracted
     * from the count in varianceIsBigEnough.
     */
    private int NUMBER_TO_RESET = (int)(NUMBER_OF_MAGN_EXAMPLES*0.1);

    /**
     * Accepted range for each averaged gyro axis bias. setGyroCalibration checks all three axes
     * once the still samples are complete, and any axis outside the range ends the gyro phase with
     * ERROR.
     */
    private double GYRO_MIN_BIAS = -1500;
    private double GYRO_MAX_BIAS = 1500;

    /**
     * Accepted range for each magnetometer scale factor. A factor is the average half-range
     * divided by that axis half-range, so 1.0 means the axis matches the average.
     * varianceIsBigEnough widens this range for early checks through calculateBias.
     */
    private double MAGNETOMETER_MIN_BIAS = 0.80;
    private double MAGNETOMETER_MAX_BIAS = 1.20;


    /**
     * Fraction of the current phase, from 0.0 to 1.0, sent with every report. Once the gyro phase
     * is complete, the magnetometer value replaces the gyro value on the same packet.
     */
    public Double progress = 0.0;
    public CalibrationState calibrationState = CalibrationState.STEP_1;
    public CalibrationAction calibrationAction = CalibrationAction.NONE;
    /**
     * Set at completion to the magnetometer result array: offsets at 0 to 2 and scale factors at 3
     * to 5.
     */
    public double[] magnetoValue = new double[6];
    /**
     * Set at completion to the gyro bias array, holding one averaged value per axis.
     */
    public double[] gyroValue = new double[3];
    /**
     * The sent layout with a pen number, parsed from the Bluetooth name, inserted at index 0, so
     * every other value sits one index later. It is built but not itself sent.
     */
    public float[] calibrationValuesWithPenNr;
    /**
     * Payload for the SET_CALIB transaction: 20 floats for firmware 2.7.0 and above and 33 below,
     * always ending with the calibration date.
     */
    private float[] calibrationValues;
    /**
     * Raw map type, because it holds either PenDataEnum or PenDataEnum_SF20 keys depending on
     * which mask check stored it; calibrateDigipen casts each value it reads.
     */
    private HashMap outputList;

    //var to control the calibration behavior
    boolean streamData = true;
    /**
     * Together with streamData above, cleared when calibration finishes, so later calibrateDigipen
     * calls neither compute nor report anything for this instance.
     */
    boolean sendData = true;

    /**
     * Stream mask requested from the pen when the current mask differs and a channel needed for
     * calibration is missing from the packet map.
     */
    public static final String CALIBRATION_MASK = "1110000000000000000000000000000000011000000000000000011111100000";

    public CalibrationData calibrationData;

    /**
     * Name passed to timeOutChecker.itIsDone each time a still gyro sample is accepted.
     */
    String actualPackageName;

    /**
     * Built with this instance as its callback, so timeouts arrive at onTimeOut.
     */
    Logger.TimeOutChecker timeOutChecker = new Logger.TimeOutChecker(this);


    /**
     * Keeps the data hub used for settings, the firmware revision and the kit objects. Creates a
     * new CalibrationData, which calibrateDigipen fills and the no-argument setCalibrationData
     * sends.
     */
    public DigipenCalibration(DigipenData digipenData) {
        this.digipenData = digipenData;
        this.calibrationData = new CalibrationData();
    }

    /**
     * Hands the request to the kit's current state machine state: true enters calibration and
     * false leaves it. The return value is OK in both cases, whatever the state does.
     */
    public SettingsReturn doCalibrate(boolean startCalibration) {
        if (startCalibration) {
            digipenData.digipenKit.digipenKitFSM.actualState.on_enterCalibration();
        } else {
            digipenData.digipenKit.digipenKitFSM.actualState.on_leaveCalibration();
        }

        return SettingsReturn.OK;
    }

    /**
     * Stores the packet map for calibrateDigipen. Returns true when the pen already uses
     * CALIBRATION_MASK, or when every needed magnetometer, gyro and motion channel is present;
     * otherwise it requests the calibration mask and returns false. With the mask already set, the
     * channels are not checked at all.
     */
    boolean checkCalibrationMask(HashMap<DigipenData.PenDataEnum, DigipenDataElement> outputList) {
        this.outputList = outputList;

        boolean result = true;
        String mask = digipenData.settings.getMask();

        // Objects.equals compares without throwing on a null mask, and any mask other than
        // CALIBRATION_MASK leads to the channel check.
        if (!Objects.equals(CALIBRATION_MASK, mask)) {
            if (outputList.get(DigipenData.PenDataEnum.MAGN_X) == null
                    || outputList.get(DigipenData.PenDataEnum.MAGN_Y) == null
                    || outputList.get(DigipenData.PenDataEnum.MAGN_Z) == null
                    || outputList.get(DigipenData.PenDataEnum.GYRO_X) == null
                    || outputList.get(DigipenData.PenDataEnum.GYRO_Y) == null
                    || outputList.get(DigipenData.PenDataEnum.GYRO_Z) == null
                    || outputList.get(DigipenData.PenDataEnum.WX) == null) {
                // The packet that triggered the mask change still lacks a channel, hence the false
                // result.
                digipenData.settings.changeMask(CALIBRATION_MASK);
                result = false;
            }
        }

        return result;
    }

    /**
     * Same check for the newer key set, where MOTION takes the place of WX as the channel that
     * tells whether the pen is moving.
     */
    boolean checkCalibrationMask_SF20(HashMap<DigipenData.PenDataEnum_SF20, DigipenDataElement> outputList) {
        this.outputList = outputList;

        boolean result = true;
        String mask = digipenData.settings.getMask();

        if (!Objects.equals(CALIBRATION_MASK, mask)) {
            if (outputList.get(DigipenData.PenDataEnum_SF20.MAGN_X) == null
                    || outputList.get(DigipenData.PenDataEnum_SF20.MAGN_Y) == null
                    || outputList.get(DigipenData.PenDataEnum_SF20.MAGN_Z) == null
                    || outputList.get(DigipenData.PenDataEnum_SF20.GYRO_X) == null
                    || outputList.get(DigipenData.PenDataEnum_SF20.GYRO_Y) == null
                    || outputList.get(DigipenData.PenDataEnum_SF20.GYRO_Z) == null
                    || outputList.get(DigipenData.PenDataEnum_SF20.MOTION) == null) {
                digipenData.settings.changeMask(CALIBRATION_MASK);
                result = false;
            }
        }

        return result;
    }

    /**
     * Handles one packet: gyro samples first, magnetometer samples once the gyro phase succeeds,
     * and on completion the results are packed into calibrationValues and calibrationData before
     * calibration is left. Nothing is sent to the pen here; the no-argument setCalibrationData
     * transmits what was stored.
     */
    void calibrateDigipen() {

        // streamData is cleared on completion, so calls after that return at once.
        if (streamData) {

            double magnX;
            double magnY;
            double magnZ;

            double gyrox;
            double gyroy;
            double gyroz;

            double penMoving;

            // Firmware 2.7.0 and above delivers the SF20 key set with a MOTION channel, while
            // older firmware uses WX as the movement value.
            if (Version.compare(digipenData.deviceInformation.firmwareRevision, "2.7.0") >= 0) {
                magnX = ((DigipenDataElement) outputList.get(DigipenData.PenDataEnum_SF20.MAGN_X)).getValue();
                magnY = ((DigipenDataElement) outputList.get(DigipenData.PenDataEnum_SF20.MAGN_Y)).getValue();
                magnZ = ((DigipenDataElement) outputList.get(DigipenData.PenDataEnum_SF20.MAGN_Z)).getValue();

                gyrox = ((DigipenDataElement) outputList.get(DigipenData.PenDataEnum_SF20.GYRO_X)).getValue();
                gyroy = ((DigipenDataElement) outputList.get(DigipenData.PenDataEnum_SF20.GYRO_Y)).getValue();
                gyroz = ((DigipenDataElement) outputList.get(DigipenData.PenDataEnum_SF20.GYRO_Z)).getValue();

                penMoving = ((DigipenDataElement) outputList.get(DigipenData.PenDataEnum_SF20.MOTION)).getValue();
            } else {
                magnX = ((DigipenDataElement) outputList.get(DigipenData.PenDataEnum.MAGN_X)).getValue();
                magnY = ((DigipenDataElement) outputList.get(DigipenData.PenDataEnum.MAGN_Y)).getValue();
                magnZ = ((DigipenDataElement) outputList.get(DigipenData.PenDataEnum.MAGN_Z)).getValue();

                gyrox = ((DigipenDataElement) outputList.get(DigipenData.PenDataEnum.GYRO_X)).getValue();
                gyroy = ((DigipenDataElement) outputList.get(DigipenData.PenDataEnum.GYRO_Y)).getValue();
                gyroz = ((DigipenDataElement) outputList.get(DigipenData.PenDataEnum.GYRO_Z)).getValue();

                penMoving = ((DigipenDataElement) outputList.get(DigipenData.PenDataEnum.WX)).getValue();
            }

            // Gyro progress below 1.0 means still samples are still being gathered, so the
            // magnetometer step is skipped for this packet.
            progress = setGyroCalibration(gyrox, gyroy, gyroz, penMoving);


            if (progress >= 1.0) {
                // Runs on the same packet that completed the gyro phase. The magnetometer fraction
                // replaces the gyro progress, and 1.0 comes back only on FINISHED or when the
                // state is neither STEP_2 nor STEP_3.
                progress = setMagnetometerCalibration(magnX, magnY, magnZ, penMoving);

                if (progress >= 1.0) {
                    // FINISHED is set only by a passing final scale check in
                    // setMagnetometerCalibration; any other path that returns 1.0 does not reach
                    // the packing code.
                    if (calibrationState == CalibrationState.FINISHED) {

                        //get averaged calibration values:
                        try {
                            // Both getters return the live field arrays, not copies, so
                            // magnetoValue and gyroValue point at the arrays the calibration steps
                            // write into.
                            magnetoValue = getMagnetometerCalibration();
                            gyroValue = getGyroCalibrationValue();

                            // The measured values are the magnetometer scale factors (indices 3 to
                            // 5), the magnetometer offsets (0 to 2) and the gyro biases. Every
                            // other value is copied from the static defaults at the bottom of the
                            // class.
                            float smx = (float) magnetoValue[3];
                            float smy = (float) magnetoValue[4];
                            float smz = (float) magnetoValue[5];
                            float sax = this.sax;
                            float say = this.say;
                            float saz = this.saz;
                            float sgx = this.sgx;
                            float sgy = this.sgy;
                            float sgz = this.sgz;
                            float scm = this.scm;
                            float bmx = (float) magnetoValue[0];
                            float bmy = (float) magnetoValue[1];
                            float bmz = (float) magnetoValue[2];
                            float bax = this.bax;
                            float bay = this.bay;
                            float baz = this.baz;
                            float bgx = (float) gyroValue[0];
                            float bgy = (float) gyroValue[1];
                            float bgz = (float) gyroValue[2];
                            float gf = this.gf;
                            float q_p = this.q_p;
                            float q_v = this.q_v;
                            float q_a = this.q_a;
                            float q_g = this.q_g;
                            float q_m = this.q_m;
                            float r_a = this.r_a;
                            float r_g = this.r_g;
                            float r_m = this.r_m;
                            float r_v = this.r_v;
                            float r_p = this.r_p;
                            float beta_1 = this.beta_1;
                            float beta_2 = this.beta_2;
                            // Seconds since the epoch at completion, stored as the last element of
                            // either layout.
                            float calibDate = calcCalibrationDate();

                            // Both layouts share the first 19 values. The newer firmware layout
                            // ends with the date at index 19, while the older one puts the 13
                            // static values from gf to beta_2 at 19 to 31 and the date at 32.
                            if (Version.compare(digipenData.deviceInformation.firmwareRevision, "2.7.0") >= 0) {
                                this.calibrationValues = new float[20];
                                this.calibrationValues[0] = smx;
                                this.calibrationValues[1] = smy;
                                this.calibrationValues[2] = smz;
                                this.calibrationValues[3] = sax;
                                this.calibrationValues[4] = say;
                                this.calibrationValues[5] = saz;
                                this.calibrationValues[6] = sgx;
                                this.calibrationValues[7] = sgy;
                                this.calibrationValues[8] = sgz;
                                this.calibrationValues[9] = scm;
                                this.calibrationValues[10] = bmx;
                                this.calibrationValues[11] = bmy;
                                this.calibrationValues[12] = bmz;
                                this.calibrationValues[13] = bax;
                                this.calibrationValues[14] = bay;
                                this.calibrationValues[15] = baz;
                                this.calibrationValues[16] = bgx;
                                this.calibrationValues[17] = bgy;
                                this.calibrationValues[18] = bgz;
                                this.calibrationValues[19] = calibDate;

                                // Stores the measured values so that the no-argument
                                // setCalibrationData can read them back and send them.
                                calibrationData.setCalibrationData(smx, smy, smz, sax, say, saz, sgx, sgy,sgz, scm, bmx, bmy, bmz, bax, bay, baz, bgx, bgy, bgz, calibDate);
                            } else {
                                this.calibrationValues = new float[33];
                                this.calibrationValues[0] = smx;
                                this.calibrationValues[1] = smy;
                                this.calibrationValues[2] = smz;
                                this.calibrationValues[3] = sax;
                                this.calibrationValues[4] = say;
                                this.calibrationValues[5] = saz;
                                this.calibrationValues[6] = sgx;
                                this.calibrationValues[7] = sgy;
                                this.calibrationValues[8] = sgz;
                                this.calibrationValues[9] = scm;
                                this.calibrationValues[10] = bmx;
                                this.calibrationValues[11] = bmy;
                                this.calibrationValues[12] = bmz;
                                this.calibrationValues[13] = bax;
                                this.calibrationValues[14] = bay;
                                this.calibrationValues[15] = baz;
                                this.calibrationValues[16] = bgx;
                                this.calibrationValues[17] = bgy;
                                this.calibrationValues[18] = bgz;
                                this.calibrationValues[19] = gf;
                                this.calibrationValues[20] = q_p;
                                this.calibrationValues[21] = q_v;
                                this.calibrationValues[22] = q_a;
                                this.calibrationValues[23] = q_g;
                                this.calibrationValues[24] = q_m;
                                this.calibrationValues[25] = r_a;
                                this.calibrationValues[26] = r_g;
                                this.calibrationValues[27] = r_m;
                                this.calibrationValues[28] = r_v;
                                this.calibrationValues[29] = r_p;
                                this.calibrationValues[30] = beta_1;
                                this.calibrationValues[31] = beta_2;
                                this.calibrationValues[32] = calibDate;

                                // The 33-argument form matches the older layout, including the
                                // static values.
                                calibrationData.setCalibrationData(smx, smy, smz, sax, say, saz, sgx, sgy,sgz, scm, bmx, bmy, bmz, bax, bay, baz, bgx, bgy, bgz, gf, q_p, q_v, q_a, q_g, q_m, r_a, r_g, r_m, r_v, r_p, beta_1, beta_2, calibDate);
                            }
                        } catch (Exception e) {
                            // An exception while packing is only printed; the state still becomes
                            // FINISHED and calibration is still left below.
                            e.printStackTrace();
                        }

                        // Leaving calibration goes through the state machine before the flags
                        // below stop any further processing.
                        calibrationState = CalibrationState.FINISHED;
                        doCalibrate(false);

                        Logger.log(false, "Calibration finished: Magnetometer: X:" + magnetoValue[0] + "; Y:" + magnetoValue[1] + "; Z:" + magnetoValue[2] + "; X_AVG:" + magnetoValue[3] + "; Y_AVG:" + magnetoValue[4] + "; Z_AVG:" + magnetoValue[5] + " Gyroskop: X: " + gyroValue[0] + ", Y: " + gyroValue[1] + ", Z: " + gyroValue[2]);

                        streamData = false;
                        sendData = false;
                    }
                }
            }

            // sendData is already false when this packet completed calibration, so the completing
            // packet is not reported through this call. Every earlier packet reports its state,
            // progress and action.
            if (sendData) {
                digipenData.digipenKit.digipenDataTransfer.onDigipenCalibration(calibrationState, progress, calibrationAction);
            }

        }

    }

    /**
     * Builds and sends calibration from the given object. Magnetometer scales, magnetometer
     * offsets and gyro biases come from calibData, every other value comes from the static
     * defaults, and the date is taken now. The packed values are written back into calibData and
     * the transaction result is returned. A null argument sends nothing and returns
     * NO_CALIBRATION_DATA_SET.
     */
    public SettingsReturn setCalibrationData (CalibrationData calibData) {
        if (calibData != null) {
            float smx = calibData.smx;
            float smy = calibData.smy;
            float smz = calibData.smz;
            float sax = this.sax;
            float say = this.say;
            float saz = this.saz;
            float sgx = this.sgx;
            float sgy = this.sgy;
            float sgz = this.sgz;
            float scm = this.scm;
            float bmx = calibData.bmx;
            float bmy = calibData.bmy;
            float bmz = calibData.bmz;
            float bax = this.bax;
            float bay = this.bay;
            float baz = this.baz;
            float bgx = calibData.bgx;
            float bgy = calibData.bgy;
            float bgz = calibData.bgz;
            float gf = this.gf;
            float q_p = this.q_p;
            float q_v = this.q_v;
            float q_a = this.q_a;
            float q_g = this.q_g;
            float q_m = this.q_m;
            float r_a = this.r_a;
            float r_g = this.r_g;
            float r_m = this.r_m;
            float r_v = this.r_v;
            float r_p = this.r_p;
            float beta_1 = this.beta_1;
            float beta_2 = this.beta_2;

            // Used when the Bluetooth name cannot be read. It reduces to "-" after the replace
            // below, which fails to parse, so the pen number stays 0.
            String penName = "(No Pen-Name found)"; //any default value

            try {
                penName = digipenData.digipenKit.bluetoothDevice.getName();
            } catch (Exception ignored) {}

            //extract Pen-Number:
            String penNumberString = penName.replaceAll("[^-?0-9]+", " ");
            // The replace above keeps digits, '-' and '?' and turns every other run of characters
            // into one space, so "Pen 42" becomes " 42" and parses as 42.0. A name with two number
            // groups, such as "A1 B2" giving "1 2", fails to parse and the number stays 0.
            float penNumber = 0;
            try {
                penNumber = Float.valueOf(penNumberString.trim());
            } catch (Exception ignored) {}

            // A fresh timestamp, so resent values carry the send time rather than the time they
            // were measured.
            float calibDate = calcCalibrationDate();

            // The layout choice matches calibrateDigipen: 20 values for firmware 2.7.0 and above,
            // 33 below.
            if (Version.compare(digipenData.deviceInformation.firmwareRevision, "2.7.0") >= 0) {
                this.calibrationValues = new float[20];
                this.calibrationValues[0] = smx;
                this.calibrationValues[1] = smy;
                this.calibrationValues[2] = smz;
                this.calibrationValues[3] = sax;
                this.calibrationValues[4] = say;
                this.calibrationValues[5] = saz;
                this.calibrationValues[6] = sgx;
                this.calibrationValues[7] = sgy;
                this.calibrationValues[8] = sgz;
                this.calibrationValues[9] = scm;
                this.calibrationValues[10] = bmx;
                this.calibrationValues[11] = bmy;
                this.calibrationValues[12] = bmz;
                this.calibrationValues[13] = bax;
                this.calibrationValues[14] = bay;
                this.calibrationValues[15] = baz;
                this.calibrationValues[16] = bgx;
                this.calibrationValues[17] = bgy;
                this.calibrationValues[18] = bgz;
                this.calibrationValues[19] = calibDate;

                //CalibrationValues with Pen-Number
                this.calibrationValuesWithPenNr = new float[21];
                // The pen number comes first, then the 19 shared values and the date, each one
                // index later than in calibrationValues.
                this.calibrationValuesWithPenNr[0] = penNumber;
                this.calibrationValuesWithPenNr[1] = smx;
                this.calibrationValuesWithPenNr[2] = smy;
                this.calibrationValuesWithPenNr[3] = smz;
                this.calibrationValuesWithPenNr[4] = sax;
                this.calibrationValuesWithPenNr[5] = say;
                this.calibrationValuesWithPenNr[6] = saz;
                this.calibrationValuesWithPenNr[7] = sgx;
                this.calibrationValuesWithPenNr[8] = sgy;
                this.calibrationValuesWithPenNr[9] = sgz;
                this.calibrationValuesWithPenNr[10] = scm;
                this.calibrationValuesWithPenNr[11] = bmx;
                this.calibrationValuesWithPenNr[12] = bmy;
                this.calibrationValuesWithPenNr[13] = bmz;
                this.calibrationValuesWithPenNr[14] = bax;
                this.calibrationValuesWithPenNr[15] = bay;
                this.calibrationValuesWithPenNr[16] = baz;
                this.calibrationValuesWithPenNr[17] = bgx;
                this.calibrationValuesWithPenNr[18] = bgy;
                this.calibrationValuesWithPenNr[19] = bgz;
                this.calibrationValuesWithPenNr[20] = calibDate;

                // Writes the packed values, including the new date, back into the caller's object
                // rather than into this instance's calibrationData.
                calibData.setCalibrationData(smx, smy, smz, sax, say, saz, sgx, sgy,sgz, scm, bmx, bmy, bmz, bax, bay, baz, bgx, bgy, bgz, calibDate);
            } else {
                this.calibrationValues = new float[33];
                this.calibrationValues[0] = smx;
                this.calibrationValues[1] = smy;
                this.calibrationValues[2] = smz;
                this.calibrationValues[3] = sax;
                this.calibrationValues[4] = say;
                this.calibrationValues[5] = saz;
                this.calibrationValues[6] = sgx;
                this.calibrationValues[7] = sgy;
                this.calibrationValues[8] = sgz;
                this.calibrationValues[9] = scm;
                this.calibrationValues[10] = bmx;
                this.calibrationValues[11] = bmy;
                this.calibrationValues[12] = bmz;
                this.calibrationValues[13] = bax;
                this.calibrationValues[14] = bay;
                this.calibrationValues[15] = baz;
                this.calibrationValues[16] = bgx;
                this.calibrationValues[17] = bgy;
                this.calibrationValues[18] = bgz;
                this.calibrationValues[19] = gf;
                this.calibrationValues[20] = q_p;
                this.calibrationValues[21] = q_v;
                this.calibrationValues[22] = q_a;
                this.calibrationValues[23] = q_g;
                this.calibrationValues[24] = q_m;
                this.calibrationValues[25] = r_a;
                this.calibrationValues[26] = r_g;
                this.calibrationValues[27] = r_m;
                this.calibrationValues[28] = r_v;
                this.calibrationValues[29] = r_p;
                this.calibrationValues[30] = beta_1;
                this.calibrationValues[31] = beta_2;
                this.calibrationValues[32] = calibDate;

                //CalibrationValues with Pen-Number
                this.calibrationValuesWithPenNr = new float[34];
                this.calibrationValuesWithPenNr[0] = penNumber;
                this.calibrationValuesWithPenNr[1] = smx;
                this.calibrationValuesWithPenNr[2] = smy;
                this.calibrationValuesWithPenNr[3] = smz;
                this.calibrationValuesWithPenNr[4] = sax;
                this.calibrationValuesWithPenNr[5] = say;
                this.calibrationValuesWithPenNr[6] = saz;
                this.calibrationValuesWithPenNr[7] = sgx;
                this.calibrationValuesWithPenNr[8] = sgy;
                this.calibrationValuesWithPenNr[9] = sgz;
                this.calibrationValuesWithPenNr[10] = scm;
                this.calibrationValuesWithPenNr[11] = bmx;
                this.calibrationValuesWithPenNr[12] = bmy;
                this.calibrationValuesWithPenNr[13] = bmz;
                this.calibrationValuesWithPenNr[14] = bax;
                this.calibrationValuesWithPenNr[15] = bay;
                this.calibrationValuesWithPenNr[16] = baz;
                this.calibrationValuesWithPenNr[17] = bgx;
                this.calibrationValuesWithPenNr[18] = bgy;
                this.calibrationValuesWithPenNr[19] = bgz;
                this.calibrationValuesWithPenNr[20] = gf;
                this.calibrationValuesWithPenNr[21] = q_p;
                this.calibrationValuesWithPenNr[22] = q_v;
                this.calibrationValuesWithPenNr[23] = q_a;
                this.calibrationValuesWithPenNr[24] = q_g;
                this.calibrationValuesWithPenNr[25] = q_m;
                this.calibrationValuesWithPenNr[26] = r_a;
                this.calibrationValuesWithPenNr[27] = r_g;
                this.calibrationValuesWithPenNr[28] = r_m;
                this.calibrationValuesWithPenNr[29] = r_v;
                this.calibrationValuesWithPenNr[30] = r_p;
                this.calibrationValuesWithPenNr[31] = beta_1;
                this.calibrationValuesWithPenNr[32] = beta_2;
                this.calibrationValuesWithPenNr[33] = calibDate;

                calibData.setCalibrationData(smx, smy, smz, sax, say, saz, sgx, sgy,sgz, scm, bmx, bmy, bmz, bax, bay, baz, bgx, bgy, bgz, gf, q_p, q_v, q_a, q_g, q_m, r_a, r_g, r_m, r_v, r_p, beta_1, beta_2, calibDate);
            }

            //When firmwareVersion >= V2.7.0 the Pen expects float[20] otherwise float[33]
            SettingsReturn result = digipenData.settings.sendSettingsTransaction(Settings.SET_CALIB, calibrationValues);

            // The result is logged to both loggers and returned unchanged to the caller.
            Logger.log(false, "CalibrationMode: Sending Calibration Data to Pen: " + result);

            DigipenKitLog.log(DigipenKitLogLevel.INFO, getClass(), "CalibrationMode: Sending Calibration Data to Pen: " + result);

            return  result;
        } else {
            // Null input sends nothing.
            return SettingsReturn.NO_CALIBRATION_DATA_SET;
        }
    }

    /**
     * Same as the overload above, but it reads from this kit's calibrationData.
     */
    public SettingsReturn setCalibrationData () {
        // calibrationData is created in the constructor, but the field is public, so the null
        // check covers a caller that cleared it.
        if (calibrationData != null) {
            // Reads the values calibrateDigipen stored on completion; before any calibration, they
            // are whatever the new CalibrationData holds.
            float smx = calibrationData.smx;
            float smy = calibrationData.smy;
            float smz = calibrationData.smz;
            float sax = this.sax;
            float say = this.say;
            float saz = this.saz;
            float sgx = this.sgx;
            float sgy = this.sgy;
            float sgz = this.sgz;
            float scm = this.scm;
            float bmx = calibrationData.bmx;
            float bmy = calibrationData.bmy;
            float bmz = calibrationData.bmz;
            float bax = this.bax;
            float bay = this.bay;
            float baz = this.baz;
            float bgx = calibrationData.bgx;
            float bgy = calibrationData.bgy;
            float bgz = calibrationData.bgz;
            float gf = this.gf;
            float q_p = this.q_p;
            float q_v = this.q_v;
            float q_a = this.q_a;
            float q_g = this.q_g;
            float q_m = this.q_m;
            float r_a = this.r_a;
            float r_g = this.r_g;
            float r_m = this.r_m;
            float r_v = this.r_v;
            float r_p = this.r_p;
            float beta_1 = this.beta_1;
            float beta_2 = this.beta_2;

            String penName = "(No Pen-Name found)"; //any default value

            try {
                penName = digipenData.digipenKit.bluetoothDevice.getName();
            } catch (Exception ignored) {}

            //extract Pen-Number:
            String penNumberString = penName.replaceAll("[^-?0-9]+", " ");
            float penNumber = 0;
            try {
                penNumber = Float.valueOf(penNumberString.trim());
            } catch (Exception ignored) {}

            float calibDate = calcCalibrationDate();

            if (Version.compare(digipenData.deviceInformation.firmwareRevision, "2.7.0") >= 0) {
                this.calibrationValues = new float[20];
                this.calibrationValues[0] = smx;
                this.calibrationValues[1] = smy;
                this.calibrationValues[2] = smz;
                this.calibrationValues[3] = sax;
                this.calibrationValues[4] = say;
                this.calibrationValues[5] = saz;
                this.calibrationValues[6] = sgx;
                this.calibrationValues[7] = sgy;
                this.calibrationValues[8] = sgz;
                this.calibrationValues[9] = scm;
                this.calibrationValues[10] = bmx;
                this.calibrationValues[11] = bmy;
                this.calibrationValues[12] = bmz;
                this.calibrationValues[13] = bax;
                this.calibrationValues[14] = bay;
                this.calibrationValues[15] = baz;
                this.calibrationValues[16] = bgx;
                this.calibrationValues[17] = bgy;
                this.calibrationValues[18] = bgz;
                this.calibrationValues[19] = calibDate;

                //CalibrationValues with Pen-Number
                this.calibrationValuesWithPenNr = new float[21];
                this.calibrationValuesWithPenNr[0] = penNumber;
                this.calibrationValuesWithPenNr[1] = smx;
                this.calibrationValuesWithPenNr[2] = smy;
                this.calibrationValuesWithPenNr[3] = smz;
                this.calibrationValuesWithPenNr[4] = sax;
                this.calibrationValuesWithPenNr[5] = say;
                this.calibrationValuesWithPenNr[6] = saz;
                this.calibrationValuesWithPenNr[7] = sgx;
                this.calibrationValuesWithPenNr[8] = sgy;
                this.calibrationValuesWithPenNr[9] = sgz;
                this.calibrationValuesWithPenNr[10] = scm;
                this.calibrationValuesWithPenNr[11] = bmx;
                this.calibrationValuesWithPenNr[12] = bmy;
                this.calibrationValuesWithPenNr[13] = bmz;
                this.calibrationValuesWithPenNr[14] = bax;
                this.calibrationValuesWithPenNr[15] = bay;
                this.calibrationValuesWithPenNr[16] = baz;
                this.calibrationValuesWithPenNr[17] = bgx;
                this.calibrationValuesWithPenNr[18] = bgy;
                this.calibrationValuesWithPenNr[19] = bgz;
                this.calibrationValuesWithPenNr[20] = calibDate;

                // Writes the packed values and the new date back into this instance's
                // calibrationData.
                calibrationData.setCalibrationData(smx, smy, smz, sax, say, saz, sgx, sgy,sgz, scm, bmx, bmy, bmz, bax, bay, baz, bgx, bgy, bgz, calibDate);
            } else {
                this.calibrationValues = new float[33];
                this.calibrationValues[0] = smx;
                this.calibrationValues[1] = smy;
                this.calibrationValues[2] = smz;
                this.calibrationValues[3] = sax;
                this.calibrationValues[4] = say;
                this.calibrationValues[5] = saz;
                this.calibrationValues[6] = sgx;
                this.calibrationValues[7] = sgy;
                this.calibrationValues[8] = sgz;
                this.calibrationValues[9] = scm;
                this.calibrationValues[10] = bmx;
                this.calibrationValues[11] = bmy;
                this.calibrationValues[12] = bmz;
                this.calibrationValues[13] = bax;
                this.calibrationValues[14] = bay;
                this.calibrationValues[15] = baz;
                this.calibrationValues[16] = bgx;
                this.calibrationValues[17] = bgy;
                this.calibrationValues[18] = bgz;
                this.calibrationValues[19] = gf;
                this.calibrationValues[20] = q_p;
                this.calibrationValues[21] = q_v;
                this.calibrationValues[22] = q_a;
                this.calibrationValues[23] = q_g;
                this.calibrationValues[24] = q_m;
                this.calibrationValues[25] = r_a;
                this.calibrationValues[26] = r_g;
                this.calibrationValues[27] = r_m;
                this.calibrationValues[28] = r_v;
                this.calibrationValues[29] = r_p;
                this.calibrationValues[30] = beta_1;
                this.calibrationValues[31] = beta_2;
                this.calibrationValues[32] = calibDate;

                //CalibrationValues with Pen-Number
                this.calibrationValuesWithPenNr = new float[34];
                this.calibrationValuesWithPenNr[0] = penNumber;
                this.calibrationValuesWithPenNr[1] = smx;
                this.calibrationValuesWithPenNr[2] = smy;
                this.calibrationValuesWithPenNr[3] = smz;
                this.calibrationValuesWithPenNr[4] = sax;
                this.calibrationValuesWithPenNr[5] = say;
                this.calibrationValuesWithPenNr[6] = saz;
                this.calibrationValuesWithPenNr[7] = sgx;
                this.calibrationValuesWithPenNr[8] = sgy;
                this.calibrationValuesWithPenNr[9] = sgz;
                this.calibrationValuesWithPenNr[10] = scm;
                this.calibrationValuesWithPenNr[11] = bmx;
                this.calibrationValuesWithPenNr[12] = bmy;
                this.calibrationValuesWithPenNr[13] = bmz;
                this.calibrationValuesWithPenNr[14] = bax;
                this.calibrationValuesWithPenNr[15] = bay;
                this.calibrationValuesWithPenNr[16] = baz;
                this.calibrationValuesWithPenNr[17] = bgx;
                this.calibrationValuesWithPenNr[18] = bgy;
                this.calibrationValuesWithPenNr[19] = bgz;
                this.calibrationValuesWithPenNr[20] = gf;
                this.calibrationValuesWithPenNr[21] = q_p;
                this.calibrationValuesWithPenNr[22] = q_v;
                this.calibrationValuesWithPenNr[23] = q_a;
                this.calibrationValuesWithPenNr[24] = q_g;
                this.calibrationValuesWithPenNr[25] = q_m;
                this.calibrationValuesWithPenNr[26] = r_a;
                this.calibrationValuesWithPenNr[27] = r_g;
                this.calibrationValuesWithPenNr[28] = r_m;
                this.calibrationValuesWithPenNr[29] = r_v;
                this.calibrationValuesWithPenNr[30] = r_p;
                this.calibrationValuesWithPenNr[31] = beta_1;
                this.calibrationValuesWithPenNr[32] = beta_2;
                this.calibrationValuesWithPenNr[33] = calibDate;

                calibrationData.setCalibrationData(smx, smy, smz, sax, say, saz, sgx, sgy,sgz, scm, bmx, bmy, bmz, bax, bay, baz, bgx, bgy, bgz, gf, q_p, q_v, q_a, q_g, q_m, r_a, r_g, r_m, r_v, r_p, beta_1, beta_2, calibDate);
            }
            //When firmwareVersion >= V2.7.0 the Pen expects float[20] otherwise float[33]
            SettingsReturn result = digipenData.settings.sendSettingsTransaction(Settings.SET_CALIB, calibrationValues);

            Logger.log(false, "CalibrationMode: Sending Calibration Data to Pen: " + result);

            DigipenKitLog.log(DigipenKitLogLevel.INFO, getClass(), "CalibrationMode: Sending Calibration Data to Pen: " + result);

            return  result;
        } else {
            return SettingsReturn.NO_CALIBRATION_DATA_SET;
        }
    }

    /**
     * Sends the static default values instead of measured ones: every value, including the
     * magnetometer and gyro terms, comes from the static fields, and the date is 0. It updates
     * calibrationData and both arrays and returns the transaction result.
     */
    public SettingsReturn resetCalibrationData () {

        //default values:
        float smx = this.smx;
        float smy = this.smy;
        float smz = this.smz;
        float sax = this.sax;
        float say = this.say;
        float saz = this.saz;
        float sgx = this.sgx;
        float sgy = this.sgy;
        float sgz = this.sgz;
        float scm = this.scm;
        float bmx = this.bmx;
        float bmy = this.bmy;
        float bmz = this.bmz;
        float bax = this.bax;
        float bay = this.bay;
        float baz = this.baz;
        float bgx = this.bgx;
        float bgy = this.bgy;
        float bgz = this.bgz;
        float gf = this.gf;
        float q_p = this.q_p;
        float q_v = this.q_v;
        float q_a = this.q_a;
        float q_g = this.q_g;
        float q_m = this.q_m;
        float r_a = this.r_a;
        float r_g = this.r_g;
        float r_m = this.r_m;
        float r_v = this.r_v;
        float r_p = this.r_p;
        float beta_1 = this.beta_1;
        float beta_2 = this.beta_2;

        String penName = "(No Pen-Name found)"; //any default value

        try {
            penName = digipenData.digipenKit.bluetoothDevice.getName();
        } catch (Exception ignored) {}

        //extract Pen-Number:
        String penNumberString = penName.replaceAll("[^-?0-9]+", " ");
        float penNumber = 0;
        try {
            penNumber = Float.valueOf(penNumberString.trim());
        } catch (Exception ignored) {}

        // A date of 0 is sent rather than the current time.
        float calibDate = 0;


        // Only calibrationValues follows the firmware layout here; the pen-number array below is
        // always built in the 34-value form.
        if (Version.compare(digipenData.deviceInformation.firmwareRevision, "2.7.0") >= 0) {
            this.calibrationValues = new float[20];
            this.calibrationValues[0] = smx;
            this.calibrationValues[1] = smy;
            this.calibrationValues[2] = smz;
            this.calibrationValues[3] = sax;
            this.calibrationValues[4] = say;
            this.calibrationValues[5] = saz;
            this.calibrationValues[6] = sgx;
            this.calibrationValues[7] = sgy;
            this.calibrationValues[8] = sgz;
            this.calibrationValues[9] = scm;
            this.calibrationValues[10] = bmx;
            this.calibrationValues[11] = bmy;
            this.calibrationValues[12] = bmz;
            this.calibrationValues[13] = bax;
            this.calibrationValues[14] = bay;
            this.calibrationValues[15] = baz;
            this.calibrationValues[16] = bgx;
            this.calibrationValues[17] = bgy;
            this.calibrationValues[18] = bgz;
            this.calibrationValues[19] = calibDate;
        } else {
            this.calibrationValues = new float[33];
            this.calibrationValues[0] = smx;
            this.calibrationValues[1] = smy;
            this.calibrationValues[2] = smz;
            this.calibrationValues[3] = sax;
            this.calibrationValues[4] = say;
            this.calibrationValues[5] = saz;
            this.calibrationValues[6] = sgx;
            this.calibrationValues[7] = sgy;
            this.calibrationValues[8] = sgz;
            this.calibrationValues[9] = scm;
            this.calibrationValues[10] = bmx;
            this.calibrationValues[11] = bmy;
            this.calibrationValues[12] = bmz;
            this.calibrationValues[13] = bax;
            this.calibrationValues[14] = bay;
            this.calibrationValues[15] = baz;
            this.calibrationValues[16] = bgx;
            this.calibrationValues[17] = bgy;
            this.calibrationValues[18] = bgz;
            this.calibrationValues[19] = gf;
            this.calibrationValues[20] = q_p;
            this.calibrationValues[21] = q_v;
            this.calibrationValues[22] = q_a;
            this.calibrationValues[23] = q_g;
            this.calibrationValues[24] = q_m;
            this.calibrationValues[25] = r_a;
            this.calibrationValues[26] = r_g;
            this.calibrationValues[27] = r_m;
            this.calibrationValues[28] = r_v;
            this.calibrationValues[29] = r_p;
            this.calibrationValues[30] = beta_1;
            this.calibrationValues[31] = beta_2;
            this.calibrationValues[32] = calibDate;
        }

        //CalibrationValues with Pen-Number
        this.calibrationValuesWithPenNr = new float[34];
        this.calibrationValuesWithPenNr[0] = penNumber;
        this.calibrationValuesWithPenNr[1] = smx;
        this.calibrationValuesWithPenNr[2] = smy;
        this.calibrationValuesWithPenNr[3] = smz;
        this.calibrationValuesWithPenNr[4] = sax;
        this.calibrationValuesWithPenNr[5] = say;
        this.calibrationValuesWithPenNr[6] = saz;
        this.calibrationValuesWithPenNr[7] = sgx;
        this.calibrationValuesWithPenNr[8] = sgy;
        this.calibrationValuesWithPenNr[9] = sgz;
        this.calibrationValuesWithPenNr[10] = scm;
        this.calibrationValuesWithPenNr[11] = bmx;
        this.calibrationValuesWithPenNr[12] = bmy;
        this.calibrationValuesWithPenNr[13] = bmz;
        this.calibrationValuesWithPenNr[14] = bax;
        this.calibrationValuesWithPenNr[15] = bay;
        this.calibrationValuesWithPenNr[16] = baz;
        this.calibrationValuesWithPenNr[17] = bgx;
        this.calibrationValuesWithPenNr[18] = bgy;
        this.calibrationValuesWithPenNr[19] = bgz;
        this.calibrationValuesWithPenNr[20] = gf;
        this.calibrationValuesWithPenNr[21] = q_p;
        this.calibrationValuesWithPenNr[22] = q_v;
        this.calibrationValuesWithPenNr[23] = q_a;
        this.calibrationValuesWithPenNr[24] = q_g;
        this.calibrationValuesWithPenNr[25] = q_m;
        this.calibrationValuesWithPenNr[26] = r_a;
        this.calibrationValuesWithPenNr[27] = r_g;
        this.calibrationValuesWithPenNr[28] = r_m;
        this.calibrationValuesWithPenNr[29] = r_v;
        this.calibrationValuesWithPenNr[30] = r_p;
        this.calibrationValuesWithPenNr[31] = beta_1;
        this.calibrationValuesWithPenNr[32] = beta_2;
        this.calibrationValuesWithPenNr[33] = calibDate;

        // Always uses the 33-argument form, whatever the firmware.
        calibrationData.setCalibrationData(smx, smy, smz, sax, say, saz, sgx, sgy,sgz, scm, bmx, bmy, bmz, bax, bay, baz, bgx, bgy, bgz, gf, q_p, q_v, q_a, q_g, q_m, r_a, r_g, r_m, r_v, r_p, beta_1, beta_2, calibDate);

        //When firmwareVersion >= V2.7.0 the Pen expects float[20] otherwise float[33]
        Logger.log(false, "Calibration data is resetting...");

        // The transaction result is returned directly, without the result logging done by
        // setCalibrationData.
        return digipenData.settings.sendSettingsTransaction(Settings.SET_CALIB, calibrationValues);
    }


    /**
     * Integer division drops the milliseconds, and the float conversion rounds further. For values
     * between 2^30 and 2^31 seconds a float steps in units of 128 seconds, so the stored value can
     * be up to 64 seconds away from the real one.
     */
    private float calcCalibrationDate() {
        //[a] calculate timestamp in seconds
        Long timestamp = System.currentTimeMillis()/1000;

        //[b] return calibration date as float (seconds)
        return timestamp.floatValue();
    }

    /**
     * Acts only in STEP_2 or STEP_3; in any other state it returns 1.0 and changes nothing.
     * Moving-pen samples are stored at index sumMagn, and varianceIsBigEnough returns the new
     * count, which can drop after outlier pruning. Halfway, it asks the state machine once to wait
     * for the user. At the full count it runs the final scale check, returning 1.0 with FINISHED
     * or 0.0 after an error reset.
     */
    private Double setMagnetometerCalibration(double magnX, double magnY, double magnZ, double penMoving) {
        if (calibrationState == CalibrationState.STEP_2 || calibrationState == CalibrationState.STEP_3) {

            if (sumMagn < NUMBER_OF_MAGN_EXAMPLES) {
                boolean penIsMoving = false;

                if (Version.compare(digipenData.deviceInformation.firmwareRevision, "2.7.0") >= 0) {
                    // The pen counts as moving only when the motion value is strictly above the
                    // firmware's magnetometer threshold. Still readings are ignored here, the
                    // opposite of the gyro phase.
                    penIsMoving = penMoving > MOVING_THRESHOLD_MAGN_SF20;
                } else {
                    penIsMoving = penMoving > MOVING_THRESHOLD_MAGN;
                }

                if (penIsMoving) {
                    magn_x_raw[sumMagn] = magnX;
                    magn_y_raw[sumMagn] = magnY;
                    magn_z_raw[sumMagn] = magnZ;
                    // Counts this sample and, from 400 samples on, may prune outliers and lower
                    // the count; see varianceIsBigEnough.
                    sumMagn = varianceIsBigEnough();
                }


                // With 2000 samples, counts from 1000 upward are STEP_3: a count of 1500 gives
                // (1500 - 1000) / 1000 = 0.5.
                if (sumMagn >= NUMBER_OF_MAGN_EXAMPLES / 2) {
                    // The wait for user acknowledgement happens only on the first crossing of the
                    // halfway mark; resetMagnetometerCalibration re-arms it.
                    if (firstMagnoStop) {
                        Logger.log(false, "CalibrationMode: Please change pen orientation and START_STREAM.");
                        digipenData.digipenKit.digipenKitFSM.actualState.on_waitingForUserAcknowledgeWhileCalibrating();
                        firstMagnoStop = false;
                    }

                    calibrationState = CalibrationState.STEP_3;
                    return  ((double) sumMagn - NUMBER_OF_MAGN_EXAMPLES / 2) / (NUMBER_OF_MAGN_EXAMPLES / 2);
                } else {
                    calibrationState = CalibrationState.STEP_2;
                    // In the first half, 250 samples give 250 / 1000 = 0.25.
                    return (double) sumMagn / (NUMBER_OF_MAGN_EXAMPLES / 2);
                }

            } else {
                // At the full count, all three scale factors of the filtered data are checked
                // against the strict, unwidened range.
                double[] magnetoDataToCheck = calculateMagnetometerCalibration();
                boolean errors = false;

                if (magnetoDataToCheck[3] > MAGNETOMETER_MAX_BIAS || magnetoDataToCheck[3] < MAGNETOMETER_MIN_BIAS) {
                    errors = true;
                }

                if (magnetoDataToCheck[4] > MAGNETOMETER_MAX_BIAS || magnetoDataToCheck[4] < MAGNETOMETER_MIN_BIAS) {
                    errors = true;
                }

                if (magnetoDataToCheck[5] > MAGNETOMETER_MAX_BIAS || magnetoDataToCheck[5] < MAGNETOMETER_MIN_BIAS) {
                    errors = true;
                }

                // A failed final check stops the stream and clears only the magnetometer data. The
                // gyro biases are kept, so the next packet goes straight back to STEP_2 through
                // the completed gyro branch.
                if (errors) {
                    calibrationState = CalibrationState.ERROR;
                    Logger.log(true, "CalibrationMode: Error: ERROR -> Stopping Stream");

                    digipenData.settings.sendSettingsTransaction(Settings.STOP_STREAM);
                    resetMagnetometerCalibration();

                    return 0.0;
                } else {
                    // Returning 1.0 with FINISHED lets calibrateDigipen pack the results on this
                    // same packet.
                    calibrationState = CalibrationState.FINISHED;
                    return 1.0;
                }
            }
        }

        // Outside the two magnetometer steps nothing is collected and 1.0 is returned.
        return 1.0;
    }

    /**
     * Checks the collected magnetometer samples against the allowed scale range
     * @return the new number of collected samples
     */
    private int varianceIsBigEnough() {

        // The new count starts as sumMagn + 1 to include the sample just stored. Checks begin only
        // once 400 samples (2000 / 5) are held, so earlier samples are accepted without any scale
        // test.
        int return_value = sumMagn;
        int number_of_examples = NUMBER_OF_MAGN_EXAMPLES / 5;
        boolean error = false;
        int failedAxes = 0;
        return_value += 1;



        if(sumMagn >= number_of_examples) {
            // Recomputes offsets and scale factors from all samples collected so far, on every
            // moving sample past the first 400, and compares them with a tolerance that narrows as
            // the count grows.
            double[] magnetoDataToCheck = calculateMagnetometerCalibration();
            double[] newMagnBiasesToCheck = calculateBias(MAGNETOMETER_MAX_BIAS, MAGNETOMETER_MIN_BIAS, sumMagn);

            if (magnetoDataToCheck != null) {

                // Each axis outside the widened range is logged and pruned of extreme samples on
                // its own, and up to three axes can fail in one check.
                if (magnetoDataToCheck[3] > newMagnBiasesToCheck[0] || magnetoDataToCheck[3] < newMagnBiasesToCheck[1]) {
                    error = true;
                    failedAxes++;
                    Logger.log(true, "CalibrationMode: Error: x: ERROR:" + magnetoDataToCheck[3]);
                    adaptMagnArray("x");
                }

                if (magnetoDataToCheck[4] > newMagnBiasesToCheck[0] || magnetoDataToCheck[4] < newMagnBiasesToCheck[1]) {
                    error = true;
                    failedAxes++;
                    Logger.log(true, "CalibrationMode: Error: y: ERROR:" + magnetoDataToCheck[4]);
                    adaptMagnArray("y");
                }

                if (magnetoDataToCheck[5] > newMagnBiasesToCheck[0] || magnetoDataToCheck[5] < newMagnBiasesToCheck[1]) {
                    error = true;
                    failedAxes++;
                    Logger.log(true, "CalibrationMode: Error: z: ERROR:" + magnetoDataToCheck[5]);
                    adaptMagnArray("z");
                }

                // sumMagnFailures counts failing checks. The first three only raise it; the fourth
                // sends SHOW_LIVE_CHECK_FAILED_POPUP with the current state and progress and sets
                // the counter back to 0.
                if (error) {
                    if (sumMagnFailures >= 3) {
                        digipenData.digipenKit.digipenDataTransfer.onDigipenCalibration(calibrationState, progress, CalibrationAction.SHOW_LIVE_CHECK_FAILED_POPUP);
                        sumMagnFailures = 0;
                    } else {
                        sumMagnFailures++;
                    }

                    // Each failing axis removed NUMBER_TO_RESET samples, so the count goes back by as
                    // many per failing axis, floored at 0. For example, with sumMagn 450 and one
                    // failing axis the next sumMagn is 451 - 200 = 251.
                    if (return_value - NUMBER_TO_RESET * failedAxes >= 0) {
                        return_value -= NUMBER_TO_RESET * failedAxes;
                    } else {
                        return_value = 0;
                    }
                }
            } else {
                // A null result means a scale factor was NaN. The error is reported, the last
                // extremes are logged, the stream is stopped and all magnetometer data is cleared,
                // so the count restarts at 0.
                digipenData.digipenKit.digipenDataTransfer.onDigipenCalibration(CalibrationState.ERROR, progress, calibrationAction);
                Logger.log(true, "CalibrationMode: Error: ERROR -> Stopping Stream");
                Logger.log(true, "CalibrationMode: max: x: " + max_compass[0] + ", y: " + max_compass[1] + " z: " + max_compass[2]);
                Logger.log(true, "CalibrationMode: min: x: " + min_compass[0] + ", y: " + min_compass[1] + " z: " + min_compass[2]);

                digipenData.settings.sendSettingsTransaction(Settings.STOP_STREAM);
                resetMagnetometerCalibration();

                return 0;
            }
        }

        return return_value;
    }

    /**
     * this function adapts the compasse raw values by deleting the max and mins
     */
    private void adaptMagnArray(String dimension) {

        // Runs NUMBER_TO_RESET / 2 rounds, 100 by default. Each round finds the largest and
        // smallest remaining values on the failing axis and clears both positions, so up to 200
        // samples are removed. The positions are cleared in all three axis arrays.
        for(int i = 0; i < NUMBER_TO_RESET/2; i++) {
            ArrayMaxima arrayMaxima = getMaximaOfArray(dimension);
            removeMaxima(arrayMaxima);
        }

        //array cleaning
        magn_x_raw = clearArray(magn_x_raw);
        // Compacting all three arrays with the same rule keeps their remaining samples aligned by
        // index.
        magn_y_raw = clearArray(magn_y_raw);
        magn_z_raw = clearArray(magn_z_raw);
    }



    /**
     * This function get the max and min of an array for a given dimension
     */
    private ArrayMaxima getMaximaOfArray(String dimension) {
        // Scans one axis array, skipping null slots, and strict comparisons keep the first
        // position on ties. Starting limits of -19999 and +19999 mean a value at or beyond them is
        // never picked. When no value qualifies, or the dimension is not "x", "y" or "z", both
        // positions stay 0.
        Double[] actualArray = null;
        Double maxima = (double) -19999;
        Double minima = (double) +19999;
        int maxima_position = 0;
        int minima_position = 0;
        int position = 0;

        if(Objects.equals(dimension, "x")) {
            actualArray = magn_x_raw;
        } else if(Objects.equals(dimension, "y")) {
            actualArray = magn_y_raw;
        } else if(Objects.equals(dimension, "z")) {
            actualArray = magn_z_raw;
        }
        if(actualArray != null) {
            for(Double value : actualArray) {
                if(value != null && value > maxima) {
                    maxima = value;
                    maxima_position = position;
                }

                if(value != null && value < minima) {
                    minima = value;
                    minima_position = position;
                }
                position++;
            }
        }


        return new ArrayMaxima(maxima, maxima_position, minima, minima_position);
    }

    /**
     * this function removes the maximas from the lists
     */
    private void removeMaxima(ArrayMaxima arrayMaxima) {
        // Clears the same index pair in every axis array, dropping the whole sample even on axes
        // that were within range. When the maximum and minimum share an index, only one sample is
        // removed.
        magn_x_raw[arrayMaxima.maxima_position] = null;
        magn_x_raw[arrayMaxima.minima_position] = null;
        magn_y_raw[arrayMaxima.maxima_position] = null;
        magn_y_raw[arrayMaxima.minima_position] = null;
        magn_z_raw[arrayMaxima.maxima_position] = null;
        magn_z_raw[arrayMaxima.minima_position] = null;
    }

    /**
     * This function clear the array from the null values and creates a new array
     */
    private Double[] clearArray(Double[] list) {
        // Returns a new array of the same length, with non-null values moved to the front in their
        // old order and nulls after them; for example {a, null, b, null} becomes {a, b, null,
        // null}.
        Double[] holder = new Double[list.length];
        int position = 0;
        for(Double value : list) {
            if(value != null) {
                holder[position] = value;
                position++;
            }
        }

        return holder;
    }

    /**
     * This function calculates the bias of changing magnetometer_max_bias and magnetometer_min_bias
     */
    private double[] calculateBias(double magnetometer_max_bias, double magnetometer_min_bias, double sumMagn) {
        // Tolerance by sample count, with 2000 samples: below 666 the range is [0.8 / 1.5, 1.2 *
        // 1.5] = [0.533, 1.8], below 1332 it is [0.8 / 1.3, 1.2 * 1.3] = [0.615, 1.56], and from
        // 1332 on it is the unchanged [0.8, 1.2]. Index 0 holds the upper limit and index 1 the
        // lower.
        double[] new_bias = new double[2];
        double result_max, result_min;

        if(sumMagn < NUMBER_OF_MAGN_EXAMPLES/3) {
            result_max = magnetometer_max_bias*1.5;
            result_min = magnetometer_min_bias/1.5;
            new_bias[0] = result_max;
            new_bias[1] = result_min;
        } else if(sumMagn < (NUMBER_OF_MAGN_EXAMPLES/3)*2) {
            result_max = magnetometer_max_bias*1.3;
            result_min = magnetometer_min_bias/1.3;
            new_bias[0] = result_max;
            new_bias[1] = result_min;
        } else {
            new_bias[0] = magnetometer_max_bias;
            new_bias[1] = magnetometer_min_bias;
        }

        return new_bias;
    }

    /**
     * Median-filters each axis, then takes the filtered max and min. The offset is (max + min) /
     * 2, and the scale factor is the average half-range over the axis half-range. For example, x
     * from -300 to 500, y from -200 to 400 and z from 0 to 400 give offsets 100, 100 and 200,
     * half-ranges 400, 300 and 200, an average of 300 and factors 0.75, 1.0 and 1.5.
     */
    private double[] calculateMagnetometerCalibration() {

        ArrayList<Double> filtered_magn_x = median_filter(magn_x_raw);
        ArrayList<Double> filtered_magn_y = median_filter(magn_y_raw);
        ArrayList<Double> filtered_magn_z = median_filter(magn_z_raw);


        // The extremes are taken over the filtered lists, which include any 0 the filter produced
        // for an end window holding a null.
        max_compass[0] = Collections.max(filtered_magn_x);
        max_compass[1] = Collections.max(filtered_magn_y);
        max_compass[2] = Collections.max(filtered_magn_z);
        min_compass[0] = Collections.min(filtered_magn_x);
        min_compass[1] = Collections.min(filtered_magn_y);
        min_compass[2] = Collections.min(filtered_magn_z);


        parameters_compass[0] = (max_compass[0] + min_compass[0])/2;
        parameters_compass[1] = (max_compass[1] + min_compass[1])/2;
        parameters_compass[2] = (max_compass[2] + min_compass[2])/2;

        double mag_scale_x = (max_compass[0] - min_compass[0])/2;
        double mag_scale_y = (max_compass[1] - min_compass[1])/2;
        double mag_scale_z = (max_compass[2] - min_compass[2])/2;

        double mag_scale_avg = (mag_scale_x + mag_scale_y + mag_scale_z)/3;

        parameters_compass[3] = mag_scale_avg / mag_scale_x;
        parameters_compass[4] = mag_scale_avg / mag_scale_y;
        parameters_compass[5] = mag_scale_avg / mag_scale_z;

        // NaN arises from 0 / 0 when every axis has zero spread. A single flat axis with spread on
        // the others gives an infinite factor instead, which the range checks then reject.
        if(!Double.isNaN(parameters_compass[3])) {
            if(!Double.isNaN(parameters_compass[4])) {
                if(!Double.isNaN(parameters_compass[5])) {
                    return parameters_compass;
                } else {
                   return null;
                }
            } else {
                return null;
            }
        } else {
           return null;
        }
    }

    /**
     * Clears all magnetometer progress and re-arms the halfway acknowledgement. The raw arrays are
     * re-created at the current NUMBER_OF_MAGN_EXAMPLES, so a changed sample count takes effect
     * here.
     */
    void resetMagnetometerCalibration() {
        sumMagn = 0;
        max_compass = new double[3];
        min_compass = new double[3];

        firstMagnoStop = true;

        magn_x_raw = new Double[NUMBER_OF_MAGN_EXAMPLES];
        magn_y_raw = new Double[NUMBER_OF_MAGN_EXAMPLES];
        magn_z_raw = new Double[NUMBER_OF_MAGN_EXAMPLES];

        parameters_compass = new double[6];
    }

    /**
     * Returns the live array, not a copy.
     */
    private double[] getMagnetometerCalibration() {
        return parameters_compass;
    }

    /**
     * A three-point median filter over a raw array. The ends use the first or last three values,
     * and a window holding a null yields 0 there. In the middle, a null neighbour stops the
     * filter: with samples at 0 to 4 and index 5 empty, index 4 takes the median of slots 2 to 4
     * and five values are returned, so max and min see only collected samples. Arrays of two or
     * fewer elements give an empty list.
     */
    private ArrayList<Double> median_filter(Double[] list) {
        int number = list.length - 1;
        ArrayList<Double> list_filtered = new ArrayList<>();
        if(number > 0) {

            if(list.length > 2) {
                double mask[] = new double[3];
                double value = 0;
                for(int i = 0; i <= number; i++) {
                    if(i < 1) {
                        if(list[0] != null && list[1] != null && list[2] != null) {
                            mask[0] = list[0];
                            mask[1] = list[1];
                            mask[2] = list[2];

                            Arrays.sort(mask);
                            value = mask[1];
                        } else {
                            value = 0;
                        }
                    } else if(i == number) {
                        if(list[number-2] != null && list[number-1] != null && list[number] != null) {
                            mask[0] = list[number-2];
                            mask[1] = list[number-1];
                            mask[2] = list[number];

                            Arrays.sort(mask);
                            value = mask[1];
                        } else {
                            value = 0;
                        }
                    } else {

                        if(list[i+1] != null && list[i] != null && list[i-1] != null) {
                            mask[0] = list[i - 1];
                            mask[1] = list[i];
                            mask[2] = list[i + 1];

                            Arrays.sort(mask);
                            value = mask[1];
                        } else {
                            // on a gap the filtered values collected so far are returned
                            try {
                                mask[0] = list[i-2];
                                mask[1] = list[i-1];
                                mask[2] = list[i];

                                Arrays.sort(mask);
                                value = mask[1];
                                list_filtered.add(value);
                                return list_filtered;
                            } catch (ArrayIndexOutOfBoundsException e) {
                                // A gap at index 1 has no slot i - 2, so the index exception lands
                                // here. The magnetometer count is set back to 0, and the previous
                                // value is added for this index.
                                sumMagn = 0;
                                Logger.log(false, "CalibrationMode: Calibration counter reset.");
                            }
                        }
                    }
                    list_filtered.add(value);
                }
                return list_filtered;
            } else {
                return list_filtered;
            }
        } else {
            return list_filtered;
        }
    }

    /**
     * Averages still-pen gyro readings. While fewer than NUMBER_OF_GYRO_EXAMPLES samples are held,
     * a reading is added only when the motion value is at or below the gyro threshold, and each
     * call returns progress in whole hundredths. Once the count is reached, every call re-checks
     * the biases and returns either 1.0 with STEP_2, or 0.0 with ERROR after stopping the stream
     * and resetting the gyro data.
     */
    private Double setGyroCalibration(double GYRO_X, double GYRO_Y, double GYRO_Z, double penMoving) {
       if (calibrationState == CalibrationState.STEP_2 && calibrationState == CalibrationState.STEP_3) {
            return 1.0;
       } else {

           if (sumGyro < NUMBER_OF_GYRO_EXAMPLES) {

               boolean penIsMoving = false;

               if (Version.compare(digipenData.deviceInformation.firmwareRevision, "2.7.0") >= 0) {
                   penIsMoving = penMoving > MOVING_THRESHOLD_GYRO_SF20;
               } else {
                   penIsMoving = penMoving > MOVING_THRESHOLD_GYRO;
               }

               //Check if pen is moving
               if (!penIsMoving) {
                   // The sums are divided by the target count, not by the samples taken, so the
                   // biases reach the true mean only at the last sample. A steady reading of 20
                   // gives 10 after 500 of 1000 samples and 20 at 1000.
                   gyro_x_sum = gyro_x_sum + GYRO_X;
                   gyro_y_sum = gyro_y_sum + GYRO_Y;
                   gyro_z_sum = gyro_z_sum + GYRO_Z;
                   sumGyro++;

                   double gyro_x_mit = gyro_x_sum / NUMBER_OF_GYRO_EXAMPLES;
                   double gyro_y_mit = gyro_y_sum / NUMBER_OF_GYRO_EXAMPLES;
                   double gyro_z_mit = gyro_z_sum / NUMBER_OF_GYRO_EXAMPLES;
                   biases_gyros[0] = gyro_x_mit;
                   biases_gyros[1] = gyro_y_mit;
                   biases_gyros[2] = gyro_z_mit;

                   timeOutChecker.itIsDone(actualPackageName);
               }
               // Set on every call in this branch, whether or not the sample was accepted.
               calibrationState = CalibrationState.STEP_1;
               // Integer arithmetic truncates to hundredths: 537 of 1000 gives 53700 / 1000 = 53,
               // returned as 0.53.
               return (sumGyro * 100 / NUMBER_OF_GYRO_EXAMPLES) / 100.0;
           } else {
               boolean errors = false;
               // Each axis is checked against [GYRO_MIN_BIAS, GYRO_MAX_BIAS], which is -1500 to
               // 1500 by default.
               if (biases_gyros[0] > GYRO_MAX_BIAS || biases_gyros[0] < GYRO_MIN_BIAS) {
                   errors = true;
               }

               if (biases_gyros[1] > GYRO_MAX_BIAS || biases_gyros[1] < GYRO_MIN_BIAS) {
                   errors = true;
               }

               if (biases_gyros[2] > GYRO_MAX_BIAS || biases_gyros[2] < GYRO_MIN_BIAS) {
                   errors = true;
               }

               if (errors) {
                   calibrationState = CalibrationState.ERROR;
                   Logger.log(true, "CalibrationMode: Error: ERROR -> Stopping Stream");

                   // The gyro data is cleared after the stop request, so the still samples start
                   // again from 0.
                   digipenData.settings.sendSettingsTransaction(Settings.STOP_STREAM, "");
                   resetGyroCalibration();

                   return 0.0;
               } else {
                   // This branch runs for every packet after the gyro phase, so the state is put
                   // back to STEP_2 each time, and setMagnetometerCalibration then moves it on
                   // according to sumMagn.
                   calibrationState = CalibrationState.STEP_2;
                   return 1.0;
               }
           }
       }
    }

    /**
     * Clears the gyro count, sums and biases so that the next still samples start a new average.
     */
    void resetGyroCalibration() {
        sumGyro = 0;
        biases_gyros = new double[3];
        gyro_x_sum = 0;
        gyro_y_sum = 0;
        gyro_z_sum = 0;
    }

    /**
     * Returns the live array, not a copy.
     */
    private double[] getGyroCalibrationValue() {
        return biases_gyros;
    }


    /**
     * Source of the settings, the firmware revision and the kit objects used throughout; set once
     * in the constructor.
     */
    private DigipenData digipenData;

    //Calibration-Vars:
    private int sumGyro = 0;
    /**
     * Number of magnetometer samples counted so far and the next write index into the raw arrays.
     * It can drop after pruning or return to 0 on reset; with sumGyro above, these counters drive
     * all progress values.
     */
    private int sumMagn = 0;
    /**
     * Failed live checks since the last popup, cycling from 0 to 3.
     */
    private int sumMagnFailures = 0;

    //Values for Calibration:
    private double[] biases_gyros = new double[3];

    /**
     * Running sums of the accepted gyro readings, divided by the target count to give
     * biases_gyros.
     */
    private double gyro_x_sum = 0;
    private double gyro_y_sum = 0;
    private double gyro_z_sum = 0;

    //Values for magnetometer calibration:
    private double[] max_compass = {0, 0, 0};
    /**
     * With max_compass above, the last filtered extremes per axis from
     * calculateMagnetometerCalibration; they are logged when the live check aborts.
     */
    private double[] min_compass = {0, 0, 0};
    /**
     * Offsets at 0 to 2 and scale factors at 3 to 5; returned by reference.
     */
    private double[] parameters_compass = new double[6];

    /**
     * Boxed Double, so null marks unfilled or pruned slots. The three arrays are kept aligned by
     * index, so one position holds one x, y, z sample.
     */
    private Double[] magn_x_raw = new Double[NUMBER_OF_MAGN_EXAMPLES];
    private Double[] magn_y_raw = new Double[NUMBER_OF_MAGN_EXAMPLES];
    private Double[] magn_z_raw = new Double[NUMBER_OF_MAGN_EXAMPLES];

    /**
     * True until the halfway acknowledgement has been requested.
     */
    private boolean firstMagnoStop = true;

    //THRESHOLDS:
    private double MOVING_THRESHOLD_MAGN = 1.0;
    /**
     * Motion thresholds, compared strictly with WX on older firmware and with MOTION on 2.7.0 and
     * above. The gyro phase uses readings at or below its threshold, and the magnetometer phase
     * uses readings above its threshold.
     */
    private double MOVING_THRESHOLD_GYRO = 0.5;
    private double MOVING_THRESHOLD_MAGN_SF20 = 0.9;
    private double MOVING_THRESHOLD_GYRO_SF20 = 0.01;

    final String CALIB_DATATRANSFER_MAGN = "calibDataTransferMagn";
    final String CALIB_DATATRANSFER_GYRO = "calibDataTransferGyro";


    /**
     * Value and index of the largest and smallest entries from one scan of an axis array.
     */
    class ArrayMaxima {
        double maxima;
        int maxima_position;
        double minima;
        int minima_position;

        ArrayMaxima(double maxima, int maxima_position, double minima, int minima_position) {
            this.maxima = maxima;
            this.maxima_position = maxima_position;
            this.minima = minima;
            this.minima_position = minima_position;
        }
    }

    /**
     * Reports ERROR with progress 0 and leaves calibration; the counters and sample arrays are
     * left as they are.
     */
    @Override
    public void onTimeOut(String timedOutCheckerName, int timeOutInMilliSeconds, int timeoutCount) {
        digipenData.digipenKit.digipenDataTransfer.onDigipenCalibration(CalibrationState.ERROR, 0.0, calibrationAction);
        Logger.log(true, "CalibrationMode: Calibration timed out: " + timedOutCheckerName);
        doCalibrate(false);
    }

    /**
     * Read on every gyro call, so a change applies at once, including to the divisor of the
     * running averages.
     */
    public void setNumberOfGyroExamples(int NUMBER_OF_GYRO_EXAMPLES) {
        this.NUMBER_OF_GYRO_EXAMPLES = NUMBER_OF_GYRO_EXAMPLES;
    }
    /**
     * Changes the target count and the halfway point at once, but the raw arrays keep their length
     * until resetMagnetometerCalibration allocates new ones, and NUMBER_TO_RESET keeps its initial
     * value.
     */
    public void setNumberOfMagnetometerExamples(int NUMBER_OF_MAGN_EXAMPLES) {
        this.NUMBER_OF_MAGN_EXAMPLES = NUMBER_OF_MAGN_EXAMPLES;
    }

    /**
     * The gyro limits are read only in the final gyro check.
     */
    public void setGyroMinBias(double GYRO_MIN_BIAS) {
        this.GYRO_MIN_BIAS = GYRO_MIN_BIAS;
    }
    public void setGyroMaxBias(double GYRO_MAX_BIAS) {
        this.GYRO_MAX_BIAS = GYRO_MAX_BIAS;
    }

    /**
     * Used in the final magnetometer check and as the base that calculateBias widens for early
     * live checks.
     */
    public void setMagnetometerMinBias(double MAGNETOMETER_MIN_BIAS) {
        this.MAGNETOMETER_MIN_BIAS = MAGNETOMETER_MIN_BIAS;
    }
    public void setMagnetometerMaxBias(double MAGNETOMETER_MAX_BIAS) {
        this.MAGNETOMETER_MAX_BIAS = MAGNETOMETER_MAX_BIAS;
    }

    /**
     * Static defaults shared by every instance. They fill the layout slots that calibration does
     * not measure, such as indices 3 to 5 and 13 to 15, and resetCalibrationData sends all of
     * them.
     */
    public static float bax = 0.0f;
    public static float bay = 0.0f;
    public static float baz = 0.0f;
    public static float sax = 1.0f;
    public static float say = 1.0f;
    public static float saz = 1.0f;

    /**
     * Copied unchanged into indices 6 to 9 of calibrationValues.
     */
    public static float sgx = 1.0f;
    public static float sgy = 1.0f;
    public static float sgz =1.0f;
    public static float scm = 1.0f;

    /**
     * Gyro bias defaults, read only by resetCalibrationData; measured biases come from
     * biases_gyros.
     */
    public static float bgx = 0.0f;
    public static float bgy = 0.0f;
    public static float bgz = 0.0f;

    /**
     * Magnetometer scale defaults, read only by resetCalibrationData.
     */
    public static float smx = 1.0f;
    public static float smy = 1.0f;
    public static float smz =1.0f;

    /**
     * Magnetometer offset defaults, read only by resetCalibrationData.
     */
    public static float bmx = 0.0f;
    public static float bmy = 0.0f;
    public static float bmz = 0.0f;

    /**
     * The values from here to beta_2 appear only in the 33-value layout, at indices 19 to 31.
     */
    public static float gf = 9.813f;
    public static float q_p = 0.15f;
    public static float q_v = 0.5f;
    public static float q_a = 0.025f;
    public static float q_g = 0.1f;
    public static float q_m = 0.05f;

    public static float r_a = 15f;
    public static float r_g = 0.5f;
    public static float r_m = 0.5f;
    public static float r_v = 0.5f;
    public static float r_p = 0.01f;

    public static float beta_1 = 10.0f;
    public static float beta_2 = 100.0f;
}
