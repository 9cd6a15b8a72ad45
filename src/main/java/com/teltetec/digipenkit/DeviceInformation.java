package com.teltetec.digipenkit;

import java.util.Date;

/**
 * Device information is a class to keep track of all device information, like bluetooth status, battery level,
 * firmware versions...
 */

public class DeviceInformation {

    /// number of loops the average loop time is calculated of
    private static int LOOP_ARRAY_SIZE = 200;
    /// battery level below which the battery power is considered critical
    private static final int CRITICAL_BATTERY_POWER = 5;


    /// handle to digipen
    private DigipenKit digipenKit;

    /// last reported battery level
    public int batteryLevel = -1;
    /// if true, battery is under critical power
    public boolean criticalBatteryPower = false;
    /// calibration state derived from the calibration dates
    public DigipenCalibration.CalibrationDateState doCalibration = DigipenCalibration.CalibrationDateState.REQUIRE;
    /// loop time of sensor fusion in [ms]
    public long loopTime = 0;
    /// size of packet when coming from digipen
    public int packetSize = 0;
    /// last reported RSSI (Received Signal Strength indication)
    public int rssi = 0;
    /// Bluetooth name of device
    public String bleName = "";

    /// Manufacturer name service char
    public String manufacturerName = "";
    /// Model # char
    public String modelNumber = "";
    /// serial # char
    public String serialNumber = "";
    /// hardware revision
    public String hardwareRevision = "";
    /// firmware revision
    public String firmwareRevision = "";
    /// bootloader revision
    public String bootLoaderRevision = "";
    /// software revision
    public String softwareRevision = "";
    /// 64-bit value containing a manufacturer-defined Identifier for a unique device. The manufacturer’s OUI
    /// is the basis for the concatenation of the three LSB octets
    public String systemID = "";

    /// tells if the digipen is connected or not
    public Boolean isConnected = false;
    /// string latest firmware, used to check if update is required
    public String latestFirmware = "";
    /// string latest software version , used to check if update is required
    public String latestSoftware = "";
    /// Stores the state of the firmware, whether it is already up-to-date or if an upload to the firmware is required
    public Settings.SettingsReturn firmwareState = null;

    /// array to keep track of all loop times to calculate an average
    private long[] loopTimes = new long[LOOP_ARRAY_SIZE]; // array to keep track of all loop times to calculate an average
    /// counter to fill loopTimes
    private int counter = 0;

    /**
     * constructor of device information
     */
    public DeviceInformation(DigipenData digipenData){
        this.digipenKit = digipenData.digipenKit;
    }

    /**
     * set the received signal strength indication
     * @param rssi value of last received signal strength indicator
     */
    void setRssi(int rssi) {
        this.rssi = rssi;
    }

    /**
     * set the battery level and send to transfer class, if battery level
     * changes (battery notification), function is also called
     * @param batteryLevel value of last received battery level
     */
    void setBatteryLevel(int batteryLevel) {
        setCriticalBatteryLevel(batteryLevel);

        this.batteryLevel = batteryLevel;
        sendDeviceInformation();
    }

    /**
     * check if battery level is a critical value and set the respective boolean.
     * @param batteryLevel value of last received battery level
     */
    private void setCriticalBatteryLevel(int batteryLevel) {
        // The comparison is strict: level 4 is critical, level 5 is not. The initial value -1, no
        // reading yet, is not critical.
        if(batteryLevel >= 0 && batteryLevel < CRITICAL_BATTERY_POWER) {
            setCriticalBatteryPower(true);
        }
        else {
            setCriticalBatteryPower(false);
        }
    }

    /**
     * set the critical battery level boolean
     */
    private void setCriticalBatteryPower(boolean criticalBatteryLevel) {
        this.criticalBatteryPower = criticalBatteryLevel;
    }

    /**
     * set the loop time and fill the array with values for further average calculation
     * @param loopTime time of last loop call
     */
    void setLoopTime(long loopTime) {
        // This is a ring buffer of LOOP_ARRAY_SIZE slots. counter runs 0..199 and then wraps to 0,
        // overwriting the oldest entry.
        loopTimes[counter] = loopTime;
        if(counter < LOOP_ARRAY_SIZE-1) {
            counter++;
        }
        else {
            counter = 0;
        }

        // The average is always taken over all 200 slots, including unfilled zeros. For example,
        // after 20 calls of 10 ms, the average is 200/200 = 1 ms, not 10 ms.
        this.loopTime = getAverage(loopTimes);
    }

    /**
     * get the average of array of longs
     * @param array long array of values
     * @return long average value of array
     */
    private long getAverage(long[] array) {
        long sum = 0;
        for(long l : array) {
            sum += l;
        }
        // Integer division truncates, so a sum of 399 over 200 slots gives 1.
        return sum/array.length;
    }

    /**
     * display the received packet size as received from digipen
     * @param packetSize size of received packet from digipen
     */
    void setPacketSize(int packetSize) {
        this.packetSize = packetSize;
        sendDeviceInformation();
    }

    /**
     * set the state (connected or not) of the bluetooth connection
     * @param state true if connected, false when disconnected
     */
    void setIsConnected(Boolean state) {
        isConnected = state;
        sendDeviceInformation();
    }

    /**
     * set the manufacturerName
     * @param manufacturerName received manufacturer name from device
     */
    void setManufacturerName(String manufacturerName) {
        this.manufacturerName = manufacturerName;
    }

    /**
     * set the bluetooth name
     * @param bleName bluetooth name of device
     */
    public void setBleName(String bleName){
        this.bleName = bleName;
    }

    /**
     * set the serial number
     * @param serialNumber received serial number from device
     */
    void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    /**
     * set the model number
     * @param modelNumber received model number from device
     */
    void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    /**
     * set the hardware revision number of device
     * @param hardwareRevision received hardware revision
     */
    void setHardwareRevision(String hardwareRevision) {
        this.hardwareRevision = hardwareRevision;
    }

    /**
     * set the firmware revision
     * @param firmwareRevision received firmware revision
     */
    void setFirmwareRevision(String firmwareRevision) {
        this.firmwareRevision = firmwareRevision;
    }

    /**
     * set the boot loader revision
     * @param bootLoaderRevision received boot loader revision
     */
    void setBootLoaderRevision(String bootLoaderRevision) {
        this.bootLoaderRevision = bootLoaderRevision;
    }

    /**
     * set the software revision
     * @param softwareRevision received software revision
     */
    void setSoftwareRevision(String softwareRevision) {
        this.softwareRevision = softwareRevision;
    }

    /**
     * set the system id number
     * @param systemID received system id number from device
     */
    void setSystemID(String systemID) {
        this.systemID = systemID;
    }

    /**
     * check if calibration is required, values are set by DigipenCalibration after reading from database
     */
    private void setDoCalibration() {
        CalibrationData calibrationData = digipenKit.digipenData.digipenCalibration.calibrationData;
        Date nextUpdate = calibrationData.nextUpdateDate;
        Date forceUpdate = calibrationData.requireUpdateDate;
        Date lastCalibration = calibrationData.lastUpdateDate;

        // Date(0), the epoch, marks calibration dates that have not been set yet.
        Date dateIntializedValue = new Date(0); // initial value of the calibration dates

        // if lastCalibration still has the initial value, no calibration date is known yet
        if(dateIntializedValue.equals(lastCalibration)) {
            doCalibration = DigipenCalibration.CalibrationDateState.REQUEST;
        }
        else {
            Date now = new Date();

            // If either date is null, doCalibration keeps whatever value it had before.
            if (nextUpdate != null && forceUpdate != null) {
                // forceUpdate is checked first, so being past both dates yields REQUIRE rather
                // than WARN. A time exactly equal to a date is not "after" it.
                if (now.after(forceUpdate)) {
                    doCalibration = DigipenCalibration.CalibrationDateState.REQUIRE;
                } else if (now.after(nextUpdate)) {
                    doCalibration = DigipenCalibration.CalibrationDateState.WARN;
                } else {
                    doCalibration = DigipenCalibration.CalibrationDateState.CALIBRATED;
                }
            }
        }
    }

    /**
     * update the calibration and battery state and pass the device information to the transfer class
     */
    void sendDeviceInformation() {
        // Both states are recomputed on every notification, so the calibration state follows the
        // clock even when no new calibration data arrives.
        setDoCalibration();
        setCriticalBatteryLevel(batteryLevel);

        // notify the transfer class
        digipenKit.digipenDataTransfer.onDigipenInformationChange(this);
    }
}
