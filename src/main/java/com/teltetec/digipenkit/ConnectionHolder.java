/*
 * Keeps one shared object between a pen kit and the app's screen code. App calls such as connect,
 * stream, calibrate, rename or firmware update pass through to the current kit. The kit's events
 * come back through the DigipenDataTransfer methods, which update the connected and streaming
 * flags and forward results to the one registered DigipenConnection. getInstance must run first,
 * since it sets the static context and creates the kit, and the listener should be set before
 * callbacks arrive, because only onDigipenInformationChange checks that one exists. The chosen
 * device address is saved in shared preferences so that autoConnectDigipen can find it later among
 * the paired devices, and disconnecting swaps in a new kit with fresh data.
 */
package com.teltetec.digipenkit;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;
import java.util.HashMap;
import java.util.Objects;
import java.util.Set;

/**
 * This class provides the connection between DigipenKit and your UI interface
 * Singleton Instance
 *
 * With this instance you also can directly read out the digipen parameters
 * and let the digipen calibrate, all you need to do is to call the correct method of this class.
 *
 *
 * Setup:
 * Initialize this class with ConnectionHolder.getInstance(this)
 * Bind this class and connect with your interface with setDigipenConnectionInterface(callbacks)
 *
 * -----
 *
 * To connect:
 * First search nearby bluetooth devices and ask the user to select a BLEDevice out of a list
 * Set this chosen BLE device with setBluetoothDevice(BLEDevice)
 * Call connectDigipen()
 *
 * To disconnect:
 * Call disconnectDigipen()
 *
 * -----
 *
 * To get the current state of the Digipen, implement the interface DigipenConnection in your activity
 * and register it in ConnectionHolder.
 * Now you get push events from the connection, directly from the Digipen.
 *
 *
 */
public class ConnectionHolder implements DigipenKit.DigipenDataTransfer {

    /**
     * SINGLETON STUFF
     */
    private static ConnectionHolder singleConnectionHolder = null;

    /**
     * Private so that the only instance comes from getInstance.
     */
    private ConnectionHolder() {}

    /**
     * Every call replaces the static context with the one passed, even after the instance exists.
     * The kit is created only on the first call, with the mask held at that moment, so a later
     * call with another context does not rebuild it.
     */
    public static ConnectionHolder getInstance(Context context) {
        ConnectionHolder.context = context;
        if (singleConnectionHolder == null) {
            singleConnectionHolder = new ConnectionHolder();
            // The holder passes itself as the kit's callback target, so kit events arrive in the
            // onDigipen methods below.
            singleConnectionHolder.digipenKit = new DigipenKit(singleConnectionHolder, context, digipen_mask);

            // This is a static field shared by every DigipenKit, and it is set only when the
            // instance is first created.
            DigipenKit.REFERENCE_DATA_VERSION = "0.3.0";
        }

        return singleConnectionHolder;
    }

    /**
     * Replaces any earlier listener, so only one object receives callbacks at a time.
     */
    public void setDigipenConnectionInterface(DigipenConnection digipenConnection) {
        this.digipenConnection = digipenConnection;
    }

    /**
     * MEMBER STUFF
     */
    private static final String SHAREDPREF_NAME = "digipen";
    /**
     * Key under which setBluetoothDevice stores the device address and autoConnectDigipen reads it
     * back.
     */
    private static final String AUTORECONNECT_BLUETOOTH_DEVICE_KEY = "digipen_autoreconnect";

    /**
     * Static so that getInstance can set it before the instance exists. It is later used for
     * shared preferences and for building the new kit in disconnectDigipen.
     */
    private static Context context = null;
    private DigipenKit digipenKit;
    private DigipenConnection digipenConnection = null;

    private BluetoothDevice bluetoothDevice;
    private DeviceInformation currentDeviceInformation;

    /**
     * Set only from onDigipenInformationChange, not by connectDigipen, so it turns true only after
     * the kit reports a connected device.
     */
    private boolean penConnected = false;
    /**
     * Set by startDigipenStream and stopDigipenStream when they get OK, and cleared on disconnect
     * or when a calibration finishes or fails.
     */
    private boolean penStreaming = false;

    /**
     * MASK / SETTINGS STUFF
     */
    private static String digipen_mask = "0000000000000000000000000010000000000000000000000000000000000000";

    public boolean penIsConnected() {
        return penConnected;
    }

    public boolean penIsStreaming() {
        return penStreaming;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    /**
     * Changes the mask in the current kit's settings and keeps a static copy, so a kit later
     * created by disconnectDigipen starts with the same mask.
     */
    public void setNewMask(String mask) {
        digipenKit.digipenData.settings.changeMask(mask);
        digipen_mask = mask;
    }

    /**
     * A null device is stored in the field but not saved, so the previously saved address stays
     * available to autoConnectDigipen.
     */
    public void setBluetoothDevice(BluetoothDevice bluetoothDevice) {
        this.bluetoothDevice = bluetoothDevice;

        // save this for auto reconnect
        if (bluetoothDevice != null) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(SHAREDPREF_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(AUTORECONNECT_BLUETOOTH_DEVICE_KEY, bluetoothDevice.getAddress());
            // apply updates the in-memory preferences at once and writes to disk in the
            // background.
            editor.apply();
        }
    }

    /**
     * Closes any current link before connecting, so calling this again restarts the connection. It
     * uses whatever device setBluetoothDevice last stored, and the outcome arrives later through
     * onDigipenInformationChange.
     */
    public void connectDigipen() {
        digipenKit.close();
        digipenKit.connect(bluetoothDevice);
    }

    /**
     * Connects to the last saved device if it is among the paired devices.
     * If it is not found, the user has to select a device by hand.
     */
    public void autoConnectDigipen() {
        // penConnected changes only through callbacks, so while a connection is still being set up
        // the flag is false and a second attempt is not blocked.
        if (!this.penConnected) {
            String currentAddress = "";

            SharedPreferences sharedPreferences = context.getSharedPreferences(SHAREDPREF_NAME, Context.MODE_PRIVATE);
            if (sharedPreferences.contains(AUTORECONNECT_BLUETOOTH_DEVICE_KEY)) {
                currentAddress = sharedPreferences.getString(AUTORECONNECT_BLUETOOTH_DEVICE_KEY, "");
            }

            // Only bonded devices are searched, and the first address match ends the loop. If no
            // bonded device matches, the method returns with no callback. The bluetoothDevice
            // field is not updated here, so getBluetoothDevice still returns the device last set
            // by hand.
            Set<BluetoothDevice> pairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
            for (BluetoothDevice bluetoothDevice: pairedDevices) {
                String pairedDeviceAddress = bluetoothDevice.getAddress();
                if (Objects.equals(pairedDeviceAddress, currentAddress)) {
                    digipenKit.connect(bluetoothDevice);
                    break;
                }
            }
        }
    }

    /**
     * penConnected and penStreaming are not touched here; they change only through the callbacks.
     */
    public void disconnectDigipen() {
        digipenKit.close();
        // The replacement kit is built with the current static mask. Calibration, control and
        // settings data held by the old kit are not carried over.
        digipenKit = new DigipenKit(singleConnectionHolder, context, digipen_mask);
    }

    public void startDigipenCalibration() {
        // true starts the calibration and false stops it; progress arrives through
        // onDigipenCalibration.
        digipenKit.digipenData.digipenCalibration.doCalibrate(true);
    }

    public void stopDigipenCalibration() {
        digipenKit.digipenData.digipenCalibration.doCalibrate(false);
    }

    /**
     * Calibration data belongs to the current kit; the kit that disconnectDigipen creates starts
     * with its own.
     */
    public CalibrationData getCalibrationData() {
        return digipenKit.digipenData.digipenCalibration.calibrationData;
    }

    public String resetCalibration() {
        // Returns the name of the enum constant, for example "OK", so callers compare strings.
        Settings.SettingsReturn err = digipenKit.digipenData.digipenCalibration.resetCalibrationData();
        return err.name();
    }

    /**
     * Returns the object the kit currently holds, not a copy; the GET_CONTROL callback forwards
     * the same field.
     */
    public ControlParameter getControlData() {
        return digipenKit.digipenData.controlParameter;
    }

    /**
     * START_STREAM and STOP_STREAM match the stream cases in onDigipenSettingsChange. penStreaming
     * changes only when the transaction returns OK.
     */
    public void startDigipenStream() {
        // The return value is checked at once; the START_STREAM case in onDigipenSettingsChange
        // only prints.
        Settings.SettingsReturn err = digipenKit.digipenData.settings.sendSettingsTransaction(Settings.START_STREAM);
        if (err == Settings.SettingsReturn.OK)
            penStreaming = true;
    }

    public void stopDigipenStream() {
        Settings.SettingsReturn err = digipenKit.digipenData.settings.sendSettingsTransaction(Settings.STOP_STREAM);
        if (err == Settings.SettingsReturn.OK)
            penStreaming = false;
    }

    /**
     * Reads from the kit's settings rather than from the static copy kept by setNewMask.
     */
    public String getMask() {
        return digipenKit.digipenData.settings.getMask();
    }

    /**
     * A successful write also triggers a read-back (GET_BLE_NAME) in onDigipenSettingsChange, which
     * only logs the name it reads.
     */
    public void setBluetoothName(String name) {
        Settings.SettingsReturn msg = digipenKit.digipenData.settings.sendSettingsTransaction(Settings.SET_BLE_NAME, name);
        if (msg.equals(Settings.SettingsReturn.OK)) {
            // The listener gets the new name as soon as the transaction returns OK, before the
            // read-back reports the stored name.
            digipenConnection.on_digipenNameHasChanged(name);
        }
    }

    /**
     * Maps each listed result to a message for the user, and any other result gives null, so
     * callers must handle null. Progress after OK arrives through onDigipenFirmwareUpdate.
     */
    public String updateFirmware() {
        Settings.SettingsReturn err = digipenKit.digipenData.digipenFirmware.startFirmwareUpgrade();
        if (err == Settings.SettingsReturn.BATTERY_TOO_LOW) {
            return "The battery is too low for Firmware-Upgrade";
        } else if (err == Settings.SettingsReturn.INIT_ERROR) {
            return "Invalid data";
        } else if (err == Settings.SettingsReturn.UPDATE_SOFTWARE) {
            return "Your DigiPen's firmware is unknown to this app. Update app.";
        } else if (err == Settings.SettingsReturn.FIRMWARE_IS_LATEST) {
            return "Your DigiPen's firmware is up-to-date";
        } else if (err == Settings.SettingsReturn.OK) {
            return "Firmware-update starting...";
        }
        // not ok
        return null;
    }

    /**
     * currentDeviceInformation is set by the first onDigipenInformationChange, and until then
     * "unknown" is returned.
     */
    public String getLatestFirmwareString() {
        if (this.currentDeviceInformation != null)
            return this.currentDeviceInformation.latestFirmware;
        else
            return "unknown";
    }

    // local array of strings
    public String [] getSensorChannels() {
        // The firmware revision picks one of two enums: a Version.compare result of 0 or more
        // against "2.7.0" takes PenDataEnum_SF20, and lower takes PenDataEnum.
        // getRequestedChannelFromStream makes the same check, so the names returned here are the
        // ones it can look up. The array follows the enum's declaration order.
        String [] channels;

        if (Version.compare(digipenKit.digipenData.deviceInformation.firmwareRevision, "2.7.0") >= 0) {
            // new enum with names for SF20
            DigipenData.PenDataEnum_SF20[] channelEnum = DigipenData.PenDataEnum_SF20.values();
            channels = new String [channelEnum.length];
            for (int i = 0; i < channels.length; i++) {
                channels[i] = channelEnum[i].toString();
            }
        } else {
            // all current data values
            DigipenData.PenDataEnum[] channelEnum = DigipenData.PenDataEnum.values();
            channels = new String [channelEnum.length];
            for (int i = 0; i < channels.length; i++) {
                channels[i] = channelEnum[i].toString();
            }
        }

        return channels;
    }

    /**
     * selectedChannel must be a name from getSensorChannels under the same firmware. Enum.valueOf
     * throws IllegalArgumentException for any other name and NullPointerException for null. A
     * valid name that is absent from the stream's map gives null.
     */
    public DigipenDataElement getRequestedChannelFromStream(StreamData streamData, String selectedChannel) {
        DigipenDataElement ret = null;

        if (Version.compare(digipenKit.digipenData.deviceInformation.firmwareRevision, "2.7.0") >= 0) {
            HashMap<DigipenData.PenDataEnum_SF20, DigipenDataElement> map = streamData.penDataList;
            ret = map.get(DigipenData.PenDataEnum_SF20.valueOf(selectedChannel));
        } else {
            HashMap<DigipenData.PenDataEnum, DigipenDataElement> map = streamData.penDataList;
            ret = map.get(DigipenData.PenDataEnum.valueOf(selectedChannel));
        }

        return ret;
    }

    /**
     * DigipenDataTransfer methods
     */
    @Override
    public void onDigipenDataTransfer(StreamData digipenStreamData, Error err) {
        // Data goes to the listener only when no error came with it; errors are printed and the
        // listener is not called.
        if (err == null) {
            digipenConnection.on_digipenDataStream(digipenStreamData);
        } else {
            err.printStackTrace();
        }

    }

    @Override
    public void onDigipenCalibration(DigipenCalibration.CalibrationState state, Double progress, DigipenCalibration.CalibrationAction action) {
        // The kit stops the stream when a calibration finishes or fails.
        if (state == DigipenCalibration.CalibrationState.FINISHED || state == DigipenCalibration.CalibrationState.ERROR)
            penStreaming = false;
        // Every calibration event is passed on, including plain progress updates.
        digipenConnection.on_digipenCalibration(state, progress, action);
    }

    @Override
    public void onDigipenSettingsChange(int COMMAND, boolean state, String data) {

        // Every branch, including default, assigns msg, so exactly one message is printed per
        // callback.
        String msg;
        // Cases are the same commands passed to sendSettingsTransaction. Only GET_MASK, GET_CALIB,
        // SET_CALIB and GET_CONTROL forward results to the interface; the rest only print.
        switch(COMMAND) {
            case Settings.GET_BLE_NAME:
                if (state) {
                    msg = "BLE name is " + data;
                } else {
                    msg = "Error while reading the BLE name";
                }
                break;
            case Settings.SET_BLE_NAME:
                if (state) {
                    msg = "BLE name successfully set";
                    // read back the BLE name
                    digipenKit.digipenData.settings.sendSettingsTransaction(Settings.GET_BLE_NAME);
                } else {
                    msg = "Error while setting the BLE name";
                }
                break;
            case Settings.GET_CALIB:
                if (state) {
                    msg = "Calibration Data successfully received";
                    // The date is read from the kit's calibration data, which the kit is expected
                    // to have filled before reporting success.
                    digipenConnection.on_digipenLastCalibrationDateChanged(digipenKit.digipenData.digipenCalibration.calibrationData.lastUpdateDate);
                } else {
                    msg = "Error while getting calibration data";
                }
                break;
            case Settings.SET_CALIB:
                if (state) {
                    msg = "Calibration data successfully set. Calibration data is: " + data;
                    digipenConnection.on_digipenLastCalibrationDateChanged(digipenKit.digipenData.digipenCalibration.calibrationData.lastUpdateDate);
                } else {
                    msg = "Error while setting calibration data";
                }
                break;
            case Settings.EN_LD_MODE:
                if (state)
                    msg = "Low distraction mode enabled";
                else
                    msg = "Error while enabling the low distraction mode";
                break;
            case Settings.DIS_LD_MODE:
                if (state)
                    msg = "Low distraction mode disabled";
                else
                    msg = "Error while disabling the low distraction mode";
                break;
            case Settings.EN_DS_MODE:
                if (state)
                    msg = "Deep sleep mode enabled!";
                else
                    msg = "Error while enabling the deep sleep mode";
                break;
            case Settings.DIS_DS_MODE:
                if (state)
                    msg = "Deep sleep mode disabled";
                else
                    msg = "Error while disabling the deep sleep mode";
                break;
            case Settings.START_STREAM:
                if (state)
                    msg = "Stream started";
                else
                    msg = "Error while starting stream";
                break;
            case Settings.STOP_STREAM:
                if (state)
                    msg = "Stream stopped";
                else
                    msg = "Error while stopping stream";
                break;
            case Settings.SHUT_DOWN:
                if (state)
                    msg = "Digipen is shutting down";
                else
                    msg = "Error while shutting the digipen down";
                break;
            case Settings.GET_CONTROL:
                if (state) {
                    msg = "Control parameter successfully received";
                    digipenConnection.on_digipenControlParameterChanged(digipenKit.digipenData.controlParameter);
                } else
                    msg = "Error while getting control parameter";
                break;
            case Settings.GET_LOG:
                if (state)
                    msg = "Log successfully received";
                else
                    msg = "Error while getting the log";
                break;
            case Settings.CALIBRATION_INIT_FINISHED:
                if (state)
                    msg = "Init of calibration is finished";
                else
                    msg = "Error while init of calibration";
                break;
            case Settings.GET_ODR:
                if (state)
                    msg = "Sample rate is: " + data;
                else
                    msg = "Error while getting sample rate";
                break;
            case Settings.SET_ODR:
                if (state)
                    msg = "Sample rate successfully set";
                else
                    msg = "Error while setting sample rate";
                break;
            case Settings.GET_MASK:
                if (state) {
                    msg = "Mask is " + data;
                    digipenConnection.on_digipenMaskChange(data);
                } else
                    msg = "Error while reading the mask";
                break;
            case Settings.SET_MASK:
                if (state)
                    msg = "Mask successfully set";
                else
                    msg = "Error while setting the mask";
                break;
            default:
                msg = "Implementation not found";
        }
        // On Android, standard output goes to the system log.
        System.out.println(msg);
    }

    @Override
    public void onDigipenInformationChange(DeviceInformation deviceInformation) {
        // Stored before the listener check, so getLatestFirmwareString works even when no listener
        // is registered.
        this.currentDeviceInformation = deviceInformation;
        if (digipenConnection != null) {

            // connected
            if (deviceInformation.isConnected) {
                // On connect, the listener also receives the current calibration date from the
                // kit.
                penConnected = true;
                digipenConnection.on_digipenIsConnected(true);
                digipenConnection.on_digipenLastCalibrationDateChanged(digipenKit.digipenData.digipenCalibration.calibrationData.lastUpdateDate);
            }
            // disconnected
            else {
                penConnected = false;
                // A disconnect also clears streaming, since no stream can run without a link.
                penStreaming = false;
                digipenConnection.on_digipenIsConnected(false);
            }

            // battery
            if (digipenKit.digipenData.deviceInformation.batteryLevel >= 0) {
                // The level is read from the kit's own device information rather than from the
                // argument, and a negative level is not forwarded.
                digipenConnection.on_digipenBatteryHasChanged(digipenKit.digipenData.deviceInformation.batteryLevel);
            }
            // serial
            if (!Objects.equals(deviceInformation.serialNumber, "")) {
                // Each field below is forwarded only when it differs from the empty string, so a
                // partial update leaves the listener's earlier values in place.
                digipenConnection.on_digipenSerialHasChanged(deviceInformation.serialNumber);
            }
            // name
            if (!Objects.equals(deviceInformation.bleName, "")) {
                digipenConnection.on_digipenNameHasChanged(deviceInformation.bleName);
            }
            // FW version
            if (!Objects.equals(deviceInformation.firmwareRevision, "")) {
                digipenConnection.on_digipenFirmwareVersionHasChanged(deviceInformation.firmwareRevision);
            }
            // FW state
            if (deviceInformation.firmwareState != null && !Objects.equals(deviceInformation.firmwareState, "")) {
                // The firmware state is an enum and is forwarded as its constant name.
                digipenConnection.on_digipenFirmwareStateHasChanged(deviceInformation.firmwareState.name());
            }
            // HW version
            if (!Objects.equals(deviceInformation.hardwareRevision, "")) {
                digipenConnection.on_digipenHardwareVersionHasChanged(deviceInformation.hardwareRevision);
            }
        }
    }

    @Override
    public void onDigipenFirmwareUpdate(Settings.SettingsReturn state, int progress) {
        // Firmware progress is passed straight through without changing any holder state.
        digipenConnection.on_digipenFirmwareUpdate(state, progress);
    }

    /*
    * interface to communicate back with your class
    * */
    public interface DigipenConnection {

        // main data stream
        void on_digipenDataStream(StreamData streamData);

        // digipen connection data

        /**
         * Called when the connection state of the digipen changes.
         * @param isConnected true if the digipen is connected
         */
        void on_digipenIsConnected(boolean isConnected);
        /**
         * Sent by onDigipenInformationChange only when the level is 0 or more.
         */
        void on_digipenBatteryHasChanged(int battery);
        void on_digipenSerialHasChanged(String s);
        /**
         * Called from device information updates and right after setBluetoothName gets OK.
         */
        void on_digipenNameHasChanged(String s);
        void on_digipenFirmwareVersionHasChanged(String s);
        void on_digipenFirmwareStateHasChanged(String s);
        void on_digipenHardwareVersionHasChanged(String s);
        void on_digipenFirmwareUpdate(Settings.SettingsReturn state, int progress);

        /**
         * Receives the mask text after a successful GET_MASK.
         */
        void on_digipenMaskChange(String s);
        /**
         * Sent on connect and after GET_CALIB or SET_CALIB succeeds.
         */
        void on_digipenLastCalibrationDateChanged(Date date);
        /**
         * Sent after GET_CONTROL succeeds, with the kit's current object.
         */
        void on_digipenControlParameterChanged(ControlParameter controlParameter);

        void on_digipenCalibration(DigipenCalibration.CalibrationState state, Double progress, DigipenCalibration.CalibrationAction action);
    }



}
