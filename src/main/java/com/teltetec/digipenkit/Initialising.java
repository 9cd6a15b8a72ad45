/*
 * Runs the pen's start-up sequence after a BLE connection. A change of MTU starts service
 * discovery. The discovered characteristics are queued and read one at a time, each read callback
 * starting the next. Reads store device information and queue notification descriptors, which are
 * then written one at a time. After the last descriptor it sends a get-mask request and answers
 * replies with set-mask until the masks match. It then requests control parameters (firmware 2.7.0
 * and newer) and calibration. Each request is guarded by a named 1000 ms timer that resends on
 * expiry, and the calibration reply hands over to log transfer.
 */
package com.teltetec.digipenkit;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * Implements LoggerCallback so the shared timeOutChecker can call onTimeOut for the timers armed
 * in writeDescriptor, do_on_getMask and onTimeOut itself.
 */
class Initialising extends DigipenKitState implements Logger.TimeOutChecker.LoggerCallback {

    /**
     * FIFO of characteristics still to be read: add appends at the tail and take removes the head,
     * so reads follow the order in which do_on_serviceDiscovered queued them. readCharacteristics
     * checks the size before take, so take does not block here.
     */
    private final BlockingDeque<BluetoothGattCharacteristic> characteristicsDeque = new LinkedBlockingDeque<>();
    /**
     * Filled while characteristics are read, in read order: battery, then HID, then settings. It
     * is drained by writeDescriptor only after every characteristic has been read.
     */
    private final BlockingDeque<BluetoothGattDescriptor> descriptorsDeque = new LinkedBlockingDeque<>();

    /**
     * Timer names passed to timeOutChecker and matched again in onTimeOut's switch. Each is a
     * final String initialised with a literal, which makes it a compile-time constant and so
     * allowed as a case label.
     */
    private final String INIT_GET_MASK = "initGetMask";
    private final String INIT_SET_MASK = "initSetMask";
    private final String INIT_GET_CALIB = "initGetCalib";
    private final String INIT_GET_CONTROL = "initGetControl";

    /**
     * Name of the mask timer currently armed, either INIT_GET_MASK or INIT_SET_MASK. do_on_getMask
     * stops that timer by this name without knowing which request it is answering.
     */
    private String actualPackageName;

    /**
     * One checker serves all four timers, told apart by name. It reports expiries back to this
     * object through onTimeOut.
     */
    private Logger.TimeOutChecker timeOutChecker = new Logger.TimeOutChecker(this);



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

    /**
     * Discovery starts only after the MTU exchange has finished, so the whole read and descriptor
     * chain runs with the new MTU in place.
     */
    @Override
    void do_on_mtuChanged(BluetoothGatt gatt) {
        gatt.discoverServices();
    }

    @Override
    void do_on_descriptorWrite(BluetoothGattDescriptor descriptor, BluetoothGatt gatt) {
        UUID id = descriptor.getCharacteristic().getUuid();
        if (id.equals(digipenKit.CHAR_HID)) {
            Logger.log(false, "Descriptor for CHAR_HID written");
            DigipenKitLog.log(DigipenKitLogLevel.INFO, this.getClass(), "Descriptor for CHAR_HID written");
        } else if (id.equals(digipenKit.CHAR_SETTINGS)) {
            Logger.log(false, "Descriptor for CHAR_SETTINGS written");
            DigipenKitLog.log(DigipenKitLogLevel.INFO, this.getClass(), "Descriptor for CHAR_SETTINGS written");
        } else if (id.equals(digipenKit.CHAR_BATTERY_INFORMATION)){
            Logger.log(false, "Descriptor for CHAR_BATTERY_INFORMATION written");
            DigipenKitLog.log(DigipenKitLogLevel.INFO, this.getClass(), "Descriptor for CHAR_BATTERY_INFORMATION written");
        } else {
            Logger.log(false, "Some other descriptor written");
            DigipenKitLog.log(DigipenKitLogLevel.INFO, this.getClass(), "Some other descriptor written");
        }
        writeDescriptor(gatt);
    }

    @Override
    void do_on_serviceDiscovered(BluetoothGatt gatt, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            try {
                BluetoothGattService deviceService = gatt.getService(digipenKit.SERVICE_DEVICE_INFORMATION);
                BluetoothGattService hidService = gatt.getService(digipenKit.SERVICE_HID);
                BluetoothGattService batteryService = gatt.getService(digipenKit.SERVICE_BATTERY_INFO);
                // Both queues are cleared so a repeated discovery does not leave entries from an
                // earlier run in front of the new ones.
                characteristicsDeque.clear();
                descriptorsDeque.clear();

                // A missing service or characteristic throws here: either a NullPointerException
                // on the service, or a null that the deque refuses. The remaining adds in the same
                // block are then skipped. The HID and settings adds sit in their own blocks, so
                // one failure does not drop the others.
                try {
                    characteristicsDeque.add(deviceService.getCharacteristic(digipenKit.CHAR_DEVICE_INFORMATION_MANUFACTURER_NAME));
                    characteristicsDeque.add(deviceService.getCharacteristic(digipenKit.CHAR_DEVICE_INFORMATION_MODEL_NUMBER));
                    characteristicsDeque.add(deviceService.getCharacteristic(digipenKit.CHAR_DEVICE_INFORMATION_SERIAL_NUMBER));
                    characteristicsDeque.add(deviceService.getCharacteristic(digipenKit.CHAR_DEVICE_INFORMATION_FIRMWARE_REV));
                    characteristicsDeque.add(deviceService.getCharacteristic(digipenKit.CHAR_DEVICE_INFORMATION_HARDWARE_REV));
                    characteristicsDeque.add(deviceService.getCharacteristic(digipenKit.CHAR_DEVICE_INFORMATION_SOFTWARE_REV));
                    characteristicsDeque.add(deviceService.getCharacteristic(digipenKit.CHAR_DEVICE_INFORMATION_SYSTEM_ID));
                    characteristicsDeque.add(batteryService.getCharacteristic(digipenKit.CHAR_BATTERY_INFORMATION));
                } catch (Exception e) {
                    errorCallback(e, digipenKit.context.getString(R.string.error_reading_device_info));
                }
                try {
                    characteristicsDeque.add(hidService.getCharacteristic(digipenKit.CHAR_HID));
                } catch (Exception e) {
                    errorCallback(e, digipenKit.context.getString(R.string.error_reading_hid));
                }
                try {
                    characteristicsDeque.add(hidService.getCharacteristic(digipenKit.CHAR_SETTINGS));
                } catch (Exception e) {
                    errorCallback(e, digipenKit.context.getString(R.string.error_reading_mask));
                }
                Logger.log(false, "------------------------------");
                Logger.log(false, "Start reading the values and set notifications");
                Logger.log(false, "------------------------------");

                DigipenKitLog.log(DigipenKitLogLevel.INFO, this.getClass(), "Start reading the values and set notifications.");


                // Kicks off the first read. Every later read is started from
                // do_on_characteristicRead, because Android's GATT client works through one
                // pending operation at a time.
                readCharacteristics(gatt);
            } catch (Exception e) {
                errorCallback(e, digipenKit.context.getString(R.string.error_reading_device_info));
                Logger.log(false, "error reading data @ service discovered");
                DigipenKitLog.log(DigipenKitLogLevel.INFO, this.getClass(), "Error reading data at service discovered.");
            }
        } else {
            errorCallback(null, digipenKit.context.getString(R.string.error_reading_device_info));
            Logger.log(false, "error with BLGatt");
            DigipenKitLog.log(DigipenKitLogLevel.INFO, this.getClass(), "Error with BLGatt while reading device information.");
        }
    }

    /**
     * Turns one byte into two lowercase hex digits. Masking with 0xF after the shift strips the
     * sign extension, so 0xAB (-85) gives 'a' and 'b' and not a negative digit.
     */
    private String byteToHex(byte num) {
        char[] hexDigits = new char[2];
        hexDigits[0] = Character.forDigit((num >> 4) & 0xF, 16);
        hexDigits[1] = Character.forDigit((num & 0xF), 16);
        return new String(hexDigits);
    }

    /**
     * Handles correct processing of BLE characteristic values.
     *
     * @param gatt           the {@link BluetoothGatt} belonging to the characteristic.
     * @param characteristic the BLE characteristic.
     */
    @Override
    void do_on_characteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // The HID branch does not use the value. Every other branch is skipped when getValue
        // returns null, though the next read is still started at the end.
        byte[] byteArray = characteristic.getValue();
        UUID uuid = characteristic.getUuid();

        if (uuid.equals(digipenKit.CHAR_HID)) {
            // Notifications are enabled locally first. The descriptor only gets
            // ENABLE_NOTIFICATION_VALUE in memory here; it reaches the pen later when
            // writeDescriptor drains the queue.
            boolean hidNotify = gatt.setCharacteristicNotification(characteristic, true);
            BluetoothGattDescriptor descriptorHID = characteristic.getDescriptor(digipenKit.DESCRIPTOR_HID);
            descriptorHID.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            Logger.log(false, "Setting notification for CHAR_HID: " + hidNotify);
            DigipenKitLog.log(DigipenKitLogLevel.INFO, this.getClass(), "Setting notification for CHAR_HID: " + hidNotify + ".");
            descriptorsDeque.add(descriptorHID);
        } else if (byteArray != null) {

            if (uuid.equals(digipenKit.CHAR_DEVICE_INFORMATION_MANUFACTURER_NAME)) {
                String bleCharValue = new String(byteArray, StandardCharsets.UTF_8);

                digipenData.deviceInformation.setManufacturerName(bleCharValue);
                Logger.log(false, "Reading value of CHAR_DEVICE_INFORMATION_MANUFACTURER_NAME: " + bleCharValue);
                DigipenKitLog.log(DigipenKitLogLevel.INFO, this.getClass(), "Reading value of CHAR_DEVICE_INFORMATION_MANUFACTURER_NAME: " + bleCharValue + ".");

            } else if (uuid.equals(digipenKit.CHAR_DEVICE_INFORMATION_MODEL_NUMBER)) {
                String bleCharValue = new String(byteArray, StandardCharsets.UTF_8);

                digipenData.deviceInformation.setModelNumber(bleCharValue);
                Logger.log(false, "Reading value of CHAR_DEVICE_INFORMATION_MODEL_NUMBER: " + bleCharValue);
                DigipenKitLog.log(DigipenKitLogLevel.INFO, this.getClass(), "Reading value of CHAR_DEVICE_INFORMATION_MODEL_NUMBER: " + bleCharValue);

            } else if (uuid.equals(digipenKit.CHAR_DEVICE_INFORMATION_SERIAL_NUMBER)) {
                // Serial number as uppercase hex with a 0x prefix. For example, bytes {0x01, 0xAB}
                // become "01ab" and then "0x01AB".
                StringBuffer hexStringBuffer = new StringBuffer();
                for (int i = 0; i < byteArray.length; i++) {
                    hexStringBuffer.append(byteToHex(byteArray[i]));
                }
                String serialNumber = "0x" + hexStringBuffer.toString().toUpperCase();
                digipenData.deviceInformation.setSerialNumber(serialNumber);
                Logger.log(false, "Reading value of CHAR_DEVICE_INFORMATION_SERIAL_NUMBER: " + serialNumber);
                DigipenKitLog.log(DigipenKitLogLevel.INFO, this.getClass(), "Reading value of CHAR_DEVICE_INFORMATION_SERIAL_NUMBER: " + serialNumber + ".");

            } else if (uuid.equals(digipenKit.CHAR_DEVICE_INFORMATION_HARDWARE_REV)) {
                String bleCharValue = new String(byteArray, StandardCharsets.UTF_8);

                digipenData.deviceInformation.setHardwareRevision(bleCharValue);
                Logger.log(false, "Reading value of CHAR_DEVICE_INFORMATION_HARDWARE_REV: " + bleCharValue);
                DigipenKitLog.log(DigipenKitLogLevel.INFO, this.getClass(), "Reading value of CHAR_DEVICE_INFORMATION_HARDWARE_REV: " + bleCharValue + ".");

            } else if (uuid.equals(digipenKit.CHAR_DEVICE_INFORMATION_FIRMWARE_REV)) {
                String bleCharValue = new String(byteArray, StandardCharsets.UTF_8);
                // Holds the firmware part so that digipenFirmware can be given the same value that
                // setFirmwareString stored.
                String g_firmwareVersion = "";

                // Reset first so that a value without a "B" entry leaves the bootloader revision
                // empty.
                digipenData.deviceInformation.setBootLoaderRevision("");

                // A value containing ';' is read as type:version pairs. For example,
                // "F:2.7.1;B:1.0" sets firmware 2.7.1 and bootloader 1.0, and types other than F
                // and B are ignored. A value with no ';' is taken whole as the firmware revision.
                String[] firmwares = bleCharValue.split(";");
                if (firmwares.length > 1) {
                    for (String s : firmwares) {
                        String[] firmwareDetails = s.split(":");
                        String firmwareType = firmwareDetails[0];
                        String firmwareVersion = firmwareDetails[1];
                        switch (firmwareType) {
                            case "F":
                                g_firmwareVersion = firmwareVersion;
                                setFirmwareString(firmwareVersion);
                                break;
                            case "B":
                                digipenData.deviceInformation.setBootLoaderRevision(firmwareVersion);
                                Logger.log(false, "Reading value of CHAR_DEVICE_INFORMATION_BOOTLOADER_REV: " + firmwareVersion);
                                DigipenKitLog.log(DigipenKitLogLevel.INFO, this.getClass(), "Reading value of CHAR_DEVICE_INFORMATION_BOOTLOADER_REV: " + firmwareVersion + ".");

                                break;
                            default:
                                break;
                        }
                    }
                } else {
                    g_firmwareVersion = bleCharValue;
                    setFirmwareString(bleCharValue);
                }
                // The actual software and firmware are recorded only when a reference data version
                // is set.
                if (DigipenKit.REFERENCE_DATA_VERSION != null) {
                    digipenData.digipenFirmware.setActualSoftware(DigipenKit.REFERENCE_DATA_VERSION);
                    digipenData.digipenFirmware.setActualFirmware(g_firmwareVersion);
                }

            } else if (uuid.equals(digipenKit.CHAR_DEVICE_INFORMATION_SOFTWARE_REV)) {
                String bleCharValue = new String(byteArray, StandardCharsets.UTF_8);
                digipenData.deviceInformation.setSoftwareRevision(bleCharValue);
                Logger.log(false, "Reading value of CHAR_DEVICE_INFORMATION_SOFTWARE_REV: " + bleCharValue);
                DigipenKitLog.log(DigipenKitLogLevel.INFO, this.getClass(), "Reading value of CHAR_DEVICE_INFORMATION_SOFTWARE_REF: " + bleCharValue + ".");

            } else if (uuid.equals(digipenKit.CHAR_DEVICE_INFORMATION_SYSTEM_ID)) {
                // System ID uses lowercase hex with no prefix, unlike the serial number. %02x
                // formats a negative byte as its unsigned value, so {0x0A, 0xFF} gives "0aff".
                String systemID = byteArrayToHex(byteArray);
                digipenData.deviceInformation.setSystemID(systemID);
                Logger.log(false, "Reading value of CHAR_DEVICE_INFORMATION_SYSTEM_ID: " + systemID);
                DigipenKitLog.log(DigipenKitLogLevel.INFO, this.getClass(), "Reading value of CHAR_DEVICE_INFORMATION_SYSTEM_ID: " + systemID + ".");

            } else if (uuid.equals(digipenKit.CHAR_SETTINGS)) {
                // The settings descriptor is looked up by the same DESCRIPTOR_HID UUID as the HID
                // characteristic. It is queued like the others.
                BluetoothGattDescriptor descriptorSettings = characteristic.getDescriptor(digipenKit.DESCRIPTOR_HID);
                descriptorSettings.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                boolean settingsNotify = gatt.setCharacteristicNotification(characteristic, true);
                Logger.log(false, "Setting notification for CHAR_SETTINGS: " + settingsNotify);
                DigipenKitLog.log(DigipenKitLogLevel.INFO, this.getClass(), "Setting notification for CHAR_SETTINGS: " + settingsNotify + ".");
                descriptorsDeque.add(descriptorSettings);


            } else if (uuid.equals(digipenKit.CHAR_BATTERY_INFORMATION)) {
                // Only the first byte is used, as a signed value. For example, 0x64 stores a level
                // of 100.
                Byte batteryLevel = byteArray[0];
                digipenData.deviceInformation.setBatteryLevel(batteryLevel.intValue());
                Logger.log(false, "Reading value of CHAR_BATTERY_INFORMATION: " + batteryLevel.intValue());
                DigipenKitLog.log(DigipenKitLogLevel.INFO, this.getClass(), "Reading value of CHAR_BATTERY_INFORMATION: " + batteryLevel.intValue() + ".");


                // The battery characteristic is the only one that is both stored and has
                // notifications enabled. Its descriptor is queued first, because battery is read
                // before HID and settings.
                BluetoothGattDescriptor descriptorBattery = characteristic.getDescriptor(digipenKit.DESCRIPTOR_BATTERY);
                descriptorBattery.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                boolean batteryNotify = gatt.setCharacteristicNotification(characteristic, true);
                Logger.log(false, "Setting notification for CHAR_BATTERY_INFORMATION: " + batteryNotify);
                DigipenKitLog.log(DigipenKitLogLevel.INFO, this.getClass(), "SEtting notification for CHAR_BATTERY_INFORMATION: " + batteryNotify + ".");
                descriptorsDeque.add(descriptorBattery);

            } else {
                Logger.log(false, "Reading some other characteristics value");
                DigipenKitLog.log(DigipenKitLogLevel.INFO, this.getClass(), "Reading some other characteristics value.");
            }
        }
        // Runs for every characteristic, including null values and unknown UUIDs, so the chain
        // always moves on to the next queued read.
        readCharacteristics(gatt);
    }

    /**
     * Shared by both firmware formats, so the revision is stored and logged the same way whether
     * it came from an "F" entry or from the whole value.
     */
    private void setFirmwareString (String firmware) {
        digipenData.deviceInformation.setFirmwareRevision(firmware);
        Logger.log(false, "Reading value of CHAR_DEVICE_INFORMATION_FIRMWARE_REV: " + firmware);
        DigipenKitLog.log(DigipenKitLogLevel.INFO, this.getClass(), "Reading value of CHAR_DEVICE_INFORMATION_FIRMWARE_REV: " + firmware + ".");

    }


    /**
     * Handles the reading of all the devices characteristics .
     *
     * @param gatt the {@link BluetoothGatt} belonging to the characteristic.
     */
    private void readCharacteristics(BluetoothGatt gatt) {
        // When the queue is empty, the device information gathered so far is published before any
        // descriptor is written. Only after that does the descriptor chain begin.
        try {
            if (characteristicsDeque.size() != 0) {
                gatt.readCharacteristic(characteristicsDeque.take());
            } else {
                digipenData.deviceInformation.sendDeviceInformation();

                Logger.log(false, "------------------------------");
                Logger.log(false, "Start reading the descriptor queue");
                Logger.log(false, "------------------------------");
                DigipenKitLog.log(DigipenKitLogLevel.INFO, this.getClass(), "Start reading the descriptor queue..");

                writeDescriptor(gatt);
            }
        } catch (InterruptedException e) {
            errorCallback(e, digipenKit.context.getString(R.string.error_reading_device_info));
        }
    }

    /**
     * Each call writes at most one descriptor; do_on_descriptorWrite calls back here for the next.
     * Once the queue is empty, the same call moves on to the mask handshake.
     */
    private void writeDescriptor(BluetoothGatt gatt) {
        try {
            int dequeSize = descriptorsDeque.size();
            if (dequeSize != 0) {
                gatt.writeDescriptor(descriptorsDeque.take());
            } else {
                Logger.log(false, "------------------------------");
                // Waits 100 ms after the last descriptor write before the first settings
                // transaction. This blocks the thread that delivered the GATT callback.
                Thread.sleep(100);

                // get mask
                Settings.SettingsReturn result = settings.sendSettingsTransaction(Settings.GET_MASK, digipenKit.byteMask);
                // The timer is armed whatever the send result was. A failed send is therefore
                // retried by onTimeOut like a lost reply.
                actualPackageName = INIT_GET_MASK;
                timeOutChecker.check(actualPackageName, 1000);
                Logger.log(false, "Setting Mask Data:");
                DigipenKitLog.log(DigipenKitLogLevel.INFO, this.getClass(), "Setting mask data..");

                if (result == Settings.SettingsReturn.OK) {
                    Logger.log(false, "-> Mask Data Set -> waiting for ACK from the digipen");
                    DigipenKitLog.log(DigipenKitLogLevel.INFO, this.getClass(), "-> mask data set -> waiting for ACK from pen.");


                } else {
                    Logger.log(false, digipenKit.context.getString(R.string.error_mask_not_set));
                    DigipenKitLog.log(DigipenKitLogLevel.INFO, this.getClass(), "Mask data not set.");

                }
                Logger.log(false, "------------------------------");

            }
        } catch (InterruptedException e) {
            errorCallback(e, digipenKit.context.getString(R.string.error_writing_descriptor));
        }
    }



                /* CALLBACKS */
    /**
     * This is the callback handling of the get mask request.
     * If the mask of the pen equals the required mask, the mask is saved, the data rate
     * is calculated and the control parameters (firmware 2.7.0 and newer) and the
     * calibration data are requested.
     * Otherwise the required mask is sent to the pen.
     *
     * @param cmd_id the command the pens sends an ACK for
     */
    @Override
    void do_on_getMask(int cmd_id, byte[] payLoad) {
        // Stops whichever mask timer is current, since replies to both get-mask and set-mask
        // arrive here.
        timeOutChecker.itIsDone(actualPackageName);
        DigipenKitLog.log(DigipenKitLogLevel.INFO, this.getClass(), "do_on_getMask: timer stopped: " + actualPackageName);

        // Until the pen's mask equals byteMask, each reply sends set mask and comes back here.
        // Only a match moves on to the data rate, control parameters and calibration.
        if (Arrays.equals(payLoad, digipenKit.byteMask)) {
            // Stored only on an exact byte match with byteMask, and before the data rate is
            // derived from the mask.
            settings.saveMask(payLoad);
            Logger.log(false, "[callback] Masks are synced, the new mask is " + settings.mask);
            DigipenKitLog.log(DigipenKitLogLevel.INFO, this.getClass(), "[callback] Masks are synched. The new mask is " + settings.mask + ".");
            // Reports the synced mask to the data-transfer listener as a successful settings
            // change for this command.
            digipenKit.digipenDataTransfer.onDigipenSettingsChange(cmd_id, true, settings.mask);

            calculateDataRate(cmd_id);
            DigipenKitLog.log(DigipenKitLogLevel.INFO, this.getClass(), "checking firmware revision - actual firmware: " + digipenData.deviceInformation.firmwareRevision);
            // Control parameters are only requested from 2.7.0 on. GET_CONTROL and GET_CALIB are
            // sent back to back without waiting for each other, and each has its own 1000 ms timer.
            if (Version.compare(digipenData.deviceInformation.firmwareRevision, "2.7.0") >= 0) {

                timeOutChecker.check(INIT_GET_CONTROL, 1000);
                // get control parameters
                digipenData.settings.sendSettingsTransaction(Settings.GET_CONTROL);
            }

            timeOutChecker.check(INIT_GET_CALIB, 1000);
            // get calibration data
            digipenData.settings.sendSettingsTransaction(Settings.GET_CALIB);
        } else {
            // The logged mask is the one already saved in settings, while the request sends
            // digipenKit.byteMask.
            Logger.log(false, "[callback] Masks are not synced, setting the required mask: " + settings.mask);
            DigipenKitLog.log(DigipenKitLogLevel.INFO, this.getClass(), "[callback] Masks are not synched. Setting the required mask: " + settings.mask + ".");
            // set mask
            settings.sendSettingsTransaction(Settings.SET_MASK, digipenKit.byteMask);
            // The current timer becomes INIT_SET_MASK, so the next reply to reach do_on_getMask
            // stops it, whether or not the masks match.
            actualPackageName = INIT_SET_MASK;
            timeOutChecker.check(actualPackageName, 1000);
        }
    }


    /**
     * This handles the get calibration callback procedure of the pen.
     * Based on the firmware version it passes the right values to the calibration method.
     *
     * It has to handle two cases:
     * 1: It is an old firmware (currently a hard barrier at 2.7.0) and then 33 parameters
     * have to be handled.
     * 2: It is a new firmware and then 20 parameters have to be handled.
     *
     * The super method is not called by this one
     *
     * @param cmd_id the command the pens sends
     * @param payLoad the data the pen sends back as an ACK
     */
    @Override
    void do_on_getCalib(int cmd_id, byte[] payLoad) {
        Logger.log(false, "Getting the Calibration Data:");
        DigipenKitLog.log(DigipenKitLogLevel.INFO, this.getClass(), "Getting the calibration data..");


        // The timer is stopped before parsing, so a malformed payload is reported through the
        // catch block and not retried.
        timeOutChecker.itIsDone(INIT_GET_CALIB);


        int size = payLoad.length;
        // The payload is read as consecutive little-endian 4-byte floats. For example, 80 bytes
        // give 20 values and 132 bytes give 33. If the length is not a multiple of 4, the loop
        // reads past the end and the catch block reports the error.
        ByteBuffer b = ByteBuffer.wrap(payLoad);
        b.order(ByteOrder.LITTLE_ENDIAN);

        float[] calibrationDataFloatArray = new float[size / 4];

        try {
            int counter = 0;
            for (int i = 0; i < size; i += 4) {
                calibrationDataFloatArray[counter] = b.getFloat(i);
                counter++;
            }

            // The expected count is chosen by firmware: 20 values from 2.7.0 on, 33 before. Any
            // other count leaves the stored calibration unchanged and only logs.
            if (Version.compare(digipenData.deviceInformation.firmwareRevision, "2.7.0") >= 0) {
                // newer firmware with 20 parameters
                if (calibrationDataFloatArray.length == 20) {
                    digipenCalibration.calibrationData.setCalibrationData(
                            calibrationDataFloatArray[0], calibrationDataFloatArray[1], calibrationDataFloatArray[2], calibrationDataFloatArray[3],
                            calibrationDataFloatArray[4], calibrationDataFloatArray[5], calibrationDataFloatArray[6], calibrationDataFloatArray[7],
                            calibrationDataFloatArray[8], calibrationDataFloatArray[9], calibrationDataFloatArray[10], calibrationDataFloatArray[11],
                            calibrationDataFloatArray[12], calibrationDataFloatArray[13], calibrationDataFloatArray[14], calibrationDataFloatArray[15],
                            calibrationDataFloatArray[16], calibrationDataFloatArray[17], calibrationDataFloatArray[18], calibrationDataFloatArray[19]
                    );
                    Logger.log(false, "[callback] Calibration data is: " + digipenCalibration.calibrationData.calibrationDataAsText);
                    DigipenKitLog.log(DigipenKitLogLevel.INFO, this.getClass(), "Calibration data is: " + digipenCalibration.calibrationData.calibrationDataAsText);

                } else {
                    // factory reset -> default calibration data was set
                    Logger.log(false, "[callback - overridden] It seems like we have a factory reset. Default calibration data set");
                    DigipenKitLog.log(DigipenKitLogLevel.INFO, this.getClass(), "[callback - overridden] It seems like we have a factory reset. Default calibration data set.");
                }
            } else {
                if (calibrationDataFloatArray.length == 33) {
                    // the old method with 33 parameter
                    digipenCalibration.calibrationData.setCalibrationData(
                            calibrationDataFloatArray[0], calibrationDataFloatArray[1], calibrationDataFloatArray[2], calibrationDataFloatArray[3],
                            calibrationDataFloatArray[4], calibrationDataFloatArray[5], calibrationDataFloatArray[6], calibrationDataFloatArray[7],
                            calibrationDataFloatArray[8], calibrationDataFloatArray[9], calibrationDataFloatArray[10], calibrationDataFloatArray[11],
                            calibrationDataFloatArray[12], calibrationDataFloatArray[13], calibrationDataFloatArray[14], calibrationDataFloatArray[15],
                            calibrationDataFloatArray[16], calibrationDataFloatArray[17], calibrationDataFloatArray[18], calibrationDataFloatArray[19],
                            calibrationDataFloatArray[20], calibrationDataFloatArray[21], calibrationDataFloatArray[22], calibrationDataFloatArray[23],
                            calibrationDataFloatArray[24], calibrationDataFloatArray[25], calibrationDataFloatArray[26], calibrationDataFloatArray[27],
                            calibrationDataFloatArray[28], calibrationDataFloatArray[29], calibrationDataFloatArray[30], calibrationDataFloatArray[31],
                            calibrationDataFloatArray[32]
                    );
                    Logger.log(false, "[callback] Calibration data is: " + digipenCalibration.calibrationData.calibrationDataAsText);
                    DigipenKitLog.log(DigipenKitLogLevel.INFO, this.getClass(), "Calibration data is: " + digipenCalibration.calibrationData.calibrationDataAsText);
                } else {
                    // factory reset -> default calibration data was set
                    Logger.log(false, "[callback - overridden] It seems like we have a factory reset. Default calibration data set");
                    DigipenKitLog.log(DigipenKitLogLevel.INFO, this.getClass(), "[callback - overridden] It seems like we have a factory reset. Default calibration data set.");
                }
            }
            // Also reached when the count did not match. The listener then receives the
            // calibration text that was already stored.
            digipenKit.digipenDataTransfer.onDigipenSettingsChange(cmd_id, true, digipenCalibration.calibrationData.calibrationDataAsText);
        }
        catch (Exception e) {
            settings.sendSettingsChangeError(cmd_id, "", R.string.error_get_calib_faulty);
        }
        // Runs after success, a count mismatch or an exception alike, so the calibration reply
        // always ends initialisation and enters log transfer.
        on_enterDigipenLogTransfer();
    }

    @Override
    void do_on_getControl(int cmd_id, byte[] payLoad) {

        DigipenKitLog.log(DigipenKitLogLevel.INFO, this.getClass(), "Getting the control parameter..");
        // Stops only the control timer. The calibration request sent right after it has its own
        // timer.
        timeOutChecker.itIsDone(INIT_GET_CONTROL);

        try {
            ControlParameter cp = new ControlParameter();
            // The placeholder is used when the device name is null or reading it throws.
            String penName = "(No Pen-Name found)";
            try {
                String deviceName = digipenData.digipenKit.bluetoothDevice.getName();
                if (deviceName != null) {
                    penName = deviceName;
                }
            } catch (Exception ignored) {}
            // Every run of characters other than '-', '?' and digits becomes one space. For
            // example, "Pen 12-A3" becomes " 12- 3".
            penName = penName.replaceAll("[^-?0-9]+", " ");
            cp.setControlParameter(payLoad, penName);
            // controlParameter is replaced only when setControlParameter succeeds. On an
            // IllegalArgumentException the earlier value stays, and only an error is logged.
            digipenData.controlParameter = cp;

            DigipenKitLog.log(DigipenKitLogLevel.INFO, this.getClass(), "[callback] Control parameter are: " + cp.asCSV());
            digipenKit.digipenDataTransfer.onDigipenSettingsChange(cmd_id, true, cp.asCSV());

        } catch (IllegalArgumentException ex) {
            DigipenKitLog.log(DigipenKitLogLevel.ERROR, this.getClass(), "No control parameter found or control parameter faulty: " + ex.getMessage());
        }

    }


    /**
     * Calculates the data rate from the mask and stores it as sample rate and packet size.
     * If the data rate is not supported, a settings change error is sent.
     *
     * @param cmd_id the command that has to be done
     */
    @Override
    void do_calculateDataRate(int cmd_id) {
        // Only the rates 1, 2, 3, 4, 5, 6, 8, 10 and 12 are accepted. For example, 7 or 9 triggers
        // the error instead.
        byte dataRate = settings.getDataRateFromMask();
        if (dataRate == 1 || dataRate == 2 || dataRate == 3 || dataRate == 4 ||
                dataRate == 5 || dataRate == 6 || dataRate == 8 || dataRate == 10 || dataRate == 12) {
            Logger.log(false, "[callback] Calculation of sampleRate finished, the new rate is " + dataRate);
            DigipenKitLog.log(DigipenKitLogLevel.INFO, this.getClass(), "[callback] Calculation of sample rate finished. The new rate is " + dataRate + ".");

            // The accepted rate is stored unchanged both as the sample rate and as the packet
            // size.
            settings.sampleRate = dataRate;
            digipenData.deviceInformation.packetSize = dataRate;
        } else {
            settings.sendSettingsChangeError(cmd_id, settings.getMask(), R.string.error_sample_rate_not_supported);
        }
    }

    @Override
    public void onTimeOut(String checkerName, int timeInMilliSeconds, int timeOutCounter) {
        Settings.SettingsReturn result;
        switch (checkerName) {
            case INIT_GET_MASK:
                result = settings.sendSettingsTransaction(Settings.GET_MASK, digipenKit.byteMask);

                    Logger.log(false, checkerName + " timed out for " + timeOutCounter + " times. Retry: " + result);
                    DigipenKitLog.log(DigipenKitLogLevel.INFO, this.getClass(), checkerName + " timed out for " + timeOutCounter + " times. Retry: " + result + ".");

                    if (timeOutCounter <= 10) {

                    timeOutChecker.check(checkerName, timeInMilliSeconds);
                } else {
                    // Calls the base class's on_disconnect directly, bypassing any override of it
                    // in this class.
                    super.on_disconnect();
                }
                break;
            case INIT_SET_MASK:
                result = settings.sendSettingsTransaction(Settings.SET_MASK, digipenKit.byteMask);
                    Logger.log(false, checkerName + " timed out for " + timeOutCounter + " times. Retry: " + result);
                    DigipenKitLog.log(DigipenKitLogLevel.INFO, this.getClass(), checkerName + " timed out for " + timeOutCounter + " times. Retry: " + result + ".");

                    if (timeOutCounter <= 10) {

                    timeOutChecker.check(checkerName, timeInMilliSeconds);
                } else {
                    super.on_disconnect();
                }
                break;
            case INIT_GET_CALIB:
                result = settings.sendSettingsTransaction(Settings.GET_CALIB);
                    Logger.log(false, checkerName + " timed out for " + timeOutCounter + " times. Retry: " + result);
                    DigipenKitLog.log(DigipenKitLogLevel.INFO, this.getClass(), checkerName + " timed out for " + timeOutCounter + " times. Retry: " + result + ".");

                    if (timeOutCounter <= 10) {

                    timeOutChecker.check(checkerName, timeInMilliSeconds);
                } else {
                    super.on_disconnect();
                }
                break;

            // The control request is resent with no check of firmware version. Its timer is armed
            // only from 2.7.0 on, though, so older firmware never reaches this case.
            case INIT_GET_CONTROL:
                result = settings.sendSettingsTransaction(Settings.GET_CONTROL);
                    Logger.log(false, checkerName + " timed out for " + timeOutCounter + " times. Retry: " + result);
                    DigipenKitLog.log(DigipenKitLogLevel.INFO, this.getClass(), checkerName + " timed out for " + timeOutCounter + " times. Retry: " + result + ".");

                    if (timeOutCounter <= 10) {

                    timeOutChecker.check(checkerName, timeInMilliSeconds);
                } else {
                    super.on_disconnect();
                }
                break;
            default:

                Logger.log(false, "No timeout implementation for:" + checkerName);
                DigipenKitLog.log(DigipenKitLogLevel.INFO, this.getClass(), "No timeout implementation for '" + checkerName + "'.");

        }
    }

    /**
     * Lowercase hex of the whole array, two digits per byte. An empty array gives an empty string.
     */
    private static String byteArrayToHex(byte[] a) {
        StringBuilder sb = new StringBuilder(a.length * 2);
        for(byte b: a)
            sb.append(String.format("%02x", b));
        return sb.toString();
    }
    /**
     * Busy-waits in 1 ms steps. When the device is unbonded it first waits for bonding to start,
     * then in every case waits until the state leaves BOND_BONDING. The first loop keeps waiting
     * as long as bonding never starts.
     */
    private void checkBonding(BluetoothDevice device, String firmware) {
        if (device.getBondState() == BluetoothDevice.BOND_NONE) {
            Logger.log(false, "Device not bonded. Start bonding and wait...");
            DigipenKitLog.log(DigipenKitLogLevel.INFO, this.getClass(), "Device not bonded. Start boinding and wait...");

            while (!isBonding(device)) {
                SystemClock.sleep(1);
            }
        } else {
            Logger.log(false, "Device is bonded. So go ahead...");
            DigipenKitLog.log(DigipenKitLogLevel.INFO, this.getClass(), "Device is bonded. So go ahead...");
            // The version string is set and logged only on the already-bonded path.
            DigipenKit.VERSION = "1.5.6-external";
            Logger.log(false, "Starting DigipenKit Version " + DigipenKit.VERSION);
            DigipenKitLog.log(DigipenKitLogLevel.INFO, this.getClass(), "Starting DigipenKit version " + DigipenKit.VERSION);
        }
        while (isBonding(device)) {
            SystemClock.sleep(1);
        }
    }

    private boolean isBonding(BluetoothDevice device){
        return device.getBondState() == BluetoothDevice.BOND_BONDING;
    }
}
