package com.teltetec.digipenkit;

import android.bluetooth.BluetoothGatt;

import java.util.Arrays;
import java.util.Objects;

/**
 * The pen is set up: stream data goes to the app, and the mask can be changed.
 */
class Connected extends DigipenKitState {

    @Override
    void do_onEntry() {
        Logger.log(false, "onEntry: " + getClass().getSimpleName());
        DigipenKitLog.log(DigipenKitLogLevel.INFO, getClass(), "onEntry");
        digipenData.deviceInformation.setIsConnected(true);
    }

    @Override
    void do_onExit() {
        Logger.log(false, "onExit: " + getClass().getSimpleName());
        DigipenKitLog.log(DigipenKitLogLevel.INFO, getClass(), "onExit");
    }

    @Override
    void do_on_streamDataChanged(byte[] value, BluetoothGatt gatt) {
        // Decoded as in Calibrating: nothing before a sample rate and a mask are known.
        if (settings.sampleRate == 0 || Objects.equals(settings.mask, "")) {
            return;
        }
        super.readHIDStreamData(value, settings.getValueRate());
    }

    @Override
    void do_on_dataReceived() {
        if (!digipenKit.pauseStream) {
            digipenKit.digipenDataTransfer.onDigipenDataTransfer(digipenKit.streamData, null);
        }
    }

    /**
     * The new mask also becomes INITIAL_MASK, so leaving a calibration restores it. The pen's ACK
     * leads to a get mask, answered in do_on_getMask.
     */
    @Override
    boolean do_on_changeMask(String stringMask) {
        digipenKit.byteMask = settings.calculateMask(stringMask);
        digipenKit.INITIAL_MASK = stringMask;
        return settings.sendSettingsTransaction(Settings.SET_MASK, digipenKit.byteMask) == Settings.SettingsReturn.OK;
    }

    @Override
    void do_on_getMask(int cmd_id, byte[] payLoad) {
        if (Arrays.equals(payLoad, digipenKit.byteMask)) {
            settings.saveMask(payLoad);
            Logger.log(false, "[callback] Masks are synced, the new mask is " + settings.mask);
            DigipenKitLog.log(DigipenKitLogLevel.INFO, getClass(), "[callback] Masks are synched. The new mask is " + settings.mask + ".");
            digipenKit.digipenDataTransfer.onDigipenSettingsChange(cmd_id, true, settings.mask);
            calculateDataRate(cmd_id);
        } else {
            Logger.log(false, "[callback] Masks are not synced, setting the required mask: " + settings.mask);
            DigipenKitLog.log(DigipenKitLogLevel.INFO, getClass(), "[callback] Masks are not synched. Setting the required mask: " + settings.mask + ".");
            settings.sendSettingsTransaction(Settings.SET_MASK, digipenKit.byteMask);
        }
    }

    @Override
    void do_on_streamStarted(int cmd_id) {
        digipenKit.digipenDataTransfer.onDigipenSettingsChange(cmd_id, true, "");
    }

    @Override
    void do_on_streamStopped(int cmd_id) {
        digipenKit.digipenDataTransfer.onDigipenSettingsChange(cmd_id, true, "");
    }
}
