package com.teltetec.digipenkit;

/* The pen restarts after the update: the app is told, and the kit waits for a new connect. */
class LeaveFirmwareUpdate extends DigipenKitState {

    @Override
    void do_onEntry() {
        Logger.log(false, "onEntry: " + getClass().getSimpleName());
        DigipenKitLog.log(DigipenKitLogLevel.INFO, getClass(), "onEntry");
        digipenKit.digipenDataTransfer.onDigipenFirmwareUpdate(Settings.SettingsReturn.FIRMWARE_ENDED, 0);
        mContext.setState(new Disconnected());
    }

    @Override
    void do_onExit() {
        Logger.log(false, "onExit: " + getClass().getSimpleName());
        DigipenKitLog.log(DigipenKitLogLevel.INFO, getClass(), "onExit");
    }
}
