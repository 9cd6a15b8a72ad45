/*
 * Holds eight float parameters plus a pen number and an update date. These are filled from
 * defaults, from the full constructor, or by decoding a 32-byte little-endian block. Lombok's
 * @Data supplies accessors, equals, hashCode and toString. The hand-written methods turn the
 * values back into float arrays, with or without a number parsed from penNr first, and into a
 * two-line semicolon-separated text.
 */
package com.teltetec.digipenkit;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;

import lombok.Data;
import lombok.NonNull;

/**
 * Lombok does not generate a method that is already written, so the hand-written
 * getControlParameterWithPenNr replaces the generated getter for that field.
 */
@Data
public class ControlParameter implements Serializable {

    private float gf;
    private float q_a;
    private float q_v;
    private float q_p;
    private float r_a;
    private float r_v;
    private float r_p;
    private float beta;

    private float[] controlParameterWithPenNr;
    private Date lastUpdateDate;
    private String penNr;

    public ControlParameter(float gf, float q_a, float q_v, float q_p, float r_a, float r_v, float r_p, float beta, float[] controlParameterWithPenNr, Date lastUpdateDate, String penNr) {
        this.gf = gf;
        this.q_a = q_a;
        this.q_v = q_v;
        this.q_p = q_p;
        this.r_a = r_a;
        this.r_v = r_v;
        this.r_p = r_p;
        this.beta = beta;
        this.controlParameterWithPenNr = controlParameterWithPenNr;
        this.lastUpdateDate = lastUpdateDate;
        this.penNr = penNr;
    }

    public ControlParameter() {

    }

    /**
     * lastUpdateDate is the moment of the call. penNr "n.a." has no digits, so the regex turns it
     * into " ", which trims to an empty string. Float.valueOf then throws, and
     * getControlParameterWithPenNr puts 0.0 first.
     */
    public static ControlParameter getDefault() {
        ControlParameter ret = new ControlParameter();
        ret.setGf(9.80665f);
        ret.setQ_a(1);
        ret.setQ_v(1);
        ret.setQ_p(1);
        ret.setR_a(0.1f);
        ret.setR_v(0.1f);
        ret.setR_p(0.1f);
        ret.setBeta(0.01f);
        ret.setLastUpdateDate(new Date());
        ret.setPenNr("n.a.");
        return ret;
    }

    /**
     * Converts the incoming byte array to meaningful data.
     * @param allParams Array of 32 bytes holding 8 little-endian floats
     * @throws IllegalArgumentException If the array does not hold 8 parameters.
     */
    public void setControlParameter(@NonNull byte[] allParams, String penNr) throws IllegalArgumentException {
        // Lombok's @NonNull checks the array before this line, so a null array throws
        // NullPointerException.
        int size = allParams.length;

        // read the little-endian float parameters
        // 8 control parameter
        ByteBuffer bb = ByteBuffer.wrap(allParams);
        bb.order(ByteOrder.LITTLE_ENDIAN);

        // Only 32 bytes hold the 8 parameters. For example, 24 bytes gives 6 and throws.
        float[] controlParams = new float[size / 4];
        if (size != 32) {
            throw new IllegalArgumentException("Expected 8 control parameter, given " + controlParams.length + ".");
        }

        int counter = 0;
        // getFloat(k) reads at absolute offset k without moving the buffer position, so k = 0, 4,
        // ..., 28 fills indexes 0 to 7.
        for (int k = 0; k < size; k += 4) {
            controlParams[counter] = bb.getFloat(k);
            counter++;
        }

        this.gf = controlParams[0];
        this.q_a = controlParams[1];
        this.q_v = controlParams[2];
        this.q_p = controlParams[3];

        this.r_a = controlParams[4];
        this.r_v = controlParams[5];
        this.r_p = controlParams[6];

        this.beta = controlParams[7];

        // lastUpdateDate and controlParameterWithPenNr are left unchanged by this method.
        this.penNr = penNr;
    }

    public float[] getControlParameterWithPenNr() {
        float penNrAsFloat = 0.0f;
        try {
            // The penNr field is left as it is. Runs of characters other than '-', '?' or digits
            // become one space. For example, "SN-0042" becomes " -0042" and parses as -42.0.
            String digits = penNr.replaceAll("[^-?0-9]+", " ");
            // Any exception leaves 0.0, including one from a null penNr. For example, "A1B2"
            // becomes " 1 2 ", which trims to "1 2" and does not parse.
            penNrAsFloat = Float.valueOf(digits.trim());
        } catch (Exception err) {}
        // The pen number comes first, so the result has 9 entries, against 8 from
        // getControlParameterWithoutPenNr.
        return new float[]{penNrAsFloat, this.gf, this.q_a, this.q_v, this.q_p, this.r_a, this.r_v, this.r_p, this.beta};
    }

    public float[] getControlParameterWithoutPenNr() {
        return new float[]{this.gf, this.q_a, this.q_v, this.q_p, this.r_a, this.r_v, this.r_p, this.beta};
    }


    /**
     * Returns a header line, then one value line with a trailing ";" and no final newline. With
     * the getDefault values the row is "9.80665;1.0;1.0;1.0;0.1;0.1;0.1;0.01;n.a.;", because
     * concatenating the float 1 prints "1.0".
     */
    public String asCSV() {
        return "gf;q_a;q_v;q_p;r_a;r_v;r_p;beta;pen;\n" +
            this.gf + ";" + this.q_a + ";" + this.q_v + ";" + this.q_p + ";" +
            this.r_a + ";" + this.r_v + ";" + this.r_p + ";" +
            this.beta + ";" + this.penNr + ";";
    }

}
