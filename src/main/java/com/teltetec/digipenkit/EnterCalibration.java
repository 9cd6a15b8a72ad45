/*
 * Prepares the pen for calibration and hands over to Calibrating once streaming starts. On entry
 * the calibration values are reset and the stored calibration data is asked to be reset. That
 * reset's confirmation sends the calibration mask, the pen's echo of the mask confirms it, and the
 * stream-start confirmation switches states. Each request that waits for a callback arms a
 * one-second timer under the name kept in actualPackageName, and onTimeOut resends the same
 * request until the retry limit, then disconnects.
 */
package com.teltetec.digipenkit;

import android.os.SystemClock;

import java.util.Arrays;

class EnterCalibration extends DigipenKitState implements Logger.TimeOutChecker.LoggerCallback {
    private final String CALIB_SET_MASK = "calibSetMask";
    private final String CALIB_START_STREAM = "calibStartStream";

    private String actualPackageName;
    private Logger.TimeOutChecker timeOutChecker =  new Logger.TimeOutChecker(this);


    @Override
    void do_onEntry(){
        Logger.log(false, "------------------------------");
        Logger.log(false, "CalibrationMode: Enter the Calibration...");
        Logger.log(false, "------------------------------");
        DigipenKitLog.log(DigipenKitLogLevel.INFO, this.getClass(), "Calibation mode: Enter the calibration...");

        resetCalibrationValues();

        // Streaming and sending are flagged before the reset request, whose confirmation arrives
        // in do_on_setCalib.
        digipenCalibration.streamData = true;
        digipenCalibration.sendData = true;
        digipenCalibration.resetCalibrationData();
    }


    @Override
    void do_on_setCalib(int cmd_id){
        Logger.log(false, "[callback] Calibration data successfully reset.");
        DigipenKitLog.log(DigipenKitLogLevel.INFO, this.getClass(), "[callback] Calibration data successfully reset.");
        // Blocks the calling thread for half a second before the mask request goes out.
        SystemClock.sleep(500);
        on_changeMask(DigipenCalibration.CALIBRATION_MASK);
    }


    @Override
    void do_onExit(){
        Logger.log(false, "onExit: " + this.getClass().getSimpleName());
        DigipenKitLog.log(DigipenKitLogLevel.INFO, this.getClass(), "onExit");
    }

    /**
     * Puts calibration back at STEP_1 with no pending action and zero progress, and clears the
     * gyro and magnetometer calibration.
     */
    private void resetCalibrationValues(){
        digipenCalibration.calibrationState = DigipenCalibration.CalibrationState.STEP_1;
        digipenCalibration.calibrationAction = DigipenCalibration.CalibrationAction.NONE;
        digipenCalibration.progress = 0.0;

        digipenCalibration.resetGyroCalibration();
        digipenCalibration.resetMagnetometerCalibration();
    }



    @Override
    boolean do_on_changeMask(String stringMask){
        // The computed bytes are kept on the kit, so the echo comparison in do_on_getMask and
        // every retry use the same mask.
        digipenKit.byteMask = settings.calculateMask(stringMask);

        Settings.SettingsReturn returnValueSetSettings = settings.sendSettingsTransaction(Settings.SET_MASK, digipenKit.byteMask);

        // Both outcomes arm the same timer; the return value only tells the caller whether the
        // write went out now.
        if (returnValueSetSettings == Settings.SettingsReturn.OK) {
            // result is in callback ==> do_on_getMask
            actualPackageName = CALIB_SET_MASK;
            timeOutChecker.check(actualPackageName, 1000);
            return true;

        } else {
            Logger.log(false, "Waiting for ble-slot for writing CHAR_MASK for calibration" + returnValueSetSettings.name());
            DigipenKitLog.log(DigipenKitLogLevel.INFO, this.getClass(), "Waiting for ble-slot for writing CHAR_MASK for calibration " + returnValueSetSettings.name() + ".");
            // The CALIB_SET_MASK timeout resends the mask once the slot may be free.
            actualPackageName = CALIB_SET_MASK;
            timeOutChecker.check(actualPackageName, 1000);
            return false;
        }
    }


    @Override
    void do_on_getMask(int cmd_id, byte[] payLoad){
        timeOutChecker.itIsDone(actualPackageName);

        // The pen's echo must match the sent mask byte for byte before the mask is saved and the
        // stream is started.
        if (Arrays.equals(payLoad, digipenKit.byteMask)) {
            settings.saveMask(payLoad);

            Logger.log(false, "[callback] Masks are synced, the new mask is " + settings.mask);
            DigipenKitLog.log(DigipenKitLogLevel.INFO, this.getClass(), "[callback] Masks are synched. The new mask is " + settings.mask + ".");
            digipenKit.digipenDataTransfer.onDigipenSettingsChange(cmd_id, true, settings.mask);

            // calculateDataRate runs before CALIBRATION_INIT_FINISHED is reported.
            calculateDataRate(cmd_id);
            digipenKit.digipenDataTransfer.onDigipenSettingsChange(Settings.CALIBRATION_INIT_FINISHED, true, "");
            // status is only logged; a failed START_STREAM is retried by the CALIB_START_STREAM
            // timeout.
            Settings.SettingsReturn status = digipenData.settings.sendSettingsTransaction(Settings.START_STREAM);
            // result is callback ==> do_on_streamStarted
            actualPackageName = CALIB_START_STREAM;
            timeOutChecker.check(actualPackageName, 1000);
            Logger.log(false, "[callback] CalibrationMode: calibration mode initialized -> Start Stream: " + status);
            DigipenKitLog.log(DigipenKitLogLevel.INFO, this.getClass(), "[callback] CalibrationMode: calibration initialized -> start stream: " + status + ".");

        } else {
            Logger.log(false, "[callback] Masks are not synced, setting the required mask: " + settings.mask);
            DigipenKitLog.log(DigipenKitLogLevel.INFO, this.getClass(), "[callback] Masks are noch synched. Setting the required mask: " + settings.mask + ".");
            // The CALIB_SET_MASK timeout was cleared above and starts again for this resend.
            timeOutChecker.check(actualPackageName, 1000);
            settings.sendSettingsTransaction(Settings.SET_MASK, digipenKit.byteMask);
        }
    }


    @Override
    void do_on_streamStarted(int cmd_id){
        timeOutChecker.itIsDone(actualPackageName);

        Logger.log(false, "[callback] Starting digipen stream");
        DigipenKitLog.log(DigipenKitLogLevel.INFO, this.getClass(), "[callback] Starting digipen stream..");
        // The state switch runs Calibrating's onEntry first. The ten-second gyro timer on the
        // calibration object's own checker is armed after that.
        mContext.setState(new Calibrating());
        digipenCalibration.actualPackageName = "calibDataTransferGyro";
        digipenCalibration.timeOutChecker.check(digipenCalibration.actualPackageName, 10000);
    }


    @Override
    public void onTimeOut(String checkerName, int timeInMilliSeconds, int timeOutCounter) {
        Settings.SettingsReturn settingsReturn;

        switch(checkerName){
            case CALIB_SET_MASK:
                settingsReturn = settings.sendSettingsTransaction(Settings.SET_MASK, digipenKit.byteMask);
                Logger.log(false, checkerName + " timed out for " + timeOutCounter + " times. Retry: " + settingsReturn);
                DigipenKitLog.log(DigipenKitLogLevel.INFO, this.getClass(), checkerName + " timed out for " + timeOutCounter + " times. Retry: " + settingsReturn);
                // Each timeout resends first, then re-arms with the same delay while
                // timeOutCounter is at most 10. A counter of 11 still resends but then
                // disconnects.
                if(timeOutCounter <= 10) {
                    timeOutChecker.check(checkerName, timeInMilliSeconds);
                } else {
                    super.on_disconnect();
                }
                break;
                // The stream start request follows the same retry rule as the mask.
                case CALIB_START_STREAM:
                settingsReturn = digipenData.settings.sendSettingsTransaction(Settings.START_STREAM);
                Logger.log(false, checkerName + " timed out for " + timeOutCounter + " times. Retry: " + settingsReturn);
                DigipenKitLog.log(DigipenKitLogLevel.INFO, this.getClass(), checkerName + " timed out for " + timeOutCounter + " times. Retry: " + settingsReturn);
                if(timeOutCounter <= 10) {
                    timeOutChecker.check(checkerName, timeInMilliSeconds);
                } else {
                    super.on_disconnect();
                }
                break;
            // Any other timer name is only logged, with no retry or state change.
            default:
                Logger.log(false, "No timeout implementation for:" + checkerName);
                DigipenKitLog.log(DigipenKitLogLevel.INFO, this.getClass(), "No timeout implementation for '" + checkerName + "'.");
        }
    }
}
