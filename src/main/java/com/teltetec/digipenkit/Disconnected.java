package com.teltetec.digipenkit;

import android.bluetooth.BluetoothDevice;

/**
 * Start state and the state after every lost or closed link: only a connect is accepted here.
 */
class Disconnected extends DigipenKitState {

    @Override
    void do_onEntry() {
        Logger.log(false, "onEntry: " + getClass().getSimpleName());
        DigipenKitLog.log(DigipenKitLogLevel.INFO, getClass(), "onEntry");
        digipenData.deviceInformation.setIsConnected(false);
    }

    @Override
    void do_onExit() {
        Logger.log(false, "onExit: " + getClass().getSimpleName());
        DigipenKitLog.log(DigipenKitLogLevel.INFO, getClass(), "onExit");
    }

    /**
     * Opens GATT with the kit's callback; the connected link arrives in on_connectionStateChange.
     */
    @Override
    boolean do_on_connect(BluetoothDevice device) {
        digipenKit.bluetoothDevice = device;
        digipenData.deviceInformation.setBleName(device.getName());
        digipenKit.mGatt = device.connectGatt(digipenKit.context, false, digipenKit.gattCallback);
        return digipenKit.mGatt != null;
    }
}
