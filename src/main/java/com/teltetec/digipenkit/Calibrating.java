/*
 * Handles device events while a pen calibration runs. Incoming stream bytes are parsed only after
 * a sample rate and a mask are set. Each received data batch is checked against the calibration
 * mask and passed to calibrateDigipen when it matches. The SF20 element set is used for firmware
 * 2.7.0 or newer, and the older set otherwise. When the stream stops, doCalibrate(false) is
 * called.
 */
package com.teltetec.digipenkit;

import android.bluetooth.BluetoothGatt;

import java.util.HashMap;
import java.util.Objects;

class Calibrating extends DigipenKitState {

    @Override
    void do_onEntry() {
        Logger.log(false, "onEntry: " + this.getClass().getSimpleName());
        DigipenKitLog.log(DigipenKitLogLevel.INFO, this.getClass(), "onEntry");
    }

    @Override
    void do_onExit() {
        Logger.log(false, "onExit: " + this.getClass().getSimpleName());
        DigipenKitLog.log(DigipenKitLogLevel.INFO, this.getClass(), "onExit");

    }

    @Override
    void do_on_streamDataChanged(byte[] value, BluetoothGatt gatt) {
        // A zero sample rate or an empty mask means no value count can be taken from settings, so
        // the packet is dropped.
        if (settings.sampleRate == 0 || Objects.equals(settings.mask, "")) {
            return;
        }
        int valueCount = settings.getValueRate();
        super.readHIDStreamData(value, valueCount);
    }

    @Override
    void do_on_dataReceived() {
        try {

            // A compare result of 0 counts as new hardware, so firmware "2.7.0" takes this branch
            // and "2.6.9" takes the older one.
            if (Version.compare(digipenData.deviceInformation.firmwareRevision, "2.7.0") >= 0) {
                // Use new Digipen HW / Device
                HashMap<DigipenData.PenDataEnum_SF20, DigipenDataElement> penDataList = this.digipenKit.streamData.penDataList;
                // A missing or empty batch is skipped, so the calibration only checks data that
                // holds elements.
                if (penDataList == null || penDataList.size() == 0) return;

                if (digipenCalibration.checkCalibrationMask_SF20(penDataList)) {
                    // A failure inside calibrateDigipen is only logged, and the state does not
                    // change.
                    try {
                        digipenCalibration.calibrateDigipen();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger.log(false, "no Data");
                        DigipenKitLog.log(DigipenKitLogLevel.INFO, this.getClass(), "No data: " + e.getMessage());
                    }
                }
            } else {

                HashMap<DigipenData.PenDataEnum, DigipenDataElement> penDataList = this.digipenKit.streamData.penDataList;
                if (penDataList == null || penDataList.size() == 0) return;

                if (digipenCalibration.checkCalibrationMask(penDataList)) {
                    try {
                        digipenCalibration.calibrateDigipen();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger.log(false, "no Data");

                        DigipenKitLog.log(DigipenKitLogLevel.INFO, this.getClass(), "No data: " + e.getMessage());
                    }
                }
            }

        } catch (Exception e) {
            // Other failures, such as reading the firmware revision, are logged as errors and
            // reported through errorCallback with a localized message.
            DigipenKitLog.log(DigipenKitLogLevel.ERROR, this.getClass(), "Error while sending data to execution class: " + e.getMessage());

            errorCallback(e, digipenKit.context.getString(R.string.error_sending_data_exc));
        }
    }

    @Override
    void do_on_streamStopped(int cmd_id) {
        digipenCalibration.doCalibrate(false);
    }
}
