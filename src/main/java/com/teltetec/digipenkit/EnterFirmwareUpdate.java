/*
 * Carries the kit through the pen's firmware install, from the pen's acknowledgement until the
 * link drops. Stream notifications and decoded samples are dropped, and only a disconnect moves
 * on, to LeaveFirmwareUpdate, which tells the app that the update ended and then returns to
 * Disconnected.
 */
package com.teltetec.digipenkit;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;

/* State from the pen's ACK of ENTER_FIRMWARE_UPGRADE until the first firmware is announced. */
class EnterFirmwareUpdate extends DigipenKitState {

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

    @Override
    void do_on_streamDataChanged(byte[] byteArray, BluetoothGatt gatt) {
        //ignore
    }

    @Override
    void do_on_dataReceived() {
        //ignore
    }

    @Override
    void do_on_connectionStateChange(BluetoothGatt mGatt, int status, int newState) {
        // Other link states are ignored, so the pen's restart is noticed only through its
        // disconnect.
        if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            mContext.setState(new LeaveFirmwareUpdate());
        }
    }
}
