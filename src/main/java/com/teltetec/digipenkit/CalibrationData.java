package com.teltetec.digipenkit;

import java.util.Date;

/**
 * The calibration values in the pen's layout: 19 sensor values and the date (firmware 2.7.0 on),
 * or those with the 13 filter parameters gf to beta_2 before the date (older firmware).
 */
public class CalibrationData {

    public float smx, smy, smz;
    public float sax, say, saz;
    public float sgx, sgy, sgz;
    public float scm;
    public float bmx, bmy, bmz;
    public float bax, bay, baz;
    public float bgx, bgy, bgz;

    public float gf;
    public float q_p, q_v, q_a, q_g, q_m;
    public float r_a, r_g, r_m, r_v, r_p;
    public float beta_1, beta_2;

    /** The epoch until the pen or a calibration gives a date. */
    public Date lastUpdateDate = new Date(0);
    public Date nextUpdateDate;
    public Date requireUpdateDate;
    /** True once values were set, false again when the link to the pen is lost. */
    public boolean isActualCalibrationData = false;
    /** The values last set, ';'-separated in the pen's order. */
    public String calibrationDataAsText = "";

    /**
     * The 20-value layout; calibDate is in seconds since the epoch.
     */
    void setCalibrationData(float smx, float smy, float smz, float sax, float say, float saz, float sgx, float sgy, float sgz, float scm,
                            float bmx, float bmy, float bmz, float bax, float bay, float baz, float bgx, float bgy, float bgz, float calibDate) {
        setSensorValues(smx, smy, smz, sax, say, saz, sgx, sgy, sgz, scm, bmx, bmy, bmz, bax, bay, baz, bgx, bgy, bgz);
        setDate(calibDate, smx, smy, smz, sax, say, saz, sgx, sgy, sgz, scm, bmx, bmy, bmz, bax, bay, baz, bgx, bgy, bgz, calibDate);
    }

    /**
     * The 33-value layout; calibDate is in seconds since the epoch.
     */
    void setCalibrationData(float smx, float smy, float smz, float sax, float say, float saz, float sgx, float sgy, float sgz, float scm,
                            float bmx, float bmy, float bmz, float bax, float bay, float baz, float bgx, float bgy, float bgz,
                            float gf, float q_p, float q_v, float q_a, float q_g, float q_m, float r_a, float r_g, float r_m, float r_v, float r_p,
                            float beta_1, float beta_2, float calibDate) {
        setSensorValues(smx, smy, smz, sax, say, saz, sgx, sgy, sgz, scm, bmx, bmy, bmz, bax, bay, baz, bgx, bgy, bgz);
        this.gf = gf;
        this.q_p = q_p;
        this.q_v = q_v;
        this.q_a = q_a;
        this.q_g = q_g;
        this.q_m = q_m;
        this.r_a = r_a;
        this.r_g = r_g;
        this.r_m = r_m;
        this.r_v = r_v;
        this.r_p = r_p;
        this.beta_1 = beta_1;
        this.beta_2 = beta_2;
        setDate(calibDate, smx, smy, smz, sax, say, saz, sgx, sgy, sgz, scm, bmx, bmy, bmz, bax, bay, baz, bgx, bgy, bgz,
                gf, q_p, q_v, q_a, q_g, q_m, r_a, r_g, r_m, r_v, r_p, beta_1, beta_2, calibDate);
    }

    private void setSensorValues(float smx, float smy, float smz, float sax, float say, float saz, float sgx, float sgy, float sgz, float scm,
                                 float bmx, float bmy, float bmz, float bax, float bay, float baz, float bgx, float bgy, float bgz) {
        this.smx = smx;
        this.smy = smy;
        this.smz = smz;
        this.sax = sax;
        this.say = say;
        this.saz = saz;
        this.sgx = sgx;
        this.sgy = sgy;
        this.sgz = sgz;
        this.scm = scm;
        this.bmx = bmx;
        this.bmy = bmy;
        this.bmz = bmz;
        this.bax = bax;
        this.bay = bay;
        this.baz = baz;
        this.bgx = bgx;
        this.bgy = bgy;
        this.bgz = bgz;
    }

    private void setDate(float calibDate, float... values) {
        lastUpdateDate = new Date((long) calibDate * 1000);
        isActualCalibrationData = true;
        StringBuilder text = new StringBuilder();
        for (float value : values) {
            text.append(value).append(';');
        }
        calibrationDataAsText = text.toString();
    }
}
