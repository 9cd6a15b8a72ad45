package com.teltetec.digipenkit;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

/**
 * This is the entry point for apps. Public calls and all GATT callbacks are forwarded to the
 * current FSM state, which decides what each one does.
 */
public class DigipenKit{
    static final int MTU_SIZE = 512;
    static final int RSSI_INTERVAL = 50;

    DigipenKitFSM digipenKitFSM;

    BluetoothDevice bluetoothDevice;
    BluetoothGatt mGatt;

    /// time of arrival of the last data packet in unix format
    long digipenStartTime;
    /// data transfer, to link class to new class
    DigipenDataTransfer digipenDataTransfer;
    /// context of app
    Context context;

    /// collection class for all features of the pen (stream data, device info, calib params, control params
    public DigipenData digipenData;
    /// all relevant stream data in decoded from
    public StreamData streamData;

    public static String VERSION = null;
    public static String REFERENCE_DATA_VERSION = null;
    /// default stream mask as a string of 64 bits
    final String DEFAULT_MASK = "0000000000000000001111000010011100001100000000011111111100000000";
    /// same as DEFAULT_MASK in string format the user can modify, so he can read back which data is streamed
    public String INITIAL_MASK = "";
    // stream mask in byte format
    byte[] byteMask;
    /// as soon as data stream from digipen arrives (automatically start), immediately start sending it to subscribed Activity class
    Boolean pauseStream = false;

    ArrayList maskList = new ArrayList();

    HashMap<Integer, Settings.Transaction> transactions = new HashMap<>();

    // SERVICE - DEVICE INFORMAION
    final UUID SERVICE_DEVICE_INFORMATION = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    // CHARs of DEVICE INFORMATION SERVICE
    final UUID CHAR_DEVICE_INFORMATION_MANUFACTURER_NAME = UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb");
    /**
     * These are the standard 16-bit Device Information characteristics, expanded onto the
     * Bluetooth base UUID.
     */
    final UUID CHAR_DEVICE_INFORMATION_MODEL_NUMBER = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");
    final UUID CHAR_DEVICE_INFORMATION_SERIAL_NUMBER = UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb");
    final UUID CHAR_DEVICE_INFORMATION_HARDWARE_REV = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb");
    final UUID CHAR_DEVICE_INFORMATION_FIRMWARE_REV = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    final UUID CHAR_DEVICE_INFORMATION_SOFTWARE_REV = UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb");
    final UUID CHAR_DEVICE_INFORMATION_SYSTEM_ID = UUID.fromString("00002a23-0000-1000-8000-00805f9b34fb");

    // BATTERY NOTIFICATION of battery service
    final UUID SERVICE_BATTERY_INFO = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    /**
     * 0x180F and 0x2A19 are the standard Battery Service and Battery Level.
     */
    final UUID CHAR_BATTERY_INFORMATION = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    /**
     * 0x2902 is the standard Client Characteristic Configuration descriptor, used to enable
     * notifications. DESCRIPTOR_HID is the same UUID.
     */
    final UUID DESCRIPTOR_BATTERY = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // hid service, triggered when data arrives
    final UUID SERVICE_HID = UUID.fromString("7e0bc6be-8271-4f5a-a126-c24220e6250c"); // services uuid hid custom
    final UUID CHAR_HID = UUID.fromString("7e0b3658-8271-4f5a-a126-c24220e6250c"); // char uuid hid
    final UUID CHAR_SETTINGS = UUID.fromString("7e0b2f76-8271-4f5a-a126-c24220e6250c"); // char uuid settings
    final UUID DESCRIPTOR_HID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public DigipenKit(DigipenDataTransfer digipenDataTransfer, Context context, String mask)
    {
        // Delegating first builds everything with DEFAULT_MASK and sets up the observer; the given
        // mask then replaces the default.
        this(digipenDataTransfer, context);

        // The mask is kept in both forms: byteMask for the device, and INITIAL_MASK as the
        // 64-character string that apps read back.
        byteMask = digipenData.settings.calculateMask(mask);
        INITIAL_MASK = mask;
    }

    public DigipenKit(DigipenDataTransfer digipenDataTransfer, Context context, byte[] mask)
    {
        this(digipenDataTransfer, context);
        byteMask = mask;

        INITIAL_MASK = digipenData.settings.calculateMask(byteMask);
    }

    public DigipenKit(DigipenDataTransfer digipenDataTransfer, Context context){
        this.digipenDataTransfer = digipenDataTransfer; // set the transfer class to the handle
        this.context = context;

        // DigipenData must exist first, because StreamData takes it and the mask conversion below
        // uses digipenData.settings.
        digipenData = new DigipenData(this);
        digipenKitFSM = new DigipenKitFSM(this);
        streamData = new StreamData(digipenData);

        byteMask = digipenData.settings.calculateMask(DEFAULT_MASK);
        // The default string is converted to bytes and back, so INITIAL_MASK holds whatever form
        // calculateMask produces.
        INITIAL_MASK = digipenData.settings.calculateMask(byteMask);

        // Create a new file observer to detect a change to the Control Parameter on the pen.
        controlParameterObserver = ControlParameterObserver.getInstance(digipenData, CONTROL_PARAMETER_FILE.getPath());

        DigipenKitLog.log(DigipenKitLogLevel.INFO, new DigipenKitLogMessage(getClass(), "CONSTRUCTOR"));
        // Only the first DigipenKit creates the observer. Later kits reuse it, and it keeps
        // sending to the first kit's DigipenData.
        if (controlParameterObserver != null) {
            controlParameterObserver.startWatching();
        } else {
            DigipenKitLog.log(DigipenKitLogLevel.ERROR, new DigipenKitLogMessage(getClass(), "Failed to observe control parameter file."));
        }
    }

    /**
     * Instance field initializers run before the constructor body, so this null does not overwrite
     * the observer assigned in the constructor.
     */
    private ControlParameterObserver controlParameterObserver = null;
    /**
     * This resolves to <external storage>/Digipen/Control. The observer creates only the last
     * folder level, so Digipen must already exist for the default file to be written.
     */
    private static final File CONTROL_PARAMETER_FILE = new File(Environment.getExternalStorageDirectory() + "/Digipen", "Control");

    /**
     * Connect to a remote device
     * @param bluetoothDevice to be connected
     */
    public boolean connect(BluetoothDevice bluetoothDevice) {
        // The result comes from the current state, so the same call can succeed or be refused
        // depending on the connection stage.
        return digipenKitFSM.actualState.on_connect(bluetoothDevice);
    }
    /**
     * Disconnect from remote device if connected
     */
    public boolean disconnect(){
        return digipenKitFSM.actualState.on_disconnect();
    }
    /**
     * Release all resources for the remote device, requires a new connect to use BLE again.
     */
    public boolean close()
    {
        return digipenKitFSM.actualState.on_close();
    }

    void sendStreamDataToExcClass() {
        if(streamData != null) {
            digipenKitFSM.actualState.on_dataReceived();
        }
    }

    /**
     * Start the transfer of the log from the Digipen
     */
    public Settings.SettingsReturn getLog() {
        digipenKitFSM.actualState.on_enterDigipenLogTransfer();
        // This always reports OK, whether or not the current state started the log transfer.
        return Settings.SettingsReturn.OK;
    }



    /**
     * Pause Data Stream from Pen, won't receive updates from pen anymore until resumeStream is called.
     */
    @Deprecated
    public void pauseStream() {pauseStream = true;}

    /**
     * Resume Data Stream from Pen, callback will start to receive updates again.
     */
    @Deprecated
    public void resumeStream() {pauseStream = false;}

    // Implements callback methods for GATT events that the app cares about.  For example,
    // connection change and services discovered.
    final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, final int status, final int newState) {
            digipenKitFSM.actualState.on_connectionStateChange(gatt, status, newState);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            // The negotiated MTU and the status are not passed on; the state only learns that the
            // MTU exchange finished.
            digipenKitFSM.actualState.on_mtuChanged(gatt);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            digipenKitFSM.actualState.on_readRemoteRSSI(rssi);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            digipenKitFSM.actualState.on_descriptorWrite(descriptor, gatt);
        }

        @Override
        // New services discovered
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            digipenKitFSM.actualState.on_serviceDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // No arguments are forwarded, so the state cannot tell which characteristic was
            // written or whether the write succeeded.
            digipenKitFSM.actualState.on_characteristicWrite();
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic,int status) {
            digipenKitFSM.actualState.on_characteristicRead(gatt, characteristic);
        }

        // a data value is received from the digipen
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {      // data received from digipen
            // The arrival time is stamped before the state handles the packet, so handlers see
            // this packet's time in milliseconds since the epoch.
            digipenStartTime = System.currentTimeMillis(); // get arrival time of package
            digipenKitFSM.actualState.on_characteristicChanged(gatt, characteristic);
        }
    };

    public interface DigipenDataTransfer {

        /**
         * Called when a new set of data values is parsed from the digipen device
         * @param streamData collection instance of all values received from digipen device
         * @param digipenDataTransferError description of the error that occured
         */
        void onDigipenDataTransfer(StreamData streamData, Error digipenDataTransferError);

        /**
         * @param deviceInformation always when something device information changes in digipen class, call this function to notify the user
         */
        void onDigipenInformationChange(DeviceInformation deviceInformation);

        /**
         * Called when a user settings request has been processed on the digipen device.
         * @param dataMode to confirm mode has been set and to ask for value
         * @param bleEnabled if bluetooth was enabled or disabled sends the settings
         * @param value name of device when changing/reading the name
         */
        void onDigipenSettingsChange(int dataMode, boolean bleEnabled, String value);

        /**
         * called when a calibration function has been initiated, returning the state of the request
         * @param calibrationState
         * @param progress
         * @param calibrationAction
         */
        void onDigipenCalibration(DigipenCalibration.CalibrationState calibrationState, Double progress, DigipenCalibration.CalibrationAction calibrationAction);

        /**
         * Called when a firmware update is initiated, returning the state of the request
         * @param returnState if update was sucessful: upToDate, update required, update succsessful, update..(doing it), updateError
         * @param lastPacket used to indicate which package was sent to the digipen device
         */
        void onDigipenFirmwareUpdate(Settings.SettingsReturn returnState, int lastPacket);
    }
}
