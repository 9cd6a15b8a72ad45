/*
 * Holds one raw sensor sample: a timestamp, two three-axis accelerometers, gyroscope,
 * magnetometer, force and a sample counter. CSVSensorDataSaver creates it with the empty
 * constructor, sets each field, then writes the fields as CSV columns in header order.
 */
package com.teltetec.devKit_DemoApp.recording;

import java.io.Serializable;

public class RawSensorSample implements Serializable {

    private static final long serialVersionUID = 3829685059467757490L;

    public long timestamp;
    public double acc1x;
    public double acc1y;
    public double acc1z;
    public double acc2x;
    public double acc2y;
    public double acc2z;
    public double gyrox;
    public double gyroy;
    public double gyroz;
    public double magx;
    public double magy;
    public double magz;
    public double force;
    /**
     * The counter is a double, so an int sample counter of 5 is written to the CSV as "5.0".
     */
    public double counter;

    /**
     * Each argument is assigned to the field of the same name.
     */
    public RawSensorSample(long timestamp, double acc1x, double acc1y, double acc1z, double acc2x, double acc2y, double acc2z, double gyrox, double gyroy, double gyroz, double magx, double magy, double magz, double force, double counter) {
        this.timestamp = timestamp;
        this.acc1x = acc1x;
        this.acc1y = acc1y;
        this.acc1z = acc1z;
        this.acc2x = acc2x;
        this.acc2y = acc2y;
        this.acc2z = acc2z;
        this.gyrox = gyrox;
        this.gyroy = gyroy;
        this.gyroz = gyroz;
        this.magx = magx;
        this.magy = magy;
        this.magz = magz;
        this.force = force;
        this.counter = counter;
    }

    public RawSensorSample() {
    }
}
