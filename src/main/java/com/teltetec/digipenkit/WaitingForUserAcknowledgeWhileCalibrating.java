package com.teltetec.digipenkit;

import android.bluetooth.BluetoothGatt;

/**
 * Halfway through the magnetometer step: the stream stops until the user has turned the pen and
 * the app starts the stream again.
 */
class WaitingForUserAcknowledgeWhileCalibrating extends DigipenKitState {

    @Override
    void do_onEntry() {
        Logger.log(false, "onEntry: " + getClass().getSimpleName());
        DigipenKitLog.log(DigipenKitLogLevel.INFO, getClass(), "onEntry");
        digipenCalibration.calibrationAction = DigipenCalibration.CalibrationAction.WAIT_FOR_USER_ACKNOWLEDGE;
        settings.sendSettingsTransaction(Settings.STOP_STREAM);
    }

    @Override
    void do_onExit() {
        Logger.log(false, "onExit: " + getClass().getSimpleName());
        DigipenKitLog.log(DigipenKitLogLevel.INFO, getClass(), "onExit");
    }

    @Override
    void do_on_streamDataChanged(byte[] byteArray, BluetoothGatt gatt) {
        //ignore
    }

    @Override
    void do_on_dataReceived() {
        //ignore
    }

    /**
     * The app's START_STREAM is the user's acknowledgement.
     */
    @Override
    void do_on_streamStarted(int cmd_id) {
        digipenCalibration.calibrationAction = DigipenCalibration.CalibrationAction.NONE;
        mContext.setState(new Calibrating());
    }
}
