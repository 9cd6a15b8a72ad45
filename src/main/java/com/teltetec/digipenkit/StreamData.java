package com.teltetec.digipenkit;

import android.util.Log;

import com.teltetec.digipenkit.DigipenData.PenDataEnum;
import com.teltetec.digipenkit.DigipenData.PenDataEnum_SF20;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * StreamData is generated when a streaming data is generated. Then that data
 * is decoded to this class where that data can be viewed.
 */
public class StreamData
{
	// this is the number of data slots possible to stream (64 max)
	private static final int STREAM_DATA_ARRAY_SIZE = 64;
	/**
	 * Owns the shared by-enum map and the kit that holds the mask list.
	 */
	private DigipenData digipenData;
	
	/**
	 * The index equals the streaming slot number. The constructor fills all 64 entries in both
	 * branches, and the by-enum builders iterate every entry, so a null here would throw there.
	 */
	private DigipenDataElement[] descriptionList = new DigipenDataElement[STREAM_DATA_ARRAY_SIZE];
	/**
	 * Null until prepareRawData runs.
	 */
	private int[] intArray = null; 
	/**
	 * Raw map whose keys are PenDataEnum or PenDataEnum_SF20, depending on the firmware at the
	 * last fill. A lookup with the other enum type always returns null, since constants of
	 * different enums are never equal. It stays null until the first fillStreamData call.
	 */
	public HashMap penDataList;
	
	StreamData(DigipenData digipenData)
	{
		this.digipenData = digipenData;
		// Reads this kit's device information, so the revision must be set before a StreamData is
		// created.
		String firmwareRev = digipenData.deviceInformation.firmwareRevision;
		// An empty revision is only logged and construction continues. Which table is built then
		// depends on how Version.compare orders an empty string against 2.7.0.
		if (firmwareRev.isEmpty()) {
			DigipenKitLog.log(DigipenKitLogLevel.WARNING, this.getClass(), "#### firmwareRev is empty!");
        }

        // Firmware 2.7.0 and later gets the SF20 table. The same comparison is repeated in
        // fillStreamData and isSensorFusion20, and all three must agree, or lookups use one enum
        // type while the map holds the other.
        if (Version.compare(firmwareRev, "2.7.0") >= 0) {

		// The SF20 table matches the legacy one except at slots 22 to 25 (shadow, vx, vy, vz
		// instead of the second quaternion) and slots 35 to 37 (yaw, motion, angle instead of wx,
		// wy, wz). Each entry's array position must stay equal to its slot number.
		this.descriptionList[0] = new DigipenDataElement(PenDataEnum_SF20.X0,"x0", "Position of the Body frame along the X-axis of global coordinate frame.",  Double.valueOf(3.0), true, null);
		this.descriptionList[1] = new DigipenDataElement(PenDataEnum_SF20.X1,"x1", "Position of the Body frame along the Y-axis of global coordinate frame.",  Double.valueOf(3.0), true, null);
		this.descriptionList[2] = new DigipenDataElement(PenDataEnum_SF20.X2,"x2", "Position of the Body frame along the Z-axis of global coordinate frame.",  Double.valueOf(3.0), true, null);
		this.descriptionList[3] = new DigipenDataElement(PenDataEnum_SF20.X3,"x3", "Velocity of the Body frame along the X-axis of global coordinate frame.",  Double.valueOf(1.0), true, null);
		this.descriptionList[4] = new DigipenDataElement(PenDataEnum_SF20.X4,"x4", "Velocity of the Body frame along the Y-axis of global coordinate frame.",  Double.valueOf(1.0), true, null);
		this.descriptionList[5] = new DigipenDataElement(PenDataEnum_SF20.X5,"x5", "Velocity of the Body frame along the Z-axis of global coordinate frame.",  Double.valueOf(1.0), true, null);
		this.descriptionList[6] = new DigipenDataElement(PenDataEnum_SF20.ACX,"acX", "Compensated Acceleration of the Body frame along the X-axis of global coordinate frame.",  Double.valueOf(20.0), true, null);
		this.descriptionList[7] = new DigipenDataElement(PenDataEnum_SF20.ACY,"acY", "Compensated Acceleration of the Body frame along the Y-axis of global coordinate frame.",  Double.valueOf(20.0), true, null);
		this.descriptionList[8] = new DigipenDataElement(PenDataEnum_SF20.ACZ,"acZ", "Compensated Acceleration of the Body frame along the Z-axis of global coordinate frame.",  Double.valueOf(20.0), true, null);
		this.descriptionList[9] = new DigipenDataElement(PenDataEnum_SF20.X9,"x9", "Angular Position around the X-axis of the body frame.",  Double.valueOf(180.0), true, null);
		this.descriptionList[10] = new DigipenDataElement(PenDataEnum_SF20.X10,"x10", "Angular Position around the Y-axis of the body frame.",  Double.valueOf(180.0), true, null);
		this.descriptionList[11] = new DigipenDataElement(PenDataEnum_SF20.X11,"x11", "Angular Position around the Z-axis of the body frame.",  Double.valueOf(180.0), true, null);
		this.descriptionList[12] = new DigipenDataElement(PenDataEnum_SF20.X12,"x12", "Angular Velocity around the X-axis of the body frame.",  Double.valueOf(1000.0), true, null);
		this.descriptionList[13] = new DigipenDataElement(PenDataEnum_SF20.X13,"x13", "Angular Velocity around the Y-axis of the body frame.",  Double.valueOf(1000.0), true, null);
		this.descriptionList[14] = new DigipenDataElement(PenDataEnum_SF20.X14,"x14", "Angular Velocity around the Z-axis of the body frame.",  Double.valueOf(1000.0), true, null);
		this.descriptionList[15] = new DigipenDataElement(PenDataEnum_SF20.X15,"x15", "Smoothed Magnetic intensity sensed against the X-axis of the body frame.",  Double.valueOf(2.0), true, null);
		this.descriptionList[16] = new DigipenDataElement(PenDataEnum_SF20.X16,"x16", "Smoothed Magnetic intensity sensed against the Y-axis of the body frame.",  Double.valueOf(2.0), true, null);
		this.descriptionList[17] = new DigipenDataElement(PenDataEnum_SF20.X17,"x17", "Smoothed Magnetic intensity sensed against the Z-axis of the body frame.",  Double.valueOf(2.0), true, null);
		this.descriptionList[18] = new DigipenDataElement(PenDataEnum_SF20.Q0,"q0", "Scalar component of the first Quaternion. [qw qx qy qz]",  Double.valueOf(1.0), true, null);
		this.descriptionList[19] = new DigipenDataElement(PenDataEnum_SF20.Q1,"q1", "X-element of the vector component of the first Quaternion. [qw qx qy qz]",  Double.valueOf(1.0), true, null);
		this.descriptionList[20] = new DigipenDataElement(PenDataEnum_SF20.Q2,"q2", "Y-element of the vector component of the first Quaternion. [qw qx qy qz]",  Double.valueOf(1.0), true, null);
		this.descriptionList[21] = new DigipenDataElement(PenDataEnum_SF20.Q3,"q3", "Z-element of the vector component of the first Quaternion. [qw qx qy qz]",  Double.valueOf(1.0), true, null);
		this.descriptionList[22] = new DigipenDataElement(PenDataEnum_SF20.SHADOW,"shadow", "Length of shadow. Distance between tip and body projected against XY-plane.",  Double.valueOf(0.084), false, null);
		this.descriptionList[23] = new DigipenDataElement(PenDataEnum_SF20.VX,"vx", "Virtual velocity along the X-axis of global coordinate frame.",  Double.valueOf(1.0), true, null);
		this.descriptionList[24] = new DigipenDataElement(PenDataEnum_SF20.VY,"vy", "Virtual velocity along the Y-axis of global coordinate frame.",  Double.valueOf(1.0), true, null);
		this.descriptionList[25] = new DigipenDataElement(PenDataEnum_SF20.VZ,"vz", "Virtual velocity along the Z-axis of global coordinate frame.",  Double.valueOf(1.0), true, null);
		// The fourth argument equals the upper bound stated in this entry's description.
		this.descriptionList[26] = new DigipenDataElement(PenDataEnum_SF20.PRES,"pres", "Pressure sensor [0.0 to 5.32]",  Double.valueOf(5.32), false, null);
		this.descriptionList[27] = new DigipenDataElement(PenDataEnum_SF20.FSN,"fsn", "Proportional angular torque",  Double.valueOf(1.0), false, null);
		this.descriptionList[28] = new DigipenDataElement(PenDataEnum_SF20.TOUCHING,"touching", "Touching indicator [0 or 1]",  null, false, null);
		this.descriptionList[29] = new DigipenDataElement(PenDataEnum_SF20.TX,"tx", "Position of the Tip along the X-axis of global coordinate frame.",  Double.valueOf(3.0), true, null);
		this.descriptionList[30] = new DigipenDataElement(PenDataEnum_SF20.TY,"ty", "Position of the Tip along the Y-axis of global coordinate frame.",  Double.valueOf(3.0), true, null);
		this.descriptionList[31] = new DigipenDataElement(PenDataEnum_SF20.TZ,"tz", "Position of the Tip along the Z-axis of global coordinate frame.",  Double.valueOf(3.0), true, null);
		this.descriptionList[32] = new DigipenDataElement(PenDataEnum_SF20.BX,"bx", "Position of the Body frame along the X-axis of global coordinate frame.",  Double.valueOf(3.0), true, null);
		this.descriptionList[33] = new DigipenDataElement(PenDataEnum_SF20.BY,"by", "Position of the Body frame along the Y-axis of global coordinate frame.",  Double.valueOf(3.0), true, null);
		this.descriptionList[34] = new DigipenDataElement(PenDataEnum_SF20.BZ,"bz", "Position of the Body frame along the Z-axis of global coordinate frame.",  Double.valueOf(3.0), true, null);
		this.descriptionList[35] = new DigipenDataElement(PenDataEnum_SF20.YAW,"yaw", "Yaw angle of pen.",  Double.valueOf(180.0), true, null);
		this.descriptionList[36] = new DigipenDataElement(PenDataEnum_SF20.MOTION,"motion", "Motion intensity.",  Double.valueOf(1.0), false, null);
		this.descriptionList[37] = new DigipenDataElement(PenDataEnum_SF20.ANGLE,"angle", "Angle of pen\u2019s main axis to surface.",  Double.valueOf(90.0), true, null);
		this.descriptionList[38] = new DigipenDataElement(PenDataEnum_SF20.Z0,"z0", "Scaled linear acceleration sensed along the X-axis of the sensor frame.",  Double.valueOf(19.62), true, null);
		this.descriptionList[39] = new DigipenDataElement(PenDataEnum_SF20.Z1,"z1", "Scaled linear acceleration sensed along the Y-axis of the sensor frame.",  Double.valueOf(19.62), true, null);
		this.descriptionList[40] = new DigipenDataElement(PenDataEnum_SF20.Z2,"z2", "Scaled linear acceleration sensed along the Z-axis of the sensor frame.",  Double.valueOf(19.62), true, null);
		this.descriptionList[41] = new DigipenDataElement(PenDataEnum_SF20.Z3,"z3", "Scaled angular velocity sensed around the X-axis of the sensor frame.",  Double.valueOf(1000.0), true, null);
		this.descriptionList[42] = new DigipenDataElement(PenDataEnum_SF20.Z4,"z4", "Scaled angular velocity sensed around the Y-axis of the sensor frame.",  Double.valueOf(1000.0), true, null);
		this.descriptionList[43] = new DigipenDataElement(PenDataEnum_SF20.Z5,"z5", "Scaled angular velocity sensed around the Z-axis of the sensor frame.",  Double.valueOf(1000.0), true, null);
		this.descriptionList[44] = new DigipenDataElement(PenDataEnum_SF20.Z6,"z6", "Magnetic intensity sensed against the X-axis of the sensor frame.",  Double.valueOf(2.0), true, null);
		this.descriptionList[45] = new DigipenDataElement(PenDataEnum_SF20.Z7,"z7", "Magnetic intensity sensed against the Y-axis of the sensor frame.",  Double.valueOf(2.0), true, null);
		this.descriptionList[46] = new DigipenDataElement(PenDataEnum_SF20.Z8,"z8", "Magnetic intensity sensed against the Z-axis of the sensor frame.",  Double.valueOf(2.0), true, null);
		this.descriptionList[47] = new DigipenDataElement(PenDataEnum_SF20.ACC1_X,"Acc1_X", "Raw linear acceleration sensed along the X-axis of the front sensor frame.",  null, true, null);
		this.descriptionList[48] = new DigipenDataElement(PenDataEnum_SF20.ACC1_Y,"Acc1_Y", "Raw linear acceleration sensed along the Y-axis of the front sensor frame.",  null, true, null);
		this.descriptionList[49] = new DigipenDataElement(PenDataEnum_SF20.ACC1_Z,"Acc1_Z", "Raw linear acceleration sensed along the Z-axis of the front sensor frame.",  null, true, null);
		this.descriptionList[50] = new DigipenDataElement(PenDataEnum_SF20.ACC2_X,"Acc2_X", "Raw linear acceleration sensed along the X-axis of the rear sensor frame.",  null, true, null);
		this.descriptionList[51] = new DigipenDataElement(PenDataEnum_SF20.ACC2_Y,"Acc2_Y", "Raw linear acceleration sensed along the Y-axis of the rear sensor frame.",  null, true, null);
		this.descriptionList[52] = new DigipenDataElement(PenDataEnum_SF20.ACC2_Z,"Acc2_Z", "Raw linear acceleration sensed along the Z-axis of the rear sensor frame.",  null, true, null);
		this.descriptionList[53] = new DigipenDataElement(PenDataEnum_SF20.GYRO_X,"Gyro_X", "Raw angular velocity sensed around the X-axis of the sensor frame.",  null, true, null);
		this.descriptionList[54] = new DigipenDataElement(PenDataEnum_SF20.GYRO_Y,"Gyro_Y", "Raw angular velocity sensed around the Y-axis of the sensor frame.",  null, true, null);
		this.descriptionList[55] = new DigipenDataElement(PenDataEnum_SF20.GYRO_Z,"Gyro_Z", "Raw angular velocity sensed around the Z-axis of the sensor frame.",  null, true, null);
		this.descriptionList[56] = new DigipenDataElement(PenDataEnum_SF20.MAGN_X,"Magn_X", "Raw magnetic intensity sensed against the X-axis of the sensor frame.",  null, true, null);
		this.descriptionList[57] = new DigipenDataElement(PenDataEnum_SF20.MAGN_Y,"Magn_Y", "Raw magnetic intensity sensed against the Y-axis of the sensor frame.",  null, true, null);
		this.descriptionList[58] = new DigipenDataElement(PenDataEnum_SF20.MAGN_Z,"Magn_Z", "Raw magnetic intensity sensed against the Z-axis of the sensor frame.",  null, true, null);
		this.descriptionList[59] = new DigipenDataElement(PenDataEnum_SF20.FORCE,"Force", "Raw pressure sensor [0 to 4096]",  null, false, null);
		this.descriptionList[60] = new DigipenDataElement(PenDataEnum_SF20.TIME,"Time", "Time counter",  null, true, null);
		// The reserved slots share one short name but have distinct enum constants, so each keeps
		// its own entry in the by-enum map. They pad the table to exactly 64 entries.
		this.descriptionList[61] = new DigipenDataElement(PenDataEnum_SF20.UNUSED1,"Not used", "Not used. Reserved.",  null, false, null);
		this.descriptionList[62] = new DigipenDataElement(PenDataEnum_SF20.UNUSED2,"Not used", "Not used. Reserved.",  null, false, null);
		this.descriptionList[63] = new DigipenDataElement(PenDataEnum_SF20.UNUSED3,"Not used", "Not used. Reserved.",  null, false, null);

        } else {

		// Legacy table, used when the revision compares below 2.7.0. Apart from the two slot
		// ranges noted above, it must stay aligned slot for slot with the SF20 table.
		this.descriptionList[0] = new DigipenDataElement(PenDataEnum.X0,"x0", "Position of the Body frame along the X-axis of global coordinate frame.",  Double.valueOf(3.0), true, null);
		this.descriptionList[1] = new DigipenDataElement(PenDataEnum.X1,"x1", "Position of the Body frame along the Y-axis of global coordinate frame.",  Double.valueOf(3.0), true, null);
		this.descriptionList[2] = new DigipenDataElement(PenDataEnum.X2,"x2", "Position of the Body frame along the Z-axis of global coordinate frame.",  Double.valueOf(3.0), true, null);
		this.descriptionList[3] = new DigipenDataElement(PenDataEnum.X3,"x3", "Velocity of the Body frame along the X-axis of global coordinate frame.",  Double.valueOf(1.0), true, null);
		this.descriptionList[4] = new DigipenDataElement(PenDataEnum.X4,"x4", "Velocity of the Body frame along the Y-axis of global coordinate frame.",  Double.valueOf(1.0), true, null);
		this.descriptionList[5] = new DigipenDataElement(PenDataEnum.X5,"x5", "Velocity of the Body frame along the Z-axis of global coordinate frame.",  Double.valueOf(1.0), true, null);
		this.descriptionList[6] = new DigipenDataElement(PenDataEnum.ACX,"acX", "Compensated Acceleration of the Body frame along the X-axis of global coordinate frame.",  Double.valueOf(20.0), true, null);
		this.descriptionList[7] = new DigipenDataElement(PenDataEnum.ACY,"acY", "Compensated Acceleration of the Body frame along the Y-axis of global coordinate frame.",  Double.valueOf(20.0), true, null);
		this.descriptionList[8] = new DigipenDataElement(PenDataEnum.ACZ,"acZ", "Compensated Acceleration of the Body frame along the Z-axis of global coordinate frame.",  Double.valueOf(20.0), true, null);
		this.descriptionList[9] = new DigipenDataElement(PenDataEnum.X9,"x9", "Angular Position around the X-axis of the body frame.",  Double.valueOf(180.0), true, null);
		this.descriptionList[10] = new DigipenDataElement(PenDataEnum.X10,"x10", "Angular Position around the Y-axis of the body frame.",  Double.valueOf(180.0), true, null);
		this.descriptionList[11] = new DigipenDataElement(PenDataEnum.X11,"x11", "Angular Position around the Z-axis of the body frame.",  Double.valueOf(180.0), true, null);
		this.descriptionList[12] = new DigipenDataElement(PenDataEnum.X12,"x12", "Angular Velocity around the X-axis of the body frame.",  Double.valueOf(1000.0), true, null);
		this.descriptionList[13] = new DigipenDataElement(PenDataEnum.X13,"x13", "Angular Velocity around the Y-axis of the body frame.",  Double.valueOf(1000.0), true, null);
		this.descriptionList[14] = new DigipenDataElement(PenDataEnum.X14,"x14", "Angular Velocity around the Z-axis of the body frame.",  Double.valueOf(1000.0), true, null);
		this.descriptionList[15] = new DigipenDataElement(PenDataEnum.X15,"x15", "Smoothed Magnetic intensity sensed against the X-axis of the body frame.",  Double.valueOf(2.0), true, null);
		this.descriptionList[16] = new DigipenDataElement(PenDataEnum.X16,"x16", "Smoothed Magnetic intensity sensed against the Y-axis of the body frame.",  Double.valueOf(2.0), true, null);
		this.descriptionList[17] = new DigipenDataElement(PenDataEnum.X17,"x17", "Smoothed Magnetic intensity sensed against the Z-axis of the body frame.",  Double.valueOf(2.0), true, null);
		this.descriptionList[18] = new DigipenDataElement(PenDataEnum.Q0,"q0", "Scalar component of the first Quaternion. [qw qx qy qz]",  Double.valueOf(1.0), true, null);
		this.descriptionList[19] = new DigipenDataElement(PenDataEnum.Q1,"q1", "X-element of the vector component of the first Quaternion. [qw qx qy qz]",  Double.valueOf(1.0), true, null);
		this.descriptionList[20] = new DigipenDataElement(PenDataEnum.Q2,"q2", "Y-element of the vector component of the first Quaternion. [qw qx qy qz]",  Double.valueOf(1.0), true, null);
		this.descriptionList[21] = new DigipenDataElement(PenDataEnum.Q3,"q3", "Z-element of the vector component of the first Quaternion. [qw qx qy qz]",  Double.valueOf(1.0), true, null);
		this.descriptionList[22] = new DigipenDataElement(PenDataEnum.Q0_2,"q0_2", "Scalar component of the second Quaternion. [qw qx qy qz]",  Double.valueOf(1.0), true, null);
		this.descriptionList[23] = new DigipenDataElement(PenDataEnum.Q1_2,"q1_2", "X-element of the vector component of the second Quaternion. [qw qx qy qz]",  Double.valueOf(1.0), true, null);
		this.descriptionList[24] = new DigipenDataElement(PenDataEnum.Q2_2,"q2_2", "Y-element of the vector component of the second Quaternion. [qw qx qy qz]",  Double.valueOf(1.0), true, null);
		this.descriptionList[25] = new DigipenDataElement(PenDataEnum.Q3_2,"q3_2", "Z-element of the vector component of the second Quaternion. [qw qx qy qz]",  Double.valueOf(1.0), true, null);
		this.descriptionList[26] = new DigipenDataElement(PenDataEnum.PRES,"pres", "Pressure sensor [0.0 to 5.32]",  Double.valueOf(5.32), false, null);
		this.descriptionList[27] = new DigipenDataElement(PenDataEnum.FSN,"fsn", "Proportional angular torque",  Double.valueOf(1.0), false, null);
		this.descriptionList[28] = new DigipenDataElement(PenDataEnum.TOUCHING,"touching", "Touching indicator [0 or 1]",  null, false, null);
		this.descriptionList[29] = new DigipenDataElement(PenDataEnum.TX,"tx", "Position of the Tip along the X-axis of global coordinate frame.",  Double.valueOf(3.0), true, null);
		this.descriptionList[30] = new DigipenDataElement(PenDataEnum.TY,"ty", "Position of the Tip along the Y-axis of global coordinate frame.",  Double.valueOf(3.0), true, null);
		this.descriptionList[31] = new DigipenDataElement(PenDataEnum.TZ,"tz", "Position of the Tip along the Z-axis of global coordinate frame.",  Double.valueOf(3.0), true, null);
		this.descriptionList[32] = new DigipenDataElement(PenDataEnum.BX,"bx", "Position of the Body frame along the X-axis of global coordinate frame.",  Double.valueOf(3.0), true, null);
		this.descriptionList[33] = new DigipenDataElement(PenDataEnum.BY,"by", "Position of the Body frame along the Y-axis of global coordinate frame.",  Double.valueOf(3.0), true, null);
		this.descriptionList[34] = new DigipenDataElement(PenDataEnum.BZ,"bz", "Position of the Body frame along the Z-axis of global coordinate frame.",  Double.valueOf(3.0), true, null);
		this.descriptionList[35] = new DigipenDataElement(PenDataEnum.WX,"wx", "wx",  null, false, null);
		this.descriptionList[36] = new DigipenDataElement(PenDataEnum.WY,"wy", "Shows if the pen is moving (0 or 1)",  Double.valueOf(1.0), false, null);
		this.descriptionList[37] = new DigipenDataElement(PenDataEnum.WZ,"wz", "Pen Angle",  null, true, null);
		this.descriptionList[38] = new DigipenDataElement(PenDataEnum.Z0,"z0", "Scaled linear acceleration sensed along the X-axis of the sensor frame.",  Double.valueOf(19.62), true, null);
		this.descriptionList[39] = new DigipenDataElement(PenDataEnum.Z1,"z1", "Scaled linear acceleration sensed along the Y-axis of the sensor frame.",  Double.valueOf(19.62), true, null);
		this.descriptionList[40] = new DigipenDataElement(PenDataEnum.Z2,"z2", "Scaled linear acceleration sensed along the Z-axis of the sensor frame.",  Double.valueOf(19.62), true, null);
		this.descriptionList[41] = new DigipenDataElement(PenDataEnum.Z3,"z3", "Scaled angular velocity sensed around the X-axis of the sensor frame.",  Double.valueOf(1000.0), true, null);
		this.descriptionList[42] = new DigipenDataElement(PenDataEnum.Z4,"z4", "Scaled angular velocity sensed around the Y-axis of the sensor frame.",  Double.valueOf(1000.0), true, null);
		this.descriptionList[43] = new DigipenDataElement(PenDataEnum.Z5,"z5", "Scaled angular velocity sensed around the Z-axis of the sensor frame.",  Double.valueOf(1000.0), true, null);
		this.descriptionList[44] = new DigipenDataElement(PenDataEnum.Z6,"z6", "Magnetic intensity sensed against the X-axis of the sensor frame.",  Double.valueOf(2.0), true, null);
		this.descriptionList[45] = new DigipenDataElement(PenDataEnum.Z7,"z7", "Magnetic intensity sensed against the Y-axis of the sensor frame.",  Double.valueOf(2.0), true, null);
		this.descriptionList[46] = new DigipenDataElement(PenDataEnum.Z8,"z8", "Magnetic intensity sensed against the Z-axis of the sensor frame.",  Double.valueOf(2.0), true, null);
		this.descriptionList[47] = new DigipenDataElement(PenDataEnum.ACC1_X,"Acc1_X", "Raw linear acceleration sensed along the X-axis of the front sensor frame.",  null, true, null);
		this.descriptionList[48] = new DigipenDataElement(PenDataEnum.ACC1_Y,"Acc1_Y", "Raw linear acceleration sensed along the Y-axis of the front sensor frame.",  null, true, null);
		this.descriptionList[49] = new DigipenDataElement(PenDataEnum.ACC1_Z,"Acc1_Z", "Raw linear acceleration sensed along the Z-axis of the front sensor frame.",  null, true, null);
		this.descriptionList[50] = new DigipenDataElement(PenDataEnum.ACC2_X,"Acc2_X", "Raw linear acceleration sensed along the X-axis of the rear sensor frame.",  null, true, null);
		this.descriptionList[51] = new DigipenDataElement(PenDataEnum.ACC2_Y,"Acc2_Y", "Raw linear acceleration sensed along the Y-axis of the rear sensor frame.",  null, true, null);
		this.descriptionList[52] = new DigipenDataElement(PenDataEnum.ACC2_Z,"Acc2_Z", "Raw linear acceleration sensed along the Z-axis of the rear sensor frame.",  null, true, null);
		this.descriptionList[53] = new DigipenDataElement(PenDataEnum.GYRO_X,"Gyro_X", "Raw angular velocity sensed around the X-axis of the sensor frame.",  null, true, null);
		this.descriptionList[54] = new DigipenDataElement(PenDataEnum.GYRO_Y,"Gyro_Y", "Raw angular velocity sensed around the Y-axis of the sensor frame.",  null, true, null);
		this.descriptionList[55] = new DigipenDataElement(PenDataEnum.GYRO_Z,"Gyro_Z", "Raw angular velocity sensed around the Z-axis of the sensor frame.",  null, true, null);
		this.descriptionList[56] = new DigipenDataElement(PenDataEnum.MAGN_X,"Magn_X", "Raw magnetic intensity sensed against the X-axis of the sensor frame.",  null, true, null);
		this.descriptionList[57] = new DigipenDataElement(PenDataEnum.MAGN_Y,"Magn_Y", "Raw magnetic intensity sensed against the Y-axis of the sensor frame.",  null, true, null);
		this.descriptionList[58] = new DigipenDataElement(PenDataEnum.MAGN_Z,"Magn_Z", "Raw magnetic intensity sensed against the Z-axis of the sensor frame.",  null, true, null);
		this.descriptionList[59] = new DigipenDataElement(PenDataEnum.FORCE,"Force", "Raw pressure sensor [0 to 4096]",  null, false, null);
		this.descriptionList[60] = new DigipenDataElement(PenDataEnum.TIME,"Time", "Time counter",  null, true, null);
		this.descriptionList[61] = new DigipenDataElement(PenDataEnum.UNUSED1,"Not used", "Not used. Reserved.",  null, false, null);
		this.descriptionList[62] = new DigipenDataElement(PenDataEnum.UNUSED2,"Not used", "Not used. Reserved.",  null, false, null);
		this.descriptionList[63] = new DigipenDataElement(PenDataEnum.UNUSED3,"Not used", "Not used. Reserved.",  null, false, null);
	    } // firmware  < 2.7.0
	}

	/**
	 * Returns the internal array itself, so changes made through it alter this instance's table.
	 */
	public DigipenDataElement[] getDescriptionList() {
		return descriptionList;
	}
	
	/**
	 * Builds the by-enum lookup lazily in the map owned by digipenData, not in this instance. The
	 * map is filled only while it is empty, so the first StreamData to call this decides its
	 * contents, and later instances reuse them even if their own descriptionList differs. This
	 * method and the SF20 variant fill and return the same map, so whichever runs first also
	 * decides which enum type its keys have.
	 */
	private HashMap<PenDataEnum, DigipenDataElement> getDescriptionListbyEnum(){
		// Only emptiness is checked. A map that already holds any entries, including ones keyed by
		// the other enum type, is returned unchanged.
		if(digipenData.descriptionListbyEnum.size() == 0){
			for(DigipenDataElement dde: this.descriptionList){
				digipenData.descriptionListbyEnum.put(dde.getSlotNr(),  dde);
			}
		}	
		return digipenData.descriptionListbyEnum;
	}

	private HashMap<PenDataEnum_SF20, DigipenDataElement> getDescriptionListbyEnum_SF20(){
		if(digipenData.descriptionListbyEnum.size() == 0){
			for(DigipenDataElement dde: this.descriptionList){
                // Diagnostic logging only; it does not change what goes into the map.
                if (dde.getShortDescription().equalsIgnoreCase("motion")) {
                    Log.i("DescriptionList_SF20", "motion");
                    Log.i("DescriptionList_SF20", "slotNr: " + dde.getSlotNr() + " slotNr_SF20: " + dde.getSlotNr_SF20());
                }
                // Keyed by the SF20 slot enum, while the legacy builder keys by getSlotNr().
                digipenData.descriptionListbyEnum.put(dde.getSlotNr_SF20(), dde);
			}
		}	
		return digipenData.descriptionListbyEnum;
	}


	/**
	 * Pairs each decoded value with the sensor at the same position in the mask. penDataList is
	 * replaced on every call, so it holds only the slots of the current mask. A map a caller took
	 * from the field earlier keeps its old set of keys.
	 */
	void fillStreamData()
	{
		// just encapsulate that list of sensors for inside use, where they
		// are fill from the output streaming
		penDataList = new HashMap<>();
		int valueIndex = 0;

        // Decided again at fill time from the kit's revision, not from the branch the constructor
        // took.
        if (Version.compare(digipenData.deviceInformation.firmwareRevision, "2.7.0") >= 0) {

			ArrayList<PenDataEnum_SF20> maskList = this.digipenData.digipenKit.maskList;        
			HashMap<PenDataEnum_SF20, DigipenDataElement> desList = this.getDescriptionListbyEnum_SF20();
			
			// Without decoded data nothing is filled, and every getter then returns null instead
			// of throwing.
			if(this.intArray != null)
			{
				// The iteration order of maskList decides which value goes to which sensor.
				for (Iterator<PenDataEnum_SF20> iterator = maskList.iterator(); iterator.hasNext();)
				{
					PenDataEnum_SF20 penDataEnum = iterator.next();
					// Every enum in maskList must have an entry in desList. A missing key gives
					// null here and a NullPointerException on the next line.
					DigipenDataElement dd = desList.get(penDataEnum);
					// intArray must hold at least as many values as maskList has entries. Each
					// mask entry takes the next value in order, so the mask order must match the
					// order of the words in the streamed buffer. A shorter array throws
					// ArrayIndexOutOfBoundsException part way through, after the earlier entries
					// have already been set.
					dd.setValue(this.intArray[valueIndex], dd);
					// The map stores the same element object that desList holds, so elements
					// returned by earlier getter calls are the same objects this fill passes to
					// setValue.
					penDataList.put(penDataEnum, dd);
					valueIndex++;
				}
			}
        } else {

			ArrayList<PenDataEnum> maskList = this.digipenData.digipenKit.maskList;        
			HashMap<PenDataEnum, DigipenDataElement> desList = this.getDescriptionListbyEnum();
			
			if(this.intArray != null)
			{
				// Same rules as the SF20 loop: mask order must match value order, and every mask
				// entry needs a description.
				for (Iterator<PenDataEnum> iterator = maskList.iterator(); iterator.hasNext();)
				{
					PenDataEnum penDataEnum = iterator.next();
					DigipenDataElement dd = desList.get(penDataEnum);
					dd.setValue(this.intArray[valueIndex], dd);
					penDataList.put(penDataEnum, dd);
					valueIndex++;
				}
			}

        }
	}

	
	/**
	 * Decodes the first valuesToRead little-endian 16-bit words of buffer into intArray. The
	 * buffer must hold at least 2 * valuesToRead bytes from index 0, or an
	 * ArrayIndexOutOfBoundsException is thrown. With valuesToRead of 0, intArray becomes an empty
	 * array rather than null, so a later fillStreamData still runs its loop and fails on the first
	 * mask entry.
	 */
	void prepareRawData(byte[] buffer, int valuesToRead)
	{
		int[] tempData = new int[valuesToRead];	
		int byteIndex = 0;
		for (int i = 0; i < valuesToRead; i++) {
			// Builds one unsigned 16-bit value from two bytes, low byte first. Both bytes are
			// masked with 0xFF because Java bytes are signed. For bytes {0xFF, 0x80} the masked
			// result is 0x80FF = 33023, while an unmasked low byte of 0xFF would widen to -1 and
			// the OR would make the whole value -1. Results always lie in 0 to 65535.
			tempData[i] = (buffer[byteIndex + 1] & 0xFF) << 8| buffer[byteIndex] & 0xFF;
			byteIndex += 2;
		}
		// The field is replaced only after the whole loop succeeds. A failed decode leaves the
		// previous values in place, and intArray never holds a half-filled array.
		this.intArray = tempData;
		
	}
	
	/**
	 * Reads the kit's revision on every call, so getters follow the current firmware, not the one
	 * at construction or at the last fill.
	 */
	private boolean isSensorFusion20(){
		return Version.compare(digipenData.deviceInformation.firmwareRevision, "2.7.0") >= 0;
	}
	
	/**
	 * Returns Position of the Body frame along the X-axis of global coordinate frame.
	 * @return the descriptionElement for x0 includes all sensor values
	 */
	public DigipenDataElement getX0() {
		// Rule shared by all getters: fillStreamData must have run first, or penDataList is null
		// and this throws NullPointerException. A slot not in the current mask returns null.
		if(this.isSensorFusion20()){
			return  (DigipenDataElement)this.penDataList.get(PenDataEnum_SF20.X0);
		}
		else{
			return  (DigipenDataElement)this.penDataList.get(PenDataEnum.X0);
		}
	}


	/**
	 * Returns Position of the Body frame along the Y-axis of global coordinate frame.
	 * @return the descriptionElement for x1 includes all sensor values
	 */
	public DigipenDataElement getX1() {
		if(this.isSensorFusion20()){
			return  (DigipenDataElement)this.penDataList.get(PenDataEnum_SF20.X1);
		}
		else{
			return  (DigipenDataElement)this.penDataList.get(PenDataEnum.X1);
		}
	}



	/**
	 * Returns Position of the Body frame along the Z-axis of global coordinate frame.
	 * @return the descriptionElement for x2 includes all sensor values
	 */
	public DigipenDataElement getX2() {
		if(this.isSensorFusion20()){
			return  (DigipenDataElement)this.penDataList.get(PenDataEnum_SF20.X2);
		}
		else{
			return  (DigipenDataElement)this.penDataList.get(PenDataEnum.X2);
		}
	}

	/**
	 * Returns Velocity of the Body frame along the X-axis of global coordinate frame.
	 * @return the descriptionElement for x3 includes all sensor values
	 */
	public DigipenDataElement getX3() {
		if(this.isSensorFusion20()){
			return  (DigipenDataElement)this.penDataList.get(PenDataEnum_SF20.X3);
		}
		else{
			return  (DigipenDataElement)this.penDataList.get(PenDataEnum.X3);
		}
	}

	/**
	 * Returns Velocity of the Body frame along the Y-axis of global coordinate frame.
	 * @return the descriptionElement for x4 includes all sensor values
	 */
	public DigipenDataElement getX4() {
		if(this.isSensorFusion20()){
			return  (DigipenDataElement)this.penDataList.get(PenDataEnum_SF20.X4);
		}
		else{
			return  (DigipenDataElement)this.penDataList.get(PenDataEnum.X4);
		}
	}

	/**
	 * Returns Velocity of the Body frame along the Z-axis of global coordinate frame.
	 * @return the descriptionElement for x5 includes all sensor values
	 */
	public DigipenDataElement getX5() {
		if(this.isSensorFusion20()){
			return  (DigipenDataElement)this.penDataList.get(PenDataEnum_SF20.X5);
		}
		else{
			return  (DigipenDataElement)this.penDataList.get(PenDataEnum.X5);
		}
	}

	/**
	 * Returns Compensated Acceleration of the Body frame along the X-axis of global coordinate frame.
	 * @return the descriptionElement for acX includes all sensor values
	 */
	public DigipenDataElement getAcX() {
		if(this.isSensorFusion20()){
			return  (DigipenDataElement)this.penDataList.get(PenDataEnum_SF20.ACX);
		}
		else{
			return  (DigipenDataElement)this.penDataList.get(PenDataEnum.ACX);
		}
	}

	/**
	 * Returns Compensated Acceleration of the Body frame along the Y-axis of global coordinate frame.
	 * @return the descriptionElement for acY includes all sensor values
	 */
	public DigipenDataElement getAcY() {
		if(this.isSensorFusion20()){
			return  (DigipenDataElement)this.penDataList.get(PenDataEnum_SF20.ACY);
		}
		else{
			return  (DigipenDataElement)this.penDataList.get(PenDataEnum.ACY);
		}
	}

	/**
	 * Returns Compensated Acceleration of the Body frame along the Z-axis of global coordinate frame.
	 * @return the descriptionElement for acZ includes all sensor values
	 */
	public DigipenDataElement getAcZ() {
		if(this.isSensorFusion20()){
			return  (DigipenDataElement)this.penDataList.get(PenDataEnum_SF20.ACZ);
		}
		else{
			return  (DigipenDataElement)this.penDataList.get(PenDataEnum.ACZ);
		}
	}

	/**
	 * Returns Angular Position around the X-axis of the body frame.
	 * @return the descriptionElement for x9 includes all sensor values
	 */
	public DigipenDataElement getX9() {
		if(this.isSensorFusion20()){
			return  (DigipenDataElement)this.penDataList.get(PenDataEnum_SF20.X9);
		}
		else{
			return  (DigipenDataElement)this.penDataList.get(PenDataEnum.X9);
		}
	}

	/**
	 * Returns Angular Position around the Y-axis of the body frame.
	 * @return the descriptionElement for x10 includes all sensor values
	 */
	public DigipenDataElement getX10() {
		if(this.isSensorFusion20()){
			return  (DigipenDataElement)this.penDataList.get(PenDataEnum_SF20.X10);
		}
		else{
			return  (DigipenDataElement)this.penDataList.get(PenDataEnum.X10);
		}
	}

	/**
	 * Returns Angular Position around the Z-axis of the body frame.
	 * @return the descriptionElement for x11 includes all sensor values
	 */
	public DigipenDataElement getX11() {
		if(this.isSensorFusion20()){
			return  (DigipenDataElement)this.penDataList.get(PenDataEnum_SF20.X11);
		}
		else{
			return  (DigipenDataElement)this.penDataList.get(PenDataEnum.X11);
		}
	}

	/**
	 * Returns Angular Velocity around the X-axis of the body frame.
	 * @return the descriptionElement for x12 includes all sensor values
	 */
	public DigipenDataElement getX12() {
		if(this.isSensorFusion20()){
			return  (DigipenDataElement)this.penDataList.get(PenDataEnum_SF20.X12);
		}
		else{
			return  (DigipenDataElement)this.penDataList.get(PenDataEnum.X12);
		}
	}

	/**
	 * Returns Angular Velocity around the Y-axis of the body frame.
	 * @return the descriptionElement for x13 includes all sensor values
	 */
	public DigipenDataElement getX13() {
		if(this.isSensorFusion20()){
			return  (DigipenDataElement)this.penDataList.get(PenDataEnum_SF20.X13);
		}
		else{
			return  (DigipenDataElement)this.penDataList.get(PenDataEnum.X13);
		}
	}

	/**
	 * Returns Angular Velocity around the Z-axis of the body frame.
	 * @return the descriptionElement for x14 includes all sensor values
	 */
	public DigipenDataElement getX14() {
		if(this.isSensorFusion20()){
			return  (DigipenDataElement)this.penDataList.get(PenDataEnum_SF20.X14);
		}
		else{
			return  (DigipenDataElement)this.penDataList.get(PenDataEnum.X14);
		}
	}

	/**
	 * Returns Smoothed Magnetic intensity sensed against the X-axis of the body frame.
	 * @return the descriptionElement for x15 includes all sensor values
	 */
	public DigipenDataElement getX15() {			
		if(this.isSensorFusion20()){
			return  (DigipenDataElement)this.penDataList.get(PenDataEnum_SF20.X15);
		}
		else{
			return  (DigipenDataElement)this.penDataList.get(PenDataEnum.X15);
		}
	}

	/**
	 * Returns Smoothed Magnetic intensity sensed against the Y-axis of the body frame.
	 * @return the descriptionElement for x16 includes all sensor values
	 */
	public DigipenDataElement getX16() {
		if(this.isSensorFusion20()){
			return  (DigipenDataElement)this.penDataList.get(PenDataEnum_SF20.X16);
		}
		else{
			return  (DigipenDataElement)this.penDataList.get(PenDataEnum.X16);
		}
	}

	/**
	 * Returns Smoothed Magnetic intensity sensed against the Z-axis of the body frame.
	 * @return the descriptionElement for x17 includes all sensor values
	 */
	public DigipenDataElement getX17() {
		if(this.isSensorFusion20()){
			return  (DigipenDataElement)this.penDataList.get(PenDataEnum_SF20.X17);
		}
		else{
			return  (DigipenDataElement)this.penDataList.get(PenDataEnum.X17);
		}
	}

	/**
	 * Returns Scalar component of the first Quaternion. [qw qx qy qz].
	 * @return the descriptionElement for q0 includes all sensor values
	 */
	public DigipenDataElement getQ0() {
		if(this.isSensorFusion20()){
			return  (DigipenDataElement)this.penDataList.get(PenDataEnum_SF20.Q0);
		}
		else{
			return  (DigipenDataElement)this.penDataList.get(PenDataEnum.Q0);
		}
	}

	/**
	 * Returns X-element of the vector component of the first Quaternion. [qw qx qy qz].
	 * @return the descriptionElement for q1 includes all sensor values
	 */
	public DigipenDataElement getQ1() {
		if(this.isSensorFusion20()){
			return  (DigipenDataElement)this.penDataList.get(PenDataEnum_SF20.Q1);
		}
		else{
			return  (DigipenDataElement)this.penDataList.get(PenDataEnum.Q1);
		}
	}

	/**
	 * Returns Y-element of the vector component of the first Quaternion. [qw qx qy qz].
	 * @return the descriptionElement for q2 includes all sensor values
	 */
	public DigipenDataElement getQ2() {
		if(this.isSensorFusion20()){
			return  (DigipenDataElement)this.penDataList.get(PenDataEnum_SF20.Q2);
		}
		else{
			return  (DigipenDataElement)this.penDataList.get(PenDataEnum.Q2);
		}
	}	

	/**
	 * Returns Z-element of the vector component of the first Quaternion. [qw qx qy qz].
	 * @return the descriptionElement for q3 includes all sensor values
	 */
	public DigipenDataElement getQ3() {
		if(this.isSensorFusion20()){
			return  (DigipenDataElement)this.penDataList.get(PenDataEnum_SF20.Q3);
		}
		else{
			return  (DigipenDataElement)this.penDataList.get(PenDataEnum.Q3);
		}
	}

	/**
	 * Returns Scalar component of the second Quaternion. [qw qx qy qz].
	 * @return the descriptionElement for q0_2 includes all sensor values
	 */
	public DigipenDataElement getQ0_2() throws IllegalStateException {
		// From firmware 2.7.0 on, slots 22 to 25 carry shadow and virtual velocity, so the second
		// quaternion has no slot to read.
		if(this.isSensorFusion20()){
			throw new IllegalStateException("Sensor value not available in sensor fusion version > 2.0");
		}
		else{
			return  (DigipenDataElement)this.penDataList.get(PenDataEnum.Q0_2);
		}
	}

	/**
	 * Returns X-element of the vector component of the second Quaternion. [qw qx qy qz].
	 * @return the descriptionElement for q1_2 includes all sensor values
	 */
	public DigipenDataElement getQ1_2() throws IllegalStateException {
		// Slot 23 holds vx from firmware 2.7.0 on.
		if(this.isSensorFusion20()){
			throw new IllegalStateException("Sensor value not available in sensor fusion version > 2.0");
		}
		else{
			return  (DigipenDataElement)this.penDataList.get(PenDataEnum.Q1_2);
		}
	}

	/**
	 * Returns Y-element of the vector component of the second Quaternion. [qw qx qy qz].
	 * @return the descriptionElement for q2_2 includes all sensor values
	 */
	public DigipenDataElement getQ2_2() throws IllegalStateException {
		// Slot 24 holds vy from firmware 2.7.0 on.
		if(this.isSensorFusion20()){
			throw new IllegalStateException("Sensor value not available in sensor fusion version > 2.0");
		}
		else{
			return  (DigipenDataElement)this.penDataList.get(PenDataEnum.Q2_2);
		}
	}	

	/**
	 * Returns Z-element of the vector component of the second Quaternion. [qw qx qy qz].
	 * @return the descriptionElement for q3_2 includes all sensor values
	 */
	public DigipenDataElement getQ3_2() throws IllegalStateException {
		// Slot 25 holds vz from firmware 2.7.0 on.
		if(this.isSensorFusion20()){
			throw new IllegalStateException("Sensor value not available in sensor fusion version > 2.0");
		}
		else{
			return  (DigipenDataElement)this.penDataList.get(PenDataEnum.Q3_2);
		}
	}

	/**
	 * Returns Pressure sensor [0.0 to 5.32].
	 * @return the descriptionElement for pres includes all sensor values
	 */
	public DigipenDataElement getPres() {
		if(this.isSensorFusion20()){
			return  (DigipenDataElement)this.penDataList.get(PenDataEnum_SF20.PRES);
		}
		else{
			return  (DigipenDataElement)this.penDataList.get(PenDataEnum.PRES);
		}
	}

	/**
	 * Returns Proportional angular torque.
	 * @return the descriptionElement for fsn includes all sensor values
	 */
	public DigipenDataElement getFsn() {
		if(this.isSensorFusion20()){
			return  (DigipenDataElement)this.penDataList.get(PenDataEnum_SF20.FSN);
		}
		else{
			return  (DigipenDataElement)this.penDataList.get(PenDataEnum.FSN);
		}
	}

	/**
	 * Returns Touching-Indicator.
	 * @return the descriptionElement for touching includes all sensor values
	 */
	public DigipenDataElement getTouching() {
		if(this.isSensorFusion20()){
			return  (DigipenDataElement)this.penDataList.get(PenDataEnum_SF20.TOUCHING);
		}
		else{
			return  (DigipenDataElement)this.penDataList.get(PenDataEnum.TOUCHING);
		}
	}

	/**
	 * Returns Position of the Tip along the X-axis of global coordinate frame.
	 * @return the descriptionElement for tx includes all sensor values
	 */
	public DigipenDataElement getTx() {		
		if(this.isSensorFusion20()){
			return  (DigipenDataElement)this.penDataList.get(PenDataEnum_SF20.TX);
		}
		else{
			return  (DigipenDataElement)this.penDataList.get(PenDataEnum.TX);
		}
	}

	/**
	 * Returns Position of the Tip along the Y-axis of global coordinate frame.
	 * @return the descriptionElement for ty includes all sensor values
	 */
	public DigipenDataElement getTy() {		
		if(this.isSensorFusion20()){
			return  (DigipenDataElement)this.penDataList.get(PenDataEnum_SF20.TY);
		}
		else{
			return  (DigipenDataElement)this.penDataList.get(PenDataEnum.TY);
		}
	}

	/**
	 * Returns Position of the Tip along the Z-axis of global coordinate frame.
	 * @return the descriptionElement for tz includes all sensor values
	 */
	public DigipenDataElement getTz() {	
		if(this.isSensorFusion20()){
			return  (DigipenDataElement)this.penDataList.get(PenDataEnum_SF20.TZ);
		}
		else{
			return  (DigipenDataElement)this.penDataList.get(PenDataEnum.TZ);
		}
	}

	/**
	 * Returns Position of the Body frame along the X-axis of global coordinate frame.
	 * @return the descriptionElement for bx includes all sensor values
	 */
	public DigipenDataElement getBx() {	
		if(this.isSensorFusion20()){
			return  (DigipenDataElement)this.penDataList.get(PenDataEnum_SF20.BX);
		}
		else{
			return  (DigipenDataElement)this.penDataList.get(PenDataEnum.BX);
		}
	}

	/**
	 * Returns Position of the Body frame along the Y-axis of global coordinate frame.
	 * @return the descriptionElement for by includes all sensor values
	 */
	public DigipenDataElement getBy() {							
		if(this.isSensorFusion20()){
			return  (DigipenDataElement)this.penDataList.get(PenDataEnum_SF20.BY);
		}
		else{
			return  (DigipenDataElement)this.penDataList.get(PenDataEnum.BY);
		}
	}

	/**
	 * Returns Position of the Body frame along the Z-axis of global coordinate frame.
	 * @return the descriptionElement for bz includes all sensor values
	 */
	public DigipenDataElement getBz() {	
		if(this.isSensorFusion20()){
			return  (DigipenDataElement)this.penDataList.get(PenDataEnum_SF20.BZ);
		}
		else{
			return  (DigipenDataElement)this.penDataList.get(PenDataEnum.BZ);
		}
	}

	/**
	 * Returns wx.
	 * @return the descriptionElement for wx includes all sensor values
	 */
	public DigipenDataElement getWx() throws IllegalStateException {
		// From firmware 2.7.0 on, slots 35 to 37 carry yaw, motion and angle instead of wx, wy and
		// wz.
		if(this.isSensorFusion20()){
			throw new IllegalStateException("Sensor value not available in sensor fusion version > 2.0");
		}
		else{
			return  (DigipenDataElement)this.penDataList.get(PenDataEnum.WX);
		}
	}

	/**
	 * Returns whether the pen is moving (0 or 1).
	 * @return the descriptionElement for wy includes all sensor values
	 */
	public DigipenDataElement getWy() throws IllegalStateException {
		// Slot 36 holds motion from firmware 2.7.0 on.
		if(this.isSensorFusion20()){
			throw new IllegalStateException("Sensor value not available in sensor fusion version > 2.0");
		}
		else{
			return  (DigipenDataElement)this.penDataList.get(PenDataEnum.WY);
		}
	}

	/**
	 * Returns Pen Angle.
	 * @return the descriptionElement for wz includes all sensor values
	 */
	public DigipenDataElement getWz() throws IllegalStateException {
		// Slot 37 holds angle from firmware 2.7.0 on.
		if(this.isSensorFusion20()){
			throw new IllegalStateException("Sensor value not available in sensor fusion version > 2.0");
		}
		else{
			return  (DigipenDataElement)this.penDataList.get(PenDataEnum.WZ);
		}
	}

	/**
	 * Returns Scaled linear acceleration sensed along the X-axis of the sensor frame.
	 * @return the descriptionElement for z0 includes all sensor values
	 */
	public DigipenDataElement getZ0() {
		if(this.isSensorFusion20()){
			return  (DigipenDataElement)this.penDataList.get(PenDataEnum_SF20.Z0);
		}
		else{
			return  (DigipenDataElement)this.penDataList.get(PenDataEnum.Z0);
		}
	}

	/**
	 * Returns Scaled linear acceleration sensed along the Y-axis of the sensor frame.
	 * @return the descriptionElement for z1 includes all sensor values
	 */
	public DigipenDataElement getZ1() {
		if(this.isSensorFusion20()){
			return  (DigipenDataElement)this.penDataList.get(PenDataEnum_SF20.Z1);
		}
		else{
			return  (DigipenDataElement)this.penDataList.get(PenDataEnum.Z1);
		}
	}

	/**
	 * Returns Scaled linear acceleration sensed along the Z-axis of the sensor frame.
	 * @return the descriptionElement for z2 includes all sensor values
	 */
	public DigipenDataElement getZ2() {
		if(this.isSensorFusion20()){
			return  (DigipenDataElement)this.penDataList.get(PenDataEnum_SF20.Z2);
		}
		else{
			return  (DigipenDataElement)this.penDataList.get(PenDataEnum.Z2);
		}
	}

	/**
	 * Returns Scaled angular velocity sensed around the X-axis of the sensor frame.
	 * @return the descriptionElement for z3 includes all sensor values
	 */
	public DigipenDataElement getZ3() {
		if(this.isSensorFusion20()){
			return  (DigipenDataElement)this.penDataList.get(PenDataEnum_SF20.Z3);
		}
		else{
			return  (DigipenDataElement)this.penDataList.get(PenDataEnum.Z3);
		}
	}

	/**
	 * Returns Scaled angular velocity sensed around the Y-axis of the sensor frame.
	 * @return the descriptionElement for z4 includes all sensor values
	 */
	public DigipenDataElement getZ4() {
		if(this.isSensorFusion20()){
			return  (DigipenDataElement)this.penDataList.get(PenDataEnum_SF20.Z4);
		}
		else{
			return  (DigipenDataElement)this.penDataList.get(PenDataEnum.Z4);
		}
	}

	/**
	 * Returns Scaled angular velocity sensed around the Z-axis of the sensor frame.
	 * @return the descriptionElement for z5 includes all sensor values
	 */
	public DigipenDataElement getZ5() {
		if(this.isSensorFusion20()){
			return  (DigipenDataElement)this.penDataList.get(PenDataEnum_SF20.Z5);
		}
		else{
			return  (DigipenDataElement)this.penDataList.get(PenDataEnum.Z5);
		}
	}

	/**
	 * Returns Magnetic intensity sensed against the X-axis of the sensor frame.
	 * @return the descriptionElement for z6 includes all sensor values
	 */
	public DigipenDataElement getZ6() {
		if(this.isSensorFusion20()){
			return  (DigipenDataElement)this.penDataList.get(PenDataEnum_SF20.Z6);
		}
		else{
			return  (DigipenDataElement)this.penDataList.get(PenDataEnum.Z6);
		}
	}

	/**
	 * Returns Magnetic intensity sensed against the Y-axis of the sensor frame.
	 * @return the descriptionElement for z7 includes all sensor values
	 */
	public DigipenDataElement getZ7() {
		if(this.isSensorFusion20()){
			return  (DigipenDataElement)this.penDataList.get(PenDataEnum_SF20.Z7);
		}
		else{
			return  (DigipenDataElement)this.penDataList.get(PenDataEnum.Z7);
		}
	}

	/**
	 * Returns Magnetic intensity sensed against the Z-axis of the sensor frame.
	 * @return the descriptionElement for z8 includes all sensor values
	 */
	public DigipenDataElement getZ8() {
		if(this.isSensorFusion20()){
			return  (DigipenDataElement)this.penDataList.get(PenDataEnum_SF20.Z8);
		}
		else{
			return  (DigipenDataElement)this.penDataList.get(PenDataEnum.Z8);
		}
	}

	/**
	 * Returns raw linear acceleration sensed along the X-axis of the front sensor frame.
	 * @return the descriptionElement for acc1_x includes all sensor values
	 */
	public DigipenDataElement getAcc1_X(){		
		if(this.isSensorFusion20()){
			return  (DigipenDataElement)this.penDataList.get(PenDataEnum_SF20.ACC1_X);
		}
		else{
			return  (DigipenDataElement)this.penDataList.get(PenDataEnum.ACC1_X);
		}
	}

	/**
	 * Returns raw linear acceleration sensed along the Y-axis of the front sensor frame.
	 * @return the descriptionElement for acc1_y includes all sensor values
	 */
	public DigipenDataElement getAcc1_Y() {
		if(this.isSensorFusion20()){
			return  (DigipenDataElement)this.penDataList.get(PenDataEnum_SF20.ACC1_Y);
		}
		else{
			return  (DigipenDataElement)this.penDataList.get(PenDataEnum.ACC1_Y);
		}
	}

	/**
	 * Returns raw linear acceleration sensed along the Z-axis of the front sensor frame.
	 * @return the descriptionElement for acc1_z includes all sensor values
	 */
	public DigipenDataElement getAcc1_Z() {
		if(this.isSensorFusion20()){
			return  (DigipenDataElement)this.penDataList.get(PenDataEnum_SF20.ACC1_Z);
		}
		else{
			return  (DigipenDataElement)this.penDataList.get(PenDataEnum.ACC1_Z);
		}
	}

	/**
	 * Returns raw linear acceleration sensed along the X-axis of the rear sensor frame.
	 * @return the descriptionElement for acc2_x includes all sensor values
	 */
	public DigipenDataElement getAcc2_X() {	
		if(this.isSensorFusion20()){
			return  (DigipenDataElement)this.penDataList.get(PenDataEnum_SF20.ACC2_X);
		}
		else{
			return  (DigipenDataElement)this.penDataList.get(PenDataEnum.ACC2_X);
		}
	}

	/**
	 * Returns raw linear acceleration sensed along the Y-axis of the rear sensor frame.
	 * @return the descriptionElement for acc2_y includes all sensor values
	 */
	public DigipenDataElement getAcc2_Y() {
		if(this.isSensorFusion20()){
			return  (DigipenDataElement)this.penDataList.get(PenDataEnum_SF20.ACC2_Y);
		}
		else{
			return  (DigipenDataElement)this.penDataList.get(PenDataEnum.ACC2_Y);
		}
	}

	/**
	 * Returns raw linear acceleration sensed along the Z-axis of the rear sensor frame.
	 * @return the descriptionElement for acc2_z includes all sensor values
	 */
	public DigipenDataElement getAcc2_Z() {
		if(this.isSensorFusion20()){
			return  (DigipenDataElement)this.penDataList.get(PenDataEnum_SF20.ACC2_Z);
		}
		else{
			return  (DigipenDataElement)this.penDataList.get(PenDataEnum.ACC2_Z);
		}
	}

	/**
	 * Returns raw angular velocity sensed around the X-axis of the sensor frame.
	 * @return the descriptionElement for Gyro_x includes all sensor values
	 */
	public DigipenDataElement getGyro_X() {
		if(this.isSensorFusion20()){
			return  (DigipenDataElement)this.penDataList.get(PenDataEnum_SF20.GYRO_X);
		}
		else{
			return  (DigipenDataElement)this.penDataList.get(PenDataEnum.GYRO_X);
		}
	}

	/**
	 * Returns Raw angular velocity sensed around the Y-axis of the sensor frame.
	 * @return the descriptionElement for Gyro_Y includes all sensor values
	 */
	public DigipenDataElement getGyro_Y() {
		if(this.isSensorFusion20()){
			return  (DigipenDataElement)this.penDataList.get(PenDataEnum_SF20.GYRO_Y);
		}
		else{
			return  (DigipenDataElement)this.penDataList.get(PenDataEnum.GYRO_Y);
		}
	}

	/**
	 * Returns Raw angular velocity sensed around the Z-axis of the sensor frame.
	 * @return the descriptionElement for Gyro_Z includes all sensor values
	 */
	public DigipenDataElement getGyro_Z() {		
		if(this.isSensorFusion20()){
			return  (DigipenDataElement)this.penDataList.get(PenDataEnum_SF20.GYRO_Z);
		}
		else{
			return  (DigipenDataElement)this.penDataList.get(PenDataEnum.GYRO_Z);
		}
	}

	/**
	 * Returns Raw magnetic intensity sensed against the X-axis of the sensor frame.
	 * @return the descriptionElement for MAGN_X includes all sensor values
	 */
	public DigipenDataElement getMagn_X() {
		if(this.isSensorFusion20()){
			return  (DigipenDataElement)this.penDataList.get(PenDataEnum_SF20.MAGN_X);
		}
		else{
			return  (DigipenDataElement)this.penDataList.get(PenDataEnum.MAGN_X);
		}
	}

	/**
	 * Returns Raw magnetic intensity sensed against the Y-axis of the sensor frame.
	 * @return the descriptionElement for MAGN_Y includes all sensor values
	 */
	public DigipenDataElement getMagn_Y() {
		if(this.isSensorFusion20()){
			return  (DigipenDataElement)this.penDataList.get(PenDataEnum_SF20.MAGN_Y);
		}
		else{
			return  (DigipenDataElement)this.penDataList.get(PenDataEnum.MAGN_Y);
		}
	}

	/**
	 * Returns Raw magnetic intensity sensed against the Z-axis of the sensor frame.
	 * @return the descriptionElement for MAGN_Z includes all sensor values
	 */
	public DigipenDataElement getMagn_Z() {		
		if(this.isSensorFusion20()){
			return  (DigipenDataElement)this.penDataList.get(PenDataEnum_SF20.MAGN_Z);
		}
		else{
			return  (DigipenDataElement)this.penDataList.get(PenDataEnum.MAGN_Z);
		}
	}

	/**
	 * Returns Raw pressure sensor [0 to 4096].
	 * @return the descriptionElement for Force includes all sensor values
	 */
	public DigipenDataElement getForce() {		
		if(this.isSensorFusion20()){
			return  (DigipenDataElement)this.penDataList.get(PenDataEnum_SF20.FORCE);
		}
		else{
			return  (DigipenDataElement)this.penDataList.get(PenDataEnum.FORCE);
		}
	}

	/**
	 * Returns Time counter.
	 * @return the descriptionElement for Time includes all sensor values
	 */
	public DigipenDataElement getTime() {
		if(this.isSensorFusion20()){
			return  (DigipenDataElement)this.penDataList.get(PenDataEnum_SF20.TIME);
		}
		else{
			return  (DigipenDataElement)this.penDataList.get(PenDataEnum.TIME);
		}
	}

	
	/**
	 * Returns motion intensity.
	 * @return the DigipenDataElement for Motion
	 */
	public DigipenDataElement getMotion() {
		if(this.isSensorFusion20()){
			return  (DigipenDataElement)this.penDataList.get(PenDataEnum_SF20.MOTION);
		}
		else{
			// Motion has no slot in the legacy table, where slot 36 holds wy.
			throw new IllegalStateException("Sensor value not available in sensor fusion version < 2.0");
		}
	}

	/**
	 * Returns Yaw angle of pen.
	 * @return the DigipenDataElement for Yaw
	 */
	public DigipenDataElement getYaw() {
		if(this.isSensorFusion20()){
			return  (DigipenDataElement)this.penDataList.get(PenDataEnum_SF20.YAW);
		}
		else{
			// In the legacy table slot 35 holds wx instead of yaw.
			throw new IllegalStateException("Sensor value not available in sensor fusion version < 2.0");
		}
	}
	
	
	/**
	 * Returns Pen Angle
	 * @return the descriptionElement for angle includes all sensor values
	 */
	public DigipenDataElement getAngle() {
		if(this.isSensorFusion20()){
			return  (DigipenDataElement)this.penDataList.get(PenDataEnum_SF20.ANGLE);
		}
		else{
			// In the legacy table slot 37 holds wz instead of angle.
			throw new IllegalStateException("Sensor value not available in sensor fusion version < 2.0");
		}
	}
	
	/**
	 * Returns Shadow Length
	 * @return the descriptionElement for shadow includes all sensor values
	 */
	public DigipenDataElement getShadow() {
		if(this.isSensorFusion20()){
			return  (DigipenDataElement)this.penDataList.get(PenDataEnum_SF20.SHADOW);
		}
		else{
			// In the legacy table slot 22 holds q0_2 instead of shadow.
			throw new IllegalStateException("Sensor value not available in sensor fusion version < 2.0");
		}
	}
	
	/**
	 * Returns Virtual Velocity along X-axis of global coordinate frame.
	 * @return the descriptionElement for vx includes all sensor values
	 */
	public DigipenDataElement getVx() {
		if(this.isSensorFusion20()){
			return  (DigipenDataElement)this.penDataList.get(PenDataEnum_SF20.VX);
		}
		else{
			// In the legacy table slot 23 holds q1_2 instead of vx.
			throw new IllegalStateException("Sensor value not available in sensor fusion version < 2.0");
		}
	}

	/**
	 * Returns Virtual Velocity along Y-axis of global coordinate frame.
	 * @return the descriptionElement for vy includes all sensor values
	 */
	public DigipenDataElement getVy() {
		if(this.isSensorFusion20()){
			return  (DigipenDataElement)this.penDataList.get(PenDataEnum_SF20.VY);
		}
		else{
			// In the legacy table slot 24 holds q2_2 instead of vy.
			throw new IllegalStateException("Sensor value not available in sensor fusion version < 2.0");
		}
	}
	
	/**
	 * Returns Virtual Velocity along Z-axis of global coordinate frame.
	 * @return the descriptionElement for vz includes all sensor values
	 */
	public DigipenDataElement getVz() {
		if(this.isSensorFusion20()){
			return  (DigipenDataElement)this.penDataList.get(PenDataEnum_SF20.VZ);
		}
		else{
			// In the legacy table slot 25 holds q3_2 instead of vz.
			throw new IllegalStateException("Sensor value not available in sensor fusion version < 2.0");
		}
	}
	
}
