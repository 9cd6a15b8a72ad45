/*
 * Checks that ControlParameter decodes eight little-endian floats in the pen's order, exports them
 * as CSV together with the pen name, and rejects an array that is too short.
 */
package com.teltetec.digipenkit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ControlParameterTest {

    /**
     * Packs each float into 4 little-endian bytes, so eight values give a 32-byte array.
     */
    private static byte[] floats(float... values) {
        ByteBuffer buffer = ByteBuffer.allocate(values.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (float value : values) {
            buffer.putFloat(value);
        }
        return buffer.array();
    }

    @Test
    public void eightLittleEndianFloatsInThePensOrder() {
        ControlParameter parameters = new ControlParameter();

        parameters.setControlParameter(floats(9.7f, 2.5f, 1.5f, 1.25f, 0.25f, 0.5f, 0.75f, 0.02f), "SN-0042");

        assertArrayEquals(new float[]{9.7f, 2.5f, 1.5f, 1.25f, 0.25f, 0.5f, 0.75f, 0.02f}, parameters.getControlParameterWithoutPenNr(), 0f);
        assertEquals("gf;q_a;q_v;q_p;r_a;r_v;r_p;beta;pen;\n9.7;2.5;1.5;1.25;0.25;0.5;0.75;0.02;SN-0042;", parameters.asCSV());
        // With the pen number included, the first value is the pen name's digits negated: SN-0042
        // gives -42.
        assertEquals(-42f, parameters.getControlParameterWithPenNr()[0], 0f);
        // Six floats (24 bytes) are refused, and the next assertion shows the earlier values are
        // still in place.
        assertThrows(IllegalArgumentException.class, () -> parameters.setControlParameter(floats(1, 2, 3, 4, 5, 6), "x"));
        assertEquals(9.7f, parameters.getGf(), 0f);
    }
}
