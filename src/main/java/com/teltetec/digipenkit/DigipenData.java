/*
 * Gathers the feature objects of one DigipenKit: the constructor stores the owning kit and then
 * creates each feature, handing this object to calibration, device information, firmware, settings
 * and log so they can reach the kit and each other through it. It also declares two enums that
 * name the pen's data channels in order.
 */
package com.teltetec.digipenkit;

import java.util.HashMap;

/**
 * This class holds the feature objects of one DigipenKit.
 */
public class DigipenData
{
    /**
     * Reference to DigipenKit
     */
    DigipenKit digipenKit;

    /**
     * Calibration of Magnetometer
     */
    public DigipenCalibration digipenCalibration;
    /**
     * User controlled parameters
     */
    public ControlParameter controlParameter;
    /**
     * Read only information, like the Battery state or firmware information
     */
    public DeviceInformation deviceInformation;

    public DigipenFirmware digipenFirmware;

    public Settings settings;

    public DigipenLog digipenLog;

    HashMap descriptionListbyEnum = new HashMap();

    public DigipenData(DigipenKit digipenKit)
    {
        this.digipenKit = digipenKit;

        digipenCalibration = new DigipenCalibration(this);
        // ControlParameterObserver logs this object's CSV as the old values before sending new
        // ones.
        controlParameter = new ControlParameter();
        deviceInformation = new DeviceInformation(this);
        digipenFirmware = new DigipenFirmware(this);
        // The DigipenKit constructor calls settings.calculateMask right after creating this
        // object, and ControlParameterObserver sends control parameters through it, so it must be
        // created here.
        settings = new Settings(this);
        digipenLog = new DigipenLog(this);
    }

    public enum PenDataEnum {
        X0,
        X1,
        X2,
        X3,
        X4,
        X5,
        ACX,
        ACY,
        ACZ,
        X9,
        X10,
        X11,
        X12,
        X13,
        X14,
        X15,
        X16,
        X17,
        Q0,
        Q1,
        Q2,
        Q3,
        Q0_2,
        Q1_2,
        Q2_2,
        Q3_2,
        PRES, // pressure
        FSN, // fsn
        TOUCHING,
        TX,
        TY,
        TZ,
        BX,
        BY,
        BZ,
        WX,
        WY,
        WZ,
        Z0,
        Z1,
        Z2,
        Z3,
        Z4,
        Z5,
        Z6,
        Z7,
        Z8,
        ACC1_X,
        ACC1_Y,
        ACC1_Z,
        ACC2_X,
        ACC2_Y,
        ACC2_Z,
        GYRO_X,
        GYRO_Y,
        GYRO_Z,
        MAGN_X,
        MAGN_Y,
        MAGN_Z,
        FORCE,
        TIME,
        UNUSED1,
        UNUSED2,
        UNUSED3
    }


    /**
     * Holds the same 64 constants in the same positions as PenDataEnum, except that Q0_2 to Q3_2
     * become SHADOW, VX, VY, VZ and WX, WY, WZ become YAW, MOTION, ANGLE.
     */
    public enum PenDataEnum_SF20 {
        X0,
        X1,
        X2,
        X3,
        X4,
        X5,
        ACX,
        ACY,
        ACZ,
        X9,
        X10,
        X11,
        X12,
        X13,
        X14,
        X15,
        X16,
        X17,
        Q0,
        Q1,
        Q2,
        Q3,
        SHADOW,
        VX,
        VY,
        VZ,
        PRES, // pressure
        FSN, // fsn
        TOUCHING,
        TX,
        TY,
        TZ,
        BX,
        BY,
        BZ,
        YAW,
        MOTION,
        ANGLE,
        Z0,
        Z1,
        Z2,
        Z3,
        Z4,
        Z5,
        Z6,
        Z7,
        Z8,
        ACC1_X,
        ACC1_Y,
        ACC1_Z,
        ACC2_X,
        ACC2_Y,
        ACC2_Z,
        GYRO_X,
        GYRO_Y,
        GYRO_Z,
        MAGN_X,
        MAGN_Y,
        MAGN_Z,
        FORCE,
        TIME,
        UNUSED1,
        UNUSED2,
        UNUSED3
    }

    public ControlParameter getControlParameter() { return controlParameter; }
}
