package com.teltetec.digipenkit;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;

/* State while firmware packages are sent; the pen acknowledges each package. */
class UpdatingFirmware extends DigipenKitState {

    @Override
    void do_onEntry() {
        Logger.log(false, "onEntry: " + getClass().getSimpleName());
        DigipenKitLog.log(DigipenKitLogLevel.INFO, getClass(), "onEntry");
    }

    @Override
    void do_onExit() {
        Logger.log(false, "onExit: " + getClass().getSimpleName());
        DigipenKitLog.log(DigipenKitLogLevel.INFO, getClass(), "onExit");
    }

    /* Here Firmware receive will be done. */
    @Override
    void do_on_streamDataChanged(byte[] value, BluetoothGatt mGatt) {
        // The first byte is the ACK code. An empty value array throws here.
        if( value[0] == Settings.Transaction.RESPOND_ACK ) {
            String packageName = digipenData.digipenFirmware.actualPackageName;
            // The acknowledged package is marked done before the next one is sent. That way its
            // timeout cannot fire while the next package is in flight.
            digipenData.digipenFirmware.timeOutChecker.itIsDone(packageName);
            digipenData.digipenFirmware.sendFirmwarePackage();
        } else {
            /* Answer is not ACK ... */
            DigipenKitLog.log(DigipenKitLogLevel.WARNING, getClass(), "do_on_stramDataChanged: NO ACK");
        }
    }

    @Override
    void do_on_connectionStateChange(BluetoothGatt mGatt, int status, int newState) {
        // Only a disconnect is handled in this state; other states and the status are ignored.
        if(newState == BluetoothProfile.STATE_DISCONNECTED) {
            mContext.setState(new LeaveFirmwareUpdate());
            // The calibration is no longer marked as the current calibration data after an update
            // was interrupted.
            digipenCalibration.calibrationData.isActualCalibrationData = false;
        }
    }


}
