/*
 * Drives the pen out of calibration mode as a chain of BLE requests, each guarded by a 1-second
 * retry timer. Entry sends STOP_STREAM, and its answer in do_on_streamStopped closes that timer
 * and asks settings.changeMask for the mask saved before calibration, or else the default one.
 * do_on_changeMask computes and writes a mask, and do_on_getMask compares the pen's read-back with
 * it. On a match, a FINISHED calibration is written with setCalibrationData, and do_on_setCalib
 * then returns the context to Connected; any other calibration state is cancelled into Connected
 * at once. The field actualPackageName names the pending timer, and onTimeOut resends the matching
 * request until the counter passes 10, then disconnects.
 */
package com.teltetec.digipenkit;

import android.bluetooth.BluetoothGatt;
import android.os.SystemClock;

import java.util.Arrays;
import java.util.Objects;

class LeaveCalibration extends DigipenKitState implements Logger.TimeOutChecker.LoggerCallback {
    /**
     * Calls back onTimeOut of this state, on the timer's own thread, for each check that is not
     * marked done within its time.
     */
    private Logger.TimeOutChecker timeOutChecker = new Logger.TimeOutChecker(this);

    /**
     * Name of the check currently pending; itIsDone always closes whichever name is stored here,
     * so it must be set before the matching check starts.
     */
    private String actualPackageName;
    /**
     * Both names must stay final with literal values, since onTimeOut uses them as switch case
     * labels.
     */
    private  final String LEAVE_CALIB_STOP_STREAM = "leaveCalibStopStream";
    private final String LEAVE_CALIB_SET_MASK = "leaveCalibSetMask";

    @Override
    void do_onEntry(){
        Logger.log(false, "onEntry: LeaveCalibration");
        Logger.log(false, "------------------------------");
        Logger.log(false, "CalibrationMode: Leave the Calibration...");
        Logger.log(false, "------------------------------");
        DigipenKitLog.log(DigipenKitLogLevel.INFO, getClass(), "onEntry");
        DigipenKitLog.log(DigipenKitLogLevel.INFO, getClass(), "Calibration mode: Leave the calibration...");
        // STOP_STREAM is the request retried under LEAVE_CALIB_STOP_STREAM, and
        // do_on_streamStopped answers it.
        settings.sendSettingsTransaction(Settings.STOP_STREAM);
        // Each check under a name raises that name's counter in the checker, and nothing here
        // resets it, so the 10-try limit in onTimeOut counts every check of the name for the life
        // of this state object.
        actualPackageName = LEAVE_CALIB_STOP_STREAM;
        timeOutChecker.check(actualPackageName, 1000);
    }

    @Override
    void do_onExit(){
        Logger.log(false, "onExit: " + this.getClass().getSimpleName());
        DigipenKitLog.log(DigipenKitLogLevel.INFO, getClass(), "onExit");
    }

    @Override
    void do_on_streamStopped(int cmd_id){
        Logger.log(false, "[callback] CalibrationMode: Stream stopped");
        DigipenKitLog.log(DigipenKitLogLevel.INFO, getClass(), "[callback] Calibration mode: Stream stopped.");
        // Done must be marked before resetCalibrationState, while actualPackageName still names
        // the stop-stream check; do_on_changeMask later switches the field to the mask check.
        timeOutChecker.itIsDone(actualPackageName);
        resetCalibrationState();
    }

    /**
     * A false return from settings.changeMask is not logged and starts no retry from this method;
     * only a true return is logged.
     */
    private void resetCalibrationState() {
        //reset the mask to the previous one which has been set, else to the default one
        if(!Objects.equals(digipenKit.INITIAL_MASK, "")) {
            Logger.log(false,"CalibrationMode: Resetting the mask to the previous one...");
            DigipenKitLog.log(DigipenKitLogLevel.INFO, getClass(), "Calibration mode: Resetting the mask to the previous one...");
            if(settings.changeMask(digipenKit.INITIAL_MASK)) {
                Logger.log(false, "CalibrationMode: Request (initial mask) successfully send to the digipen");
                DigipenKitLog.log(DigipenKitLogLevel.INFO, getClass(), "Calibration mode: Request successfully sent to the digipen.");
            }
        } else {
            Logger.log(true, "CalibrationMode: No mask found, Resetting to the default one");
            DigipenKitLog.log(DigipenKitLogLevel.INFO, getClass(), "Calibration mode: No mask found, resetting to the default one.");
            if(settings.changeMask(digipenKit.DEFAULT_MASK)) {
                Logger.log(false,"CalibrationMode: Request successfully send to the digipen");
                DigipenKitLog.log(DigipenKitLogLevel.INFO, getClass(), "Calibration mode: Request (default mask) successfully sent to the digipen.");
            }
        }
    }

    @Override
    boolean do_on_changeMask(String stringMask) {
        // byteMask is kept on digipenKit so do_on_getMask can compare the read-back with it and
        // onTimeOut can resend it.
        digipenKit.byteMask = settings.calculateMask(stringMask);
        // The timer is armed before the send, so even a send refused for lack of a free slot is
        // retried by onTimeOut after 1 s.
        actualPackageName = LEAVE_CALIB_SET_MASK;
        timeOutChecker.check(actualPackageName, 1000);

        //request writing the mask; fails if no ble slot is free
        if(settings.sendSettingsTransaction(Settings.SET_MASK, digipenKit.byteMask) == Settings.SettingsReturn.OK) return true;
        // else
        Logger.log(false, "Waiting for ble-slot for writing CHAR_MASK for calibration");
        DigipenKitLog.log(DigipenKitLogLevel.INFO, getClass(), "Waiting for ble-slot for writing CHAR_MASK for calibration.");
        // false tells the caller the write was not sent yet; the armed timer is what resends it.
        return false;
    }

    @Override
    void do_on_getMask(int cmd_id, byte[] payLoad) {
        // Every answer ends the pending mask check; a mismatch starts it again for the resend.
        timeOutChecker.itIsDone(actualPackageName);
        //read the mask from the digipen and compare it with the requested mask
        if(Arrays.equals(payLoad, digipenKit.byteMask)){
            // Masks are are identical
            settings.saveMask(payLoad);
            Logger.log(false, "[callback] Masks are synced, the new mask is "+ settings.mask);
            DigipenKitLog.log(DigipenKitLogLevel.INFO, getClass(), "[callback] Masks are synched. The new mask is " + settings.mask + ".");
            // The app learns the applied mask before the calibration outcome is handled below.
            digipenKit.digipenDataTransfer.onDigipenSettingsChange(cmd_id, true, settings.mask);

            calculateDataRate(cmd_id);

            // Any state other than FINISHED is turned into ERROR, so the branch below has two
            // outcomes: FINISHED writes the calibration data, whose answer arrives in
            // do_on_setCalib, and everything else is cancelled.
            if(digipenCalibration.calibrationState != DigipenCalibration.CalibrationState.FINISHED) {
                digipenCalibration.calibrationState = DigipenCalibration.CalibrationState.ERROR;
            }
            SystemClock.sleep(200);
            if(digipenCalibration.calibrationState == DigipenCalibration.CalibrationState.FINISHED) {
                digipenCalibration.setCalibrationData();
            } else {
                cancelCalibration(); //otherwise we will never be able to leave the calibration
            }
        }
        else{
            // Masks are not identical or undefined (default state)
            Logger.log(false, "[callback] Masks are not synced, setting the required mask: " + settings.mask);
            DigipenKitLog.log(DigipenKitLogLevel.INFO, getClass(), "[callback] Masks are not synched. Setting the required mask: " + settings.mask);
            // Re-arms the mask check before resending, so this resend is retried too if no answer
            // comes; each re-arm also raises the counter that onTimeOut compares with 10.
            timeOutChecker.check(actualPackageName, 1000);
            settings.sendSettingsTransaction(Settings.SET_MASK, digipenKit.byteMask);
        }
    }

    /**
     * Leaves to Connected first, then reports the calibration state to the app, which is ERROR
     * here since do_on_getMask is the only caller.
     */
    private void cancelCalibration() {
        mContext.setState(new Connected());
        digipenKit.digipenDataTransfer.onDigipenCalibration(digipenCalibration.calibrationState, digipenCalibration.progress, digipenCalibration.calibrationAction);
        Logger.log(false, "[callback] Calibration canceled");
        DigipenKitLog.log(DigipenKitLogLevel.INFO, getClass(), "[callback] Calibration canceled.");
    }

    @Override
    void do_on_setCalib(int cmd_id) {
        // Answers setCalibrationData: the context returns to Connected and the app gets both the
        // calibration result and the new calibration text as a settings change.
        mContext.setState(new Connected());
        digipenKit.digipenDataTransfer.onDigipenCalibration(digipenCalibration.calibrationState, digipenCalibration.progress, digipenCalibration.calibrationAction);
        Logger.log(false, "[callback] Calibration data successfully set. New calibration data is: "+ digipenCalibration.calibrationData.calibrationDataAsText);
        DigipenKitLog.log(DigipenKitLogLevel.INFO, getClass(), "[callback] Calibration data successfully set. New calibration data is: " + digipenCalibration.calibrationData.calibrationDataAsText + ".");
        digipenKit.digipenDataTransfer.onDigipenSettingsChange(cmd_id, true, digipenCalibration.calibrationData.calibrationDataAsText);
    }

    /**
     * Stream data arriving while calibration is being left is dropped.
     */
    @Override
    void do_on_streamDataChanged(byte[] byteArray, BluetoothGatt gatt) {
        //ignore
    }

    @Override
    void do_on_dataReceived() {
        //ignore
    }

    /**
     * Runs on the checker's timer thread. For a known name it resends the matching request whether
     * or not the send succeeds and re-arms the name while the counter is at most 10; e.g. the
     * entry check times out with counter 1, is resent and re-armed as 2, and so on until a timeout
     * arriving with counter 11 disconnects instead.
     */
    @Override
    public void onTimeOut(String checkerName, int timeInMilliSeconds, int timeOutCounter) {
        Settings.SettingsReturn tryAgainReady;
        switch (checkerName){
            case LEAVE_CALIB_STOP_STREAM:
                tryAgainReady = settings.sendSettingsTransaction(Settings.STOP_STREAM);
                Logger.log(false, checkerName+" timed out for " + timeOutCounter + " times. Retry: " +tryAgainReady);
                DigipenKitLog.log(DigipenKitLogLevel.INFO, getClass(), checkerName+" timed out for " + timeOutCounter + " times. Retry: " + tryAgainReady);
                if (timeOutCounter <= 10) {
                    timeOutChecker.check(checkerName, timeInMilliSeconds);
                } else {
                    super.on_disconnect();
                }
                break;
            case LEAVE_CALIB_SET_MASK:
                tryAgainReady = settings.sendSettingsTransaction(Settings.SET_MASK, digipenKit.byteMask);
                Logger.log(false, checkerName+" timed out for " + timeOutCounter + " times. Retry: " +tryAgainReady);
                DigipenKitLog.log(DigipenKitLogLevel.INFO, getClass(), checkerName+" timed out for " + timeOutCounter + " times. Retry: " + tryAgainReady);
                if (timeOutCounter <= 10) {
                    timeOutChecker.check(checkerName, timeInMilliSeconds);
                } else {
                    super.on_disconnect();
                }
                break;
            // An unknown name is only logged and not re-armed, so its check ends here.
            default:
                Logger.log(false, "No timeout implementation for:" + checkerName);
                DigipenKitLog.log(DigipenKitLogLevel.INFO, getClass(), "No timeout implementation for '" + checkerName + "'.");
        }
    }
}
