package com.teltetec.digipenkit;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.os.SystemClock;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

/**
 * In this class all basic actions for transactions are coded in.
 * This whole system
 * is a finite state machine: states change the behaviour of the methods.
 * The class is aimed to do every state specific behaviour.
 * The {@link DigipenKitState#lock} is to lock the access to specific methods
 * or variables in the class
 */
@SuppressWarnings(value = { "ThrowablePrintedToSystemOut", "MagicConstant" })
//--------------------------------------------------------------------------------------------------------------------//
abstract class DigipenKitState
//--------------------------------------------------------------------------------------------------------------------//
{

    /**
     * is to lock the access to specific methods or variables in the class
     */

    //private method fields
    private static Object lock = new Object();
    // While this is false, do_timeMeasurement writes nothing, so the timeMeasurement calls in the
    // stream path only take the lock.
    private boolean TIME_MESSUREMENT = false;

    //package visible fields
    DigipenKitFSM mContext;
    // The do_ methods dereference digipenKit, settings and digipenData without null checks, so
    // these must be set before any callback arrives.
    DigipenKit digipenKit;
    Settings settings;
    DigipenData digipenData;
    DigipenCalibration digipenCalibration;
    // This is the start point for the loop time recorded at the end of do_readHIDStreamData. It is
    // never assigned in this class.
    long globalTimeTillReadChar;

    //--------------------------------------------------------------------------------------------------------------------//
    // -- onEntry & onExit  ----------- //
    //--------------------------------------------------------------------------------------------------------------------//

    /**
     * Entry function for class inheritance: is called upon entry to the state.
     */
    void onEntry()
    {
        // The lock is static, so one monitor serialises every entry of every state object. Java
        // monitors are reentrant, so a do_ method may call errorCallback, timeMeasurement or
        // another state's on_ method on the same thread without deadlocking.
        synchronized (lock)
        {
            // Subclasses override the do_ methods; the on_ wrappers only add the lock.
            do_onEntry();
        }
    }

    /**
     * Entry function for class inheritance: is called upon exit to the state.
     */
    void onExit()
    {
        synchronized (lock)
        {
            do_onExit();
        }
    }

    //--------------------------------------------------------------------------------------------------------------------//
    // -- On ----------- //
    //--------------------------------------------------------------------------------------------------------------------//
    /**
     * Entry function for class inheritance: Tries to connect to the pen
     *
     * @param device the (bluetoothDevice) device needed for the connection
     * @return true if successful and false
     * if starting of the connection was not possible
     */
    boolean on_connect(final BluetoothDevice device)
    {
        synchronized (lock)
        {
            return do_on_connect(device);
        }
    }

    /**
     * Entry function for class inheritance: (on|none) -> (disconnecting...)
     *
     * @return true if disconnected from the IO-stream, false if the
     * connection can not be closed
     */
    boolean on_disconnect()
    {
        synchronized (lock)
        {
            return do_on_disconnect();
        }
    }

    /**
     * Entry function for class inheritance: (on|none) -> (disconnecting...)
     * Closes the bluetooth connection
     *
     * @return true if bluetooth-GATT can be closed
     * false if bluetooth-GATT cannot be closed
     */
    boolean on_close() {
        synchronized (lock) {
            return do_on_close();
        }
    }

    /**
     * Entry function for class inheritance: Connect to a GATT server to enable the communication.
     * <p>If the connection is successfully the state changes to initialising
     *
     * @param gatt     the {@link BluetoothGatt} to use for the connection
     * @param status   status to see if the connection works
     * @param newState current state of the connection
     */
    void on_connectionStateChange(final BluetoothGatt gatt, int status, int newState)
    {
        synchronized (lock)
        {
            do_on_connectionStateChange(gatt, status, newState);
        }
    }

    /**
     * Entry function for class inheritance: Changes the mtu-Size(for requesting);
     * @param gatt     the {@link BluetoothGatt} to use for the connection
     * */
    void on_mtuChanged(final BluetoothGatt gatt)
    {
        synchronized (lock)
        {
            do_on_mtuChanged(gatt);
        }
    }

    /**
     * Entry function for class inheritance: Method is called when a new rssi is available.
     * @param rssi the measured rssi
     *
     */
    void on_readRemoteRSSI(int rssi)
    {
        synchronized (lock) {
            do_on_readRemoteRSSI(rssi);
        }
    }

    /**
     * <p>Function to write over the GATT-BLE channel. Will be called after requesting the information from the
     * characteristics.
     *
     * @param descriptor BluetoothGattDescriptor to write on
     * @param gatt       the {@link BluetoothGatt} to use for the connection
     */
    void on_descriptorWrite(BluetoothGattDescriptor descriptor, BluetoothGatt gatt)
    {
        synchronized (lock)
        {
            do_on_descriptorWrite(descriptor, gatt);
        }
    }

    /**
     * <p>Function for inheritance.
     *  Remote service discovery has been completed.
     *
     * @param gatt   GATT client invoked {@link BluetoothGatt#discoverServices}
     * @param status {@link BluetoothGatt#GATT_SUCCESS} if the remote device
     *               has been explored successfully.
     */
    void on_serviceDiscovered(BluetoothGatt gatt, int status)
    {
        synchronized (lock)
        {
            do_on_serviceDiscovered(gatt, status);
        }
    }

    /**
     * Entry function for class inheritance: executes the command for writing over the GATT
     */
    void on_characteristicWrite()
    {
        synchronized (lock)
        {
            do_on_characteristicWrite();
        }
    }

    /**
     * Entry function for class inheritance
     *
     * @param gatt           the {@link BluetoothGatt} to use for the connection that can be used by this method
     * @param characteristic {@link android.bluetooth.BluetoothGattCharacteristic} to read from
     *                       the remote device.
     */
    void on_characteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
    {
        synchronized (lock)
        {
            do_on_characteristicRead(gatt, characteristic);
        }
    }

    /**
     * Entry function for class inheritance
     *
     * @param gatt           the {@link BluetoothGatt} to use for the connection
     * @param characteristic {@link android.bluetooth.BluetoothGattCharacteristic} to read from
     *                       the remote device.
     */
    void on_characteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
    {
        synchronized (lock)
        {
            do_on_characteristicChanged(gatt, characteristic);
        }
    }

    /**
     * Digipen-Callback-Entry function for class inheritance
     *
     * @param byteArray byte array wirh the content to check
     * @param gatt      the {@link BluetoothGatt} to use for the connection
     */
    void on_streamDataChanged(byte[] byteArray, BluetoothGatt gatt)
    {
        synchronized (lock)
        {
            do_on_streamDataChanged(byteArray, gatt);
        }
    }

    /**
     * Digipen-Callback-Entry Function for receiving the Mask
     *
     * @param cmd_id   char for command ID for Debug Log
     * @param payLoad byte array with the POST
     */
    void on_getMask(int cmd_id, byte[] payLoad)
    {
        synchronized (lock)
        {
            do_on_getMask(cmd_id, payLoad);
        }
    }

    /**
     * Digipen-Callback-Entry function for setting the new Mask
     *
     * @param cmd_id char for command ID for Debug Log
     */
    void on_setMask(int cmd_id)
    {
        synchronized (lock)
        {
            do_on_setMask(cmd_id);
        }
    }

    /**
     * Digipen-Callback-Entry function for getting the BLE name
     *
     * @param cmd_id   char for char for command ID for Debug Log
     * @param payLoad byte array with the response of the GETBLENAME
     */
    void on_getBleName(int cmd_id, byte[] payLoad)
    {
        synchronized (lock)
        {
            do_on_getBleName(cmd_id, payLoad);
        }
    }

    /**
     * Digipen-Callback-Entry function for setting the new BLE name
     *
     * @param cmd_id char for char for command ID for Debug Log
     * @param gatt   bluetoothGatt object from the connection
     */
    void on_setBleName(int cmd_id, BluetoothGatt gatt)
    {
        synchronized (lock)
        {
            do_on_setBleName(cmd_id, gatt);
        }
    }

    /**
     * Digipen-Callback-Entry function for Stopping the Stream Mode
     *
     * @param cmd_id char for char for command ID for Debug Log
     */
    void on_streamStopped(int cmd_id)
    {
        synchronized (lock)
        {
            do_on_streamStopped(cmd_id);
        }
    }

    /**
     * Digipen-Callback-Entry function for Starting the Stream Mode
     *
     * @param cmd_id char for char for command ID for Debug Log
     */
    void on_streamStarted(int cmd_id)
    {
        synchronized (lock)
        {
            do_on_streamStarted(cmd_id);
        }
    }

    /**
     * Digipen-Callback-Entry function for shutting down the Pen
     *
     * @param cmd_id char for char for command ID for Debug Log
     */
    void on_shutDown(int cmd_id)
    {
        synchronized (lock)
        {
            do_on_shutDown(cmd_id);
        }
    }

    /**
     * Digipen-Callback-Entry function for getting the Calibration parameters
     *
     * @param cmd_id   char for command ID for Debug Log
     * @param payLoad byte array with the GETCALIB
     */
    void on_getCalib(int cmd_id, byte[] payLoad)
    {
        synchronized (lock)
        {
            do_on_getCalib(cmd_id, payLoad);
        }
    }

    /**
     * Digipen-Callback-Entry function for setting the Calibration parameters
     *
     * @param cmd_id char for command ID for Debug Log
     */
    void on_setCalib(int cmd_id)
    {
        synchronized (lock)
        {
            do_on_setCalib(cmd_id);
        }
    }

    /**
     * Digipen-Callback-Entry function for enabling the Deep Sleep
     *
     * @param cmd_id char for command ID for Debug Log
     */
    void on_enDsMode(int cmd_id)
    {
        synchronized (lock) {
            do_on_enDsMode(cmd_id);
        }
    }

    /**
     * Digipen-Callback-Entry function for disabling the Deep Sleep
     *
     * @param cmd_id char for command ID for Debug Log
     */
    void on_disDsMode(int cmd_id)
    {
        synchronized (lock) {
            do_on_disDsMode(cmd_id);
        }
    }

    /**
     * Digipen-Callback-Entry function for enabling the Low Distraction Mode
     *
     * @param cmd_id char for command ID for Debug Log
     */
    void on_enLdMode(int cmd_id)
    {
        synchronized (lock) {
            do_on_enLdMode(cmd_id);
        }
    }

    /**
     * Digipen-Callback-Entry function for disabling the Low Distraction Mode
     *
     * @param cmd_id char for command ID for Debug Log
     */
    void on_disLdMode(int cmd_id)
    {
        synchronized (lock) {
            do_on_disLdMode(cmd_id);
        }
    }

    /**
     * Digipen-Callback-Entry function for getting the Sample Rate
     *
     * @param cmd_id   char for command ID for Debug Log
     * @param payLoad byte array with the GETODR
     */
    void on_getOdr(int cmd_id, byte[] payLoad)
    {
        synchronized (lock) {
            do_on_getOdr(cmd_id, payLoad);
        }
    }

    /**
     * Digipen-Callback-Entry function for Digipen set the Sample Rate
     *
     * @param cmd_id char for command ID for Debug Log
     */
    void on_setOdr(int cmd_id)
    {
        synchronized (lock) {
            do_on_setOdr(cmd_id);
        }
    }

    /**
     * Digipen-Callback-Entry function for entering Firmware Upgrade
     */
    void on_enterFirmwareUpgrade()
    {
        synchronized (lock) {
            do_on_enterFirmwareUpgrade();
        }
    }

    /**
     * Digipen-Callback-Entry function for sending Firmware Data
     */
    void on_sendFirmwarePackage()
    {
        synchronized (lock) {
            do_on_sendFirmwarePackage();
        }
    }

    /**
     * Digipen-Callback-Entry function for leaving Firmware Update
     */
    void on_leaveFirmwareUpgrade()
    {
        synchronized (lock) {
            do_on_leaveFirmwareUpgrade();
        }
    }

    /**
     * Digipen-Callback-Entry function for getting the digipenData log
     */
    void on_getDigipenLog(int cmd_id, byte[] payload)
    {
        synchronized (lock)
        {
            do_on_getDigipenLog(cmd_id, payload);
        }
    }

    /**
     * Digipen-Callback-Entry function for getting the control parameters
     */
    void on_getControl(int cmd_id, byte[] payLoad)
    {
        synchronized (lock) {
            do_on_getControl(cmd_id, payLoad);
        }
    }

    /**
     * Digipen-Callback-Entry function for setting the control parameters
     */
    void on_setControl(int cmd_id)
    {
        synchronized (lock) {
            do_on_setControl(cmd_id);
        }
    }

    /**
     * Implementation for receiving the Data
     */
    void on_dataReceived()
    {
        synchronized (lock) {
            do_on_dataReceived();
        }
    }

    /**
     * Implementation for change to the calibration state
     */
    void on_enterCalibration()
    {
        synchronized (lock) {
            do_on_enterCalibration();
        }
    }

    /**
     * Implementation for change to the waiting for user acknowledge state
     */
    void on_waitingForUserAcknowledgeWhileCalibrating()
    {
        synchronized (lock) {
            do_on_waitingForUserAcknowledgeWhileCalibrating();
        }
    }

    /**
     * Implementation for leaving the calibration state
     */
    void on_leaveCalibration()
    {
        synchronized (lock) {
            do_on_leaveCalibration();
        }
    }

    /**
     * Digipen-Callback-Entry Function for entering Digipen Log Transfer
     */
    void on_enterDigipenLogTransfer()
    {
        synchronized (lock) {
            do_on_enterDigipenLogTransfer();
        }
    }

    /**
     * Entry function for class inheritance: Changes the mask of the digipen
     * <p>This method is to change the Mask of the Digipen. It should be called
     * only for debugging use.
     *
     * @param bytesMask the hex string of the new mask to send
     * @return boolean value if the call worked or not
     */
    boolean on_changeMask(String bytesMask)
    {
        synchronized (lock)
        {
            return do_on_changeMask(bytesMask);
        }
    }
    //--------------------------------------------------------------------------------------------------------------------//
    // -- DO  ----------- //
    //--------------------------------------------------------------------------------------------------------------------//

    /**
     * error handler to be more precisely on errors
     * @param e Exception to cast
     * @param errorExpl error description
     */
    void errorCallback(Exception e, String errorExpl)
    {
        synchronized(lock)
        {
            do_errorCallback(e, errorExpl);
        }
    }

    /**
     * writes the elapsed time into the log if time measurement is enabled
     * @param timeName name of the time to write into the log
     */
    void timeMeasurement(String timeName)
    {
        synchronized(lock)
        {
            do_timeMeasurement(timeName);
        }
    }

    /**
     * Parser for the incoming notify-Data from the pen. The input must be in the following specific order:
     * |Sensor_mask|Button_isPressed|counter_ID|Pen_rotation|force_value|tiltX|tiltY
     * Example String: FF 05 52 00 20 B0 00 AD 00 A5 FD > means:
     * in ASCII: "\xFF\x05R\x00 °\x00­\x00¥ý"
     * is the same as:
     * -> sensor: (255) NaN
     * -> button(Is pressed): (false)
     * -> counter(ID): (82(dez))
     * -> pen_rotation: (-10512(dez); /10): -1051,2
     * -> force_value: (173(dez); /3): 62,333
     * -> tilt x: (173(dez); /6): 28,833
     * -> tilt y: (-349(dez); /6): -58,167
     *
     * @param byteArray the bytes to parse for the streaming channel
     * @param values    divider for all sensor values
     */
    void readHIDStreamData(byte[] byteArray, int values)
    {
        synchronized (lock)
        {
            do_readHIDStreamData(byteArray, values);
        }
    }

    /**
     * function to calculate the data rate from the settings (Sparing data transmission).
     * It will be called every time a setting request will be forwarded.
     * @param cmd_id int for command ID for Debug Log
     */
    void calculateDataRate(int cmd_id){
        synchronized(lock)
        {
            do_calculateDataRate(cmd_id);
        }
    }

    //--------------------------------------------------------------------------------------------------------------------//
    // -- DO Implementations   ----------- //
    //--------------------------------------------------------------------------------------------------------------------//
    /**
     * Entry function for class inheritance: is called upon entry to the state.
     */
    void do_onEntry()
    {
        Logger.log( false, "Global onEntry" );
    }

    /**
     * Entry function for class inheritance: is called upon exit to the state.
     */
    void do_onExit()
    {
        Logger.log( false, "Global onExit" );
    }

    /**
     * Entry function for class inheritance: Tries to connect to the pen
     *
     * @param device the (bluetoothDevice) device needed for the connection
     * @return true if successful and false
     * if starting of the connection was not possible
     */
    boolean do_on_connect(final BluetoothDevice device)
    {
        Logger.log( false, "no implementation for on_connect" );
        DigipenKitLog.log(DigipenKitLogLevel.INFO, getClass(), "No implementation for on_connect");
        // This is the default for states that do not override it: no connection attempt is made
        // and the result is always false.
        return false;
    }

    /**
     * Entry function for class inheritance: (on|none) -> (disconnecting...)
     *
     * @return true if disconnected from the IO-stream, false if the
     * connection can not be closed
     */
    boolean do_on_disconnect()
    {
        try
        {
            if (digipenKit.mGatt != null)
            {
                // BluetoothGatt.disconnect only starts the disconnect. True here means it was
                // requested, and the final state arrives later through on_connectionStateChange.
                digipenKit.mGatt.disconnect();
                Logger.log( false, "disconnected from the gatt connection" );
                DigipenKitLog.log(DigipenKitLogLevel.INFO, getClass(), "Disconnected from gatt connection");
                return true;
            }
            else
            {
                Logger.log( false, "gatt connection could not be closed " +
                        "because gatt is null" );
                DigipenKitLog.log(DigipenKitLogLevel.INFO, getClass(), "Gatt connection could not be closed - gatt is null");
                return false;
            }
        } catch (Exception e)
        {
            // After the error is reported, the method falls through and returns false.
            errorCallback(e, digipenKit.context.getString(R.string.error_disconnect));
        }
        return false;
    }

    /**
     * Entry function for class inheritance: (on|none) -> (disconnecting...)
     * Closes the bluetooth connection
     *
     * @return true if bluetooth-GATT can be closed
     * false if bluetooth-GATT cannot be closed
     */
    boolean do_on_close(){
        try {
            boolean state = true;
            // close() runs only when mGatt exists and digipenKit.disconnect() returns true.
            // Otherwise the method returns false, yet the state below still changes.
            if ( digipenKit.mGatt != null && digipenKit.disconnect() ) {
                digipenKit.mGatt.close();
                Logger.log( false, "gatt connection closed" );
            } else {
                Logger.log( false, "gatt connection could not be closed " +
                        "because gatt is null" );
                state = false;
            }
            // The machine moves to Disconnected whether or not the close succeeded; only an
            // exception skips this step.
            mContext.setState(new Disconnected());
            return state;
        } catch ( Exception e ) {
            errorCallback(e,digipenKit.context.getString(R.string.error_closing_connection));
        }
        return false;
    }

    /**
     * Entry function for class inheritance: Connect to a GATT server to enable the communication.
     * <p>If the connection is successfully the state changes to initialising
     *
     * @param gatt     the {@link BluetoothGatt} to use for the connection
     * @param status   status to see if the connection works
     * @param newState current state of the connection
     */
    void do_on_connectionStateChange(final BluetoothGatt gatt, int status, int newState)
    {

        // GATT_ERROR forces Disconnected regardless of newState. Any other status, even another
        // failure code, is handled by newState alone. The SDK keeps GATT_ERROR (133) hidden.
        if (status == 133)
        {
            Logger.log( false, "ConnectionState changed to GATT_ERROR (" + status + ")" );
            mContext.setState(new Disconnected());
        }
        else
        {
            switch (newState)
            {
                case BluetoothProfile.STATE_DISCONNECTED:
                    Logger.log( false, "ConnectionState changed to STATE_DISCONNECTED (" + status + ")" );
                    // The flag cleared after this change marks the shown calibration data as
                    // defaults until the pen sends new values.
                    mContext.setState(new Disconnected());
                    //nullifies the calibration data to indicate that the actual displayed calibration data is actually
                    //the default data
                    digipenCalibration.calibrationData.isActualCalibrationData = false;
                    break;
                // The state becomes Initialising before the MTU request, so the MTU callback is
                // handled by Initialising rather than by this state.
                case BluetoothProfile.STATE_CONNECTED:
                    //request a larger MTU after connection was established
                    mContext.setState(new Initialising());

                    Logger.log( false, "------------------------------" );
                    Logger.log( false, "Start connecting to the Digipen" );
                    Logger.log( false, "------------------------------" );

                    // 512 is the largest ATT MTU Android accepts. The boolean only says whether
                    // the request was started; the negotiated size comes with on_mtuChanged.
                    boolean mtuRequested = gatt.requestMtu(DigipenKit.MTU_SIZE);

                    Logger.log(false, "setting the MTU-size up to 512: -> "+mtuRequested);

                    break;
                // Connecting and disconnecting transitions are ignored.
                default:
                    break;
            }
        }
    }

    /**
     * Entry function for class inheritance: Changes the mtu-Size(for requesting);
     * @param gatt     the {@link BluetoothGatt} to use for the connection
     * */
    void do_on_mtuChanged(final BluetoothGatt gatt)
    {
        Logger.log(false, "no implementation for on_mtuChanged");
    }

    /**
     * Entry function for class inheritance: Method is called when a new rssi is available.
     * @param rssi the measured rssi
     *
     */
    void do_on_readRemoteRSSI(int rssi)
    {
        // The value is stored as received, without a range check.
        digipenData.deviceInformation.setRssi(rssi);
    }

    /**
     * <p>Function to write over the GATT-BLE channel. Will be called after requesting the information from the
     * characteristics.
     *
     * @param descriptor BluetoothGattDescriptor to write on
     * @param gatt       the {@link BluetoothGatt} to use for the connection
     */
    void do_on_descriptorWrite(BluetoothGattDescriptor descriptor, BluetoothGatt gatt)
    {
        Logger.log( false, "no implementation for on_descriptorWrite" );
    }

    /**
     * <p>Function for inheritance.
     *  Remote service discovery has been completed.
     *
     * @param gatt   GATT client invoked {@link BluetoothGatt#discoverServices}
     * @param status {@link BluetoothGatt#GATT_SUCCESS} if the remote device
     *               has been explored successfully.
     */
    void do_on_serviceDiscovered(BluetoothGatt gatt, int status)
    {
        Logger.log( false, "no implementation for on_serviceDiscovered" );
    }

    /**
     * Entry function for class inheritance
     */
    void do_on_characteristicWrite()
    {

    }

    /**
     * Entry function for class inheritance
     * @param gatt           the {@link BluetoothGatt} to use for the connection that can be used by this method
     * @param characteristic {@link android.bluetooth.BluetoothGattCharacteristic} to read from
     *                       the remote device.
     */
    void do_on_characteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
    {
        Logger.log( false, "no implementation for on_characteristicRead" );
    }

    /**
     * Digipen-Callback-Entry Function for receiving post data.
     * <p>This method is called when the a callback for the characteristics is received
     * it will assign the value of the characteristics with an expected
     * output value respectively.
     *
     * @param gatt           the {@link BluetoothGatt} to use for the connection
     * @param characteristic {@link android.bluetooth.BluetoothGattCharacteristic} to read from
     *                       the remote device.
     */
    void do_on_characteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
    {
        // byteArray is the output of the characteristics
        byte[] byteArray = characteristic.getValue();

        //uuid is for the specific characteristics
        UUID uuid = characteristic.getUuid();

        //battery level (value in percentage)
        if ( uuid.equals( digipenKit.CHAR_BATTERY_INFORMATION ) ) {
            // Only the first byte is read. It is a signed byte, so percentages 0 to 100 pass
            // through unchanged.
            Byte b = byteArray[0];
            digipenData.deviceInformation.setBatteryLevel(b.intValue());
        }

        else if ( uuid.equals( digipenKit.CHAR_SETTINGS ) ) {

            // The checksum starts at 0xFF and XORs every byte except the last, which must equal
            // the result. For example, for the frame 2A 01 xx, 0xFF ^ 0x2A = 0xD5 and 0xD5 ^ 0x01
            // = 0xD4, so xx must be D4.
            byte crcValue = (byte) 0xFF;

            // 42 is the required first byte. Any other start is rejected before the checksum is
            // computed, and the frame must hold at least one byte.
            if (byteArray[0] == 42) {
                //validation of checksum
                for (int i = 0; i < byteArray.length - 1; i++) {
                    crcValue = (byte) (crcValue ^ byteArray[i]);
                }
                if (byteArray[byteArray.length - 1] == crcValue) {

                    // Masking with 0xFF maps the signed byte to 0..255, so an ID sent as 0xC8
                    // looks up 200 rather than -56.
                    Integer TRANS_ID = (byteArray[1] & 0xFF);

                    // Removing the entry means each transaction is answered once. A repeated
                    // response with the same ID finds nothing and takes the error branch.
                    Settings.Transaction transaction = digipenKit.transactions.remove(TRANS_ID);

                    if (transaction != null)
                    {

                        settings.checkDigipenSettingRequest(gatt,byteArray,transaction);

                    }
                    else {
                        // No pending transaction has this ID, either because it was already
                        // answered or never sent, so the frame is dropped.
                        errorCallback(null, digipenKit.context.getString( R.string.error_settings_trans_id));
                        Logger.log(false, "Transaction trashed (TRANS_ID) and transactions list cleared (-> " + TRANS_ID + ")");
                    }
                }
                else {
                    errorCallback(null, digipenKit.context.getString( R.string.error_settings_crc));
                    Logger.log(false, "Transaction trashed (CRC)");
                }
            }
            else {

                errorCallback(null,digipenKit.context.getString( R.string.error_settings_pre));
                Logger.log(false, "Transaction trashed (PRE)");
            }

        }
        //handles the data from the streaming mode
        else if ( uuid.equals( digipenKit.CHAR_HID )) {
            timeMeasurement("before on_streamDataChanged");
            // The stream frame goes to the current state held by mContext, so the active state's
            // override handles it. The nested on_ call re-enters the lock this thread already
            // holds.
            mContext.actualState.on_streamDataChanged(byteArray,gatt);

        }
        else {
            // Frames from unknown characteristics are only logged.
            Logger.log( true, "onCharacteristicChanged: This message could not be assigned" );

        }

    }

    /**
     * Digipen-Callback-Entry function for class inheritance
     *
     * @param byteArray byte array wirh the content to check
     * @param gatt      the {@link BluetoothGatt} to use for the connection
     */
    void do_on_streamDataChanged(byte[] byteArray, BluetoothGatt gatt)
    {
        Logger.log(false, "no implementation for on_streamDataChanged");
    }

    /**
     * Digipen-Callback-Entry Function for receiving the Mask
     *
     * @param cmd_id   char for command ID for Debug Log
     * @param payLoad byte array with the POST
     */
    void do_on_getMask(int cmd_id, byte[] payLoad)
    {
        Logger.log( false, "no implementation for on_getMask" );
    }

    /**
     * Digipen-Callback-Entry function for setting the new Mask
     *
     * @param cmd_id char for command ID for Debug Log
     */
    void do_on_setMask(int cmd_id)
    {
        Logger.log( false, "[callback] Checking the mask..." );

        // A rejected mask is replaced with INITIAL_MASK before the error is sent, so the error
        // carries the initial mask, not the one that failed.
        if(settings.checkMask(digipenKit.byteMask)== Settings.SettingsReturn.OK){

            Logger.log(false, "[callback] -> The mask is cool!");
            Logger.log(false, "[callback] Syncing mask with digipen..");
            // Only a mask that passes checkMask is synced with the pen.
            digipenData.settings.sendSettingsTransaction(Settings.GET_MASK);
        }
        else{
            settings.changeMask(digipenKit.INITIAL_MASK);
            settings.sendSettingsChangeError(cmd_id,settings.getMask(), R.string.error_creating_mask);
        }
    }
    /**
     * Digipen-Callback-Entry function for getting the BLE name
     *
     * @param cmd_id   char for char for command ID for Debug Log
     * @param payLoad byte array with the response of the GETBLENAME
     */
    void do_on_getBleName(int cmd_id, byte[] payLoad)
    {
        // The payload is decoded with the platform default charset, which gives the same text as
        // ASCII for ASCII bytes. An empty payload gives an empty name.
        String BLEName = new String( payLoad ); //receiving the new name in ASCII
        Logger.log( false, "[callback] BLE name is -> " + BLEName );
        digipenData.deviceInformation.bleName= BLEName;
        digipenKit.digipenDataTransfer.onDigipenSettingsChange(cmd_id, true ,BLEName);
    }

    /**
     * Digipen-Callback-Entry function for setting the new BLE name
     *
     * @param cmd_id char for char for command ID for Debug Log
     * @param gatt   bluetoothGatt object from the connection
     */
    void do_on_setBleName(int cmd_id, BluetoothGatt gatt)
    {
        // The reported name comes from the connected device object, not from a payload.
        String name= gatt.getDevice().getName();
        Logger.log( false, "[callback] BLE name set" );
        digipenKit.digipenDataTransfer.onDigipenSettingsChange(cmd_id, true, name);
    }

    /**
     * Digipen-Callback-Entry function for Stopping the Stream Mode
     *
     * @param cmd_id char for char for command ID for Debug Log
     */
    void do_on_streamStopped(int cmd_id)
    {
        Logger.log( false, "no implementation for on_streamStopped" );
    }

    /**
     * Digipen-Callback-Entry function for Starting the Stream Mode
     *
     * @param cmd_id char for char for command ID for Debug Log
     */
    void do_on_streamStarted(int cmd_id)
    {
        Logger.log( false, "no implementation for on_streamStarted" );
    }

    /**
     * Digipen-Callback-Entry function for shutting down the Pen
     *
     * @param cmd_id char for char for command ID for Debug Log
     */
    void do_on_shutDown(int cmd_id)
    {
        Logger.log( false, "[callback] Pen was turned off" );
        // The listener is told about the shutdown before the connection is dropped.
        digipenKit.digipenDataTransfer.onDigipenSettingsChange(cmd_id, true, "");
        digipenKit.disconnect();
    }

    /**
     * Digipen-Callback-Entry function for getting the Calibration parameters
     *
     * @param cmd_id   char for command ID for Debug Log
     * @param payLoad byte array with the GETCALIB
     */
    void do_on_getCalib(int cmd_id, byte[] payLoad)
    {
        // The payload is read as consecutive 4-byte little-endian floats. 80 bytes give 20 values,
        // 132 bytes give 33, and the bytes 00 00 80 3F read as 1.0.
        int size = payLoad.length;
        ByteBuffer b = ByteBuffer.wrap(payLoad);
        b.order( ByteOrder.LITTLE_ENDIAN );

        float[] calibrationDataFloatArray = new float[size / 4];
        try
        {
            int counter = 0;
            //Loop through all the float values to save in a float array
            for (int i = 0; i < size; i += 4)
            {
                // A length not divisible by 4 makes the last read run past the buffer. That lands
                // in the catch below and reports error_get_calib_faulty.
                calibrationDataFloatArray[counter] = b.getFloat( i );
                counter++;
            }

            // Firmware 2.7.0 and newer must send 20 values, and older firmware 33. Any other count
            // leaves the stored calibration data unchanged and is logged as a factory reset.
            if (Version.compare(digipenData.deviceInformation.firmwareRevision, "2.7.0").compareTo(0) >= 0)
            {
                //check if the calibration data has the correct length (20 values)
                if (calibrationDataFloatArray.length == 20)
                {
                    digipenCalibration.calibrationData.setCalibrationData(calibrationDataFloatArray[0], calibrationDataFloatArray[1], calibrationDataFloatArray[2], calibrationDataFloatArray[3], calibrationDataFloatArray[4],
                            calibrationDataFloatArray[5], calibrationDataFloatArray[6], calibrationDataFloatArray[7], calibrationDataFloatArray[8], calibrationDataFloatArray[9], calibrationDataFloatArray[10],
                            calibrationDataFloatArray[11], calibrationDataFloatArray[12], calibrationDataFloatArray[13], calibrationDataFloatArray[14], calibrationDataFloatArray[15], calibrationDataFloatArray[16],
                            calibrationDataFloatArray[17], calibrationDataFloatArray[18], calibrationDataFloatArray[19]);

                    Logger.log(false, "[callback] Calibration data is: " + digipenCalibration.calibrationData.calibrationDataAsText);
                    DigipenKitLog.log(DigipenKitLogLevel.INFO, getClass(), "Calibration data is: " + digipenCalibration.calibrationData.calibrationDataAsText);
                } else {
                    Logger.log(false, "[callback - overridden] It seems like we have a factory reset. Default calibration data set");
                    DigipenKitLog.log(DigipenKitLogLevel.INFO, getClass(), "[callback - overridden] It seems like we have a factory reset. Default calibration data set.");
                }
            }
            //firmware versions older than 2.7.0
            else
            {
                //check if the calibration data has the correct length (33 values)
                if (calibrationDataFloatArray.length == 33)
                {
                    digipenCalibration.calibrationData.setCalibrationData(calibrationDataFloatArray[0], calibrationDataFloatArray[1],
                            calibrationDataFloatArray[2], calibrationDataFloatArray[3], calibrationDataFloatArray[4], calibrationDataFloatArray[5], calibrationDataFloatArray[6], calibrationDataFloatArray[7], calibrationDataFloatArray[8],
                            calibrationDataFloatArray[9], calibrationDataFloatArray[10], calibrationDataFloatArray[11], calibrationDataFloatArray[12], calibrationDataFloatArray[13], calibrationDataFloatArray[14],
                            calibrationDataFloatArray[15], calibrationDataFloatArray[16], calibrationDataFloatArray[17], calibrationDataFloatArray[18], calibrationDataFloatArray[19], calibrationDataFloatArray[20],
                            calibrationDataFloatArray[21], calibrationDataFloatArray[22], calibrationDataFloatArray[23], calibrationDataFloatArray[24], calibrationDataFloatArray[25], calibrationDataFloatArray[26],
                            calibrationDataFloatArray[27], calibrationDataFloatArray[28], calibrationDataFloatArray[29], calibrationDataFloatArray[30], calibrationDataFloatArray[31], calibrationDataFloatArray[32]);

                    Logger.log(false, "[callback] Calibration data is: " + digipenCalibration.calibrationData.calibrationDataAsText);
                    DigipenKitLog.log(DigipenKitLogLevel.INFO, getClass(), "Calibration data is: " + digipenCalibration.calibrationData.calibrationDataAsText);
                } else {
                    Logger.log(false, "[callback - overridden] It seems like we have a factory reset. Default calibration data set");
                    DigipenKitLog.log(DigipenKitLogLevel.INFO, getClass(), "[callback - overridden] It seems like we have a factory reset. Default calibration data set.");
                }
            }
            // This runs for every payload that parsed. The listener gets success with whatever
            // calibration text is current, including when the count did not match.
            digipenKit.digipenDataTransfer.onDigipenSettingsChange(cmd_id, true, digipenCalibration.calibrationData.calibrationDataAsText);
        }
        catch ( Exception e )
        {
            // setCalibrationData is only reached after the whole payload parsed, so a faulty
            // payload never leaves partly written calibration data.
            settings.sendSettingsChangeError(cmd_id, "", R.string.error_get_calib_faulty);
        }
    }

    /**
     * Digipen-Callback-Entry function for setting the Calibration parameters
     *
     * @param cmd_id char for command ID for Debug Log
     */
    void do_on_setCalib(int cmd_id)
    {
        Logger.log(false, "[callback] Calibration data successfully set. New calibration data is: " + digipenCalibration.calibrationData.calibrationDataAsText);
        DigipenKitLog.log(DigipenKitLogLevel.INFO, getClass(), "[callback] Calibration data successfully set. New calibration data is: " + digipenCalibration.calibrationData.calibrationDataAsText);
        digipenKit.digipenDataTransfer.onDigipenSettingsChange(cmd_id, true, digipenCalibration.calibrationData.calibrationDataAsText);
    }

    /**
     * Digipen-Callback-Entry function for enabling the Deep Sleep
     *
     * @param cmd_id char for command ID for Debug Log
     */
    void do_on_enDsMode(int cmd_id)
    {
        Logger.log( false, "[callback] Deep Sleep enabled" );
        DigipenKitLog.log(DigipenKitLogLevel.INFO, getClass(), "[callback] Deep Sleep enabled.");
        digipenKit.digipenDataTransfer.onDigipenSettingsChange(cmd_id, true, "");
    }

    /**
     * Digipen-Callback-Entry function for disabling the Deep Sleep
     *
     * @param cmd_id char for command ID for Debug Log
     */
    void do_on_disDsMode(int cmd_id)
    {
        Logger.log( false, "[callback] Deep Sleep disabled" );
        DigipenKitLog.log(DigipenKitLogLevel.INFO, getClass(), "[callback] Deep Sleep disabled.");
        digipenKit.digipenDataTransfer.onDigipenSettingsChange(cmd_id, true, "");
    }

    /**
     * Digipen-Callback-Entry function for enabling the Low Distraction Mode
     *
     * @param cmd_id char for command ID for Debug Log
     */
    void do_on_enLdMode(int cmd_id)
    {
        Logger.log( false, "[callback] Low distraction mode enabled" );
        DigipenKitLog.log(DigipenKitLogLevel.INFO, getClass(), "[callback] Low distration mode enabled.");
        digipenKit.digipenDataTransfer.onDigipenSettingsChange(cmd_id, true, "");

    }

    /**
     * Digipen-Callback-Entry function for disabling the Low Distraction Mode
     *
     * @param cmd_id char for command ID for Debug Log
     */
    void do_on_disLdMode(int cmd_id)
    {
        Logger.log( false, "[callback] Low distraction mode disabled" );
        DigipenKitLog.log(DigipenKitLogLevel.INFO, getClass(), "[callback] Low distraction mode disabled.");
        digipenKit.digipenDataTransfer.onDigipenSettingsChange(cmd_id, true, "");
    }

    /**
     * Digipen-Callback-Entry function for getting the Sample Rate
     *
     * @param cmd_id   char for command ID for Debug Log
     * @param payLoad byte array with the GETODR
     */
    void do_on_getOdr(int cmd_id, byte[] payLoad)
    {

        // The payload must hold at least one byte. It is signed, so values from 0x80 up arrive
        // negative and fail the check below.
        Byte sampleRateByte = payLoad[0];

        Integer sampleRate = sampleRateByte.intValue();

        // Only 1, 2, 3, 4, 5, 6, 8, 10 and 12 are accepted, the same set as in
        // do_calculateDataRate. Anything else leaves sampleRate unchanged and reports an error.
        if (sampleRate == 1 || sampleRate == 2 || sampleRate == 3
                || sampleRate == 4 || sampleRate == 5 || sampleRate == 6
                || sampleRate == 8 || sampleRate == 10 || sampleRate == 12) {

            Logger.log(false, "[callback] The sample rate is " + sampleRate);
            DigipenKitLog.log(DigipenKitLogLevel.INFO, getClass(), "[callback] The sample rate is " + sampleRate);
            settings.sampleRate = sampleRate;
            // The packet size is updated right after sampleRate so the two stay in step.
            digipenData.deviceInformation.setPacketSize( settings.sampleRate);
            digipenKit.digipenDataTransfer.onDigipenSettingsChange(cmd_id, true, sampleRate.toString());
        }
        else {
            settings.sendSettingsChangeError(cmd_id, "", R.string.error_sample_rate_not_supported);
        }
    }

    /**
     * Digipen-Callback-Entry function for Digipen set the Sample Rate
     *
     * @param cmd_id char for command ID for Debug Log
     */
    void do_on_setOdr(int cmd_id)
    {
        Logger.log( false, "[callback] Sample rate successfully set" );
        DigipenKitLog.log(DigipenKitLogLevel.INFO, getClass(), "[callback] Sample rate successfully set.");
        digipenKit.digipenDataTransfer.onDigipenSettingsChange(cmd_id, true, "");

    }

    /**
     * Digipen-Callback-Entry function for entering Firmware Upgrade
     */
    void do_on_enterFirmwareUpgrade()
    {
        Logger.log( false, "[callback] starting Firmware Upgrade" );
        DigipenKitLog.log(DigipenKitLogLevel.INFO, getClass(), "[callback] Starting Firmware Update..");

        // The state changes first so that callbacks arriving during the upgrade start are handled
        // by EnterFirmwareUpdate. The first package is only initialised when initFirmwareUpgrade
        // returns OK.
        mContext.setState(new EnterFirmwareUpdate());
        //Sending the initial command of the firmware upgrade
        if(digipenData.digipenFirmware.initFirmwareUpgrade() == Settings.SettingsReturn.OK){
            //Send the first package for initialising build up the Firmware Upgrade
            digipenData.digipenFirmware.initFirmwarePackage();
        }
    }

    /**
     * Digipen-Callback-Entry function for sending Firmware Data
     */
    void do_on_sendFirmwarePackage()
    {
        // The state becomes UpdatingFirmware before anything is sent.
        mContext.setState(new UpdatingFirmware());
        //reset the timeout checker
        String packageName = digipenData.digipenFirmware.actualPackageName;
        // The timeout for the acknowledged package is cleared before the next send, using the
        // package name read just above.
        digipenData.digipenFirmware.timeOutChecker.itIsDone(packageName);

        Logger.log( false, "[callback] ACK for package init received" );

        DigipenKitLog.log(DigipenKitLogLevel.INFO, getClass(), "[callback] ACK for package init received.");

        digipenData.digipenFirmware.sendFirmwarePackage();
    }

    /**
     * Digipen-Callback-Entry function for leaving Firmware Update
     */
    void do_on_leaveFirmwareUpgrade()
    {
        Logger.log( false, "[callback] Sending Firmware-Upgrade-Data finished" );
        DigipenKitLog.log(DigipenKitLogLevel.INFO, getClass(), "[callback] Sending Firmware-Upgrade-Data finished.");

    }

    /**
     * Digipen-Callback-Entry function for getting the digipenData log
     * @param cmd_id char for command ID for Debug Log
     * @param payload with the transfered log data
     */
    void do_on_getDigipenLog(int cmd_id, byte[] payload)
    {
        Logger.log(false, "no implementation for on_getLog");
        DigipenKitLog.log(DigipenKitLogLevel.INFO, getClass(), "No implementation for on_getLog");
    }


    /**
     * Digipen-Callback-Entry function for getting the control parameters
     * @param cmd_id char for command ID for Debug Log
     * @param payLoad byte array with the received control parameters
     */
    void do_on_getControl(int cmd_id, byte[] payLoad)
    {
        try {
            ControlParameter cp = new ControlParameter();

            String penName = "(No Pen-Name found)";
            // Any exception from reading the name, such as a null device or a refused Bluetooth
            // permission, keeps the default text.
            try {
                String deviceName = digipenData.digipenKit.bluetoothDevice.getName();
                if (deviceName != null) {
                    penName = deviceName;
                }
            } catch (Exception e) {
            }

            // The pattern replaces every run of characters other than '-', '?' and digits with one
            // space. For example, "DigiPen-42" becomes " -42" and the default "(No Pen-Name
            // found)" becomes " - ".
            penName = penName.replaceAll("[^-?0-9]+", " ");
            cp.setControlParameter(payLoad, penName);

            // This is stored only after setControlParameter returned, so a faulty payload keeps
            // the previous control parameters.
            digipenData.controlParameter = cp; // set value
            DigipenKitLog.log(DigipenKitLogLevel.INFO, getClass(), "[callback] Control parameter are: " + cp.asCSV());
            digipenKit.digipenDataTransfer.onDigipenSettingsChange(cmd_id, true, cp.asCSV());
        } catch (IllegalArgumentException ex) {
            DigipenKitLog.log(DigipenKitLogLevel.ERROR, getClass(), "No control parameter found or control parameter faulty: " + ex.getMessage());
            digipenKit.digipenDataTransfer.onDigipenSettingsChange(cmd_id, false, null);
        }

    }

    /**
     * Digipen-Callback-Entry function for setting the control parameters
     * @param cmd_id char for command ID for Debug Log
     */
    void do_on_setControl(int cmd_id)
    {
        // Only the command ID is logged; the new values are not part of this callback.
        DigipenKitLog.log(DigipenKitLogLevel.INFO, getClass(), "[callback] Control parameter successfully set. New control parameter are: " + cmd_id);
    }

    /**
     * Implementation for receiving the Data
     */
    void do_on_dataReceived()
    {
        Logger.log(false, "no implementation for on_dataReceived");
        DigipenKitLog.log(DigipenKitLogLevel.INFO, getClass(), "No implementation for on_dataReceived");
    }

    /**
     * Implementation for change to the calibration state
     */
    void do_on_enterCalibration()
    {
        //change state to calibration mode
        mContext.setState(new EnterCalibration());
    }

    /**
     * Implementation for change to the waiting for user acknowledge state
     */
    void do_on_waitingForUserAcknowledgeWhileCalibrating()
    {
        //change state to waiting for user acknowledge
        mContext.setState(new WaitingForUserAcknowledgeWhileCalibrating());
    }

    /**
     * Implementation for leaving the calibration state
     */
    void do_on_leaveCalibration()
    {
        mContext.setState(new LeaveCalibration());
    }

    /**
     * Digipen-Callback-Entry Function for entering Digipen Log Transfer
     */
    void do_on_enterDigipenLogTransfer()
    {
        mContext.setState(new DigipenLogTransfer());
    }


    /**
     * Entry function for class inheritance: Changes the mask of the digipen
     * <p>This method is to change the Mask of the Digipen. It should be called
     * only for debugging use.
     *
     * @param bytesMask the hex string of the new mask to send
     * @return boolean value if the call worked or not
     */

    boolean do_on_changeMask(String bytesMask)
    {
        Logger.log(false, "no implementation for on_changeMask");
        DigipenKitLog.log(DigipenKitLogLevel.INFO, getClass(), "No implementation for on_changeMask");
        // This is the default for states that do not override it: the mask is left as it is and
        // the result is always false.
        return false;
    }

    /**
     * error handler to be more precisely on errors
     * @param e Exception to cast
     * @param errorExpl error description
     */
    void do_errorCallback(Exception e, String errorExpl)
    {
        // stack[0] is this method and stack[1] the errorCallback wrapper, its only caller, so
        // stack[2] is the method that reported the error.
        Throwable t = new Throwable().fillInStackTrace();
        StackTraceElement[] stack = t.getStackTrace();
        //noinspection StringConcatenationMissingWhitespace
        String expl = stack[2].getClassName() + "." + stack[2].getMethodName() + ":" + stack[2].getLineNumber();

        // e may be null, as several callers pass, and then the text starts with "null". The "%#%"
        // separators split the text into exception, caller location and description.
        String errorText = e + "%#%" + expl + "%#%" + errorExpl;
        Logger.log( true, errorExpl );
        // Error accepts a null cause, so the calls that pass no exception still produce an Error
        // here.
        Error error = new Error(errorText,e);
        digipenKit.digipenDataTransfer.onDigipenDataTransfer(null,error);
    }
    /**
     * writes the elapsed time into the log if time measurement is enabled
     * @param timeName name of the time to write into the log
     */
    void do_timeMeasurement(String timeName)
    {
        if ( TIME_MESSUREMENT )
        {
            // This is the number of milliseconds since digipenStartTime.
            long elapsed = System.currentTimeMillis() - digipenKit.digipenStartTime;

            //noinspection StringConcatenationMissingWhitespace
            Log.i( "timeMeasurement", timeName + ": " + elapsed );
        }

    }

    /**
     * Parser for the incoming notify-Data from the pen. The input must be in the following specific order:
     * |Sensor_mask|Button_isPressed|counter_ID|Pen_rotation|force_value|tiltX|tiltY
     * Example String: FF 05 52 00 20 B0 00 AD 00 A5 FD > means:
     * in ASCII: "\xFF\x05R\x00 °\x00­\x00¥ý"
     * is the same as:
     * -> sensor: (255) NaN
     * -> button(Is pressed): (false)
     * -> counter(ID): (82(dez))
     * -> pen_rotation: (-10512(dez); /10): -1051,2
     * -> force_value: (173(dez); /3): 62,333
     * -> tilt x: (173(dez); /6): 28,833
     * -> tilt y: (-349(dez); /6): -58,167
     *
     * @param byteArray the bytes to parse for the streaming channel
     * @param values    divider for all sensor values
     */
    void do_readHIDStreamData(byte[] byteArray, int values)
    {
        // Each sample takes two bytes per value. For example, values 5 gives byteSamples 10. With
        // sampleRate 3, maxSamplesNum is (3-1)*10 = 20, and the loop copies offsets 0, 10 and 20,
        // which is three samples of 10 bytes.
        int byteSamples = values * 2; // divider * 2 Bytes

        int maxSamplesNum = (settings.sampleRate-1)*byteSamples;


        // The last copy ends at sampleRate * byteSamples, so byteArray must hold at least that
        // many bytes (30 in the example above) or arraycopy throws. Bytes past that point are
        // ignored. A sampleRate of 0 makes the bound negative and no sample is parsed.
        for (int i = 0; i <= maxSamplesNum; i = i + byteSamples)
        {
            //resets the stream-data
            digipenKit.streamData = new StreamData( digipenData );

            //auxiliary byte array to call the gattCallback-functions properly
            byte[] byteArraySend = new byte[byteSamples];

            System.arraycopy(byteArray, i, byteArraySend, 0, byteSamples);

            timeMeasurement("before prepareRawData");

            // prepareRawData works on a fresh StreamData created for this sample, so nothing from
            // the previous sample carries over.
            digipenKit.streamData.prepareRawData( byteArraySend, values );

            timeMeasurement("before fillStreamData");

            digipenKit.streamData.fillStreamData();

            timeMeasurement("before sendStreamDataToExcClass");

            digipenKit.sendStreamDataToExcClass();

            timeMeasurement("before stop");

            // The 1 ms pause runs once per sample while the static lock is held. A 12-sample
            // notification therefore blocks every other state callback for at least 12 ms.
            SystemClock.sleep( 1 );
        }

        // This is measured from globalTimeTillReadChar, so the reported loop time covers
        // everything since that field was last set, not just this loop.
        digipenData.deviceInformation.setLoopTime( System.currentTimeMillis() - globalTimeTillReadChar );

    }

    /**
     * function to calculate the data rate from the settings (Sparing data transmission).
     * It will be called every time a setting request will be forwarded.
     * @param cmd_id int for command ID for Debug Log
     */
    void do_calculateDataRate(int cmd_id)
    {
        // The rate comes from the current mask. A value outside the set below leaves sampleRate
        // and packet size unchanged and reports the error together with the mask.
        byte dataRate = settings.getDataRateFromMask();
        if (dataRate == 1 || dataRate == 2 || dataRate == 3
                || dataRate == 4 || dataRate == 5 || dataRate == 6
                || dataRate == 8 || dataRate == 10 || dataRate == 12) {

            Logger.log(false, "[callback] Calculation of sampleRate finished, the new rate is " + dataRate);
            DigipenKitLog.log(DigipenKitLogLevel.INFO, getClass(), "[callback] Calculation of sample rate finished. The new rate is " + dataRate + ".");
            settings.sampleRate = dataRate;
            digipenData.deviceInformation.setPacketSize( settings.sampleRate);
        }
        else{
            settings.sendSettingsChangeError(cmd_id, settings.getMask(), R.string.error_sample_rate_not_supported);
        }
    }
}
