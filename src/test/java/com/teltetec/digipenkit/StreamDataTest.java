/*
 * Checks how StreamData turns 16-bit words into slot values for a given mask. The decode helper
 * saves the mask, packs the words little-endian, and runs prepareRawData and then fillStreamData.
 * Slots with a range are scaled, other slots keep the raw word as signed or unsigned, and firmware
 * 2.7.0 changes which slots some values use. Version.compare is checked as well.
 */
package com.teltetec.digipenkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StreamDataTest extends KitTest {

    private StreamData decode(String mask, int... words) {
        // The mask is saved first because it decides which slot each word fills.
        kit.digipenData.settings.saveMask(kit.digipenData.settings.calculateMask(mask));
        byte[] buffer = new byte[words.length * 2];
        for (int i = 0; i < words.length; i++) {
            // Low byte first, then high byte.
            buffer[2 * i] = (byte) words[i];
            buffer[2 * i + 1] = (byte) (words[i] >> 8);
        }
        StreamData streamData = new StreamData(kit.digipenData);
        streamData.prepareRawData(buffer, words.length);
        streamData.fillStreamData();
        return streamData;
    }

    private static String slots(int... slots) {
        char[] mask = "0".repeat(64).toCharArray();
        for (int slot : slots) {
            // Slots are zero-based positions in the 64-character mask.
            mask[slot] = '1';
        }
        return new String(mask);
    }

    @Test
    public void wordsAreScaledToTheirSlotsRange() {
        kit = new DigipenKit(app, android.app);

        // Words fill the set slots in ascending order: 9, 26, 28, 53, 59.
        StreamData data = decode(slots(9, 26, 28, 53, 59), 0x8000, 0xFFFF, 1, 0xFFFE, 0x1234);

        assertEquals(-180.0, data.getX9().getValue(), 1e-9);     // signed, range 180
        assertEquals(5.32, data.getPres().getValue(), 1e-9);     // unsigned, range 5.32
        assertEquals(1.0, data.getTouching().getValue(), 0);      // no range: the word
        assertEquals(-2.0, data.getGyro_X().getValue(), 0);       // signed raw word
        assertEquals(0x1234, data.getForce().getValue(), 0);      // unsigned raw word
        // 0x4000 is half of 32768, so in range 180 it gives 90.
        assertEquals(0x4000 * 180.0 / 32768, decode(slots(9), 0x4000).getX9().getValue(), 1e-9);
        // A slot missing from the mask reads as null, and getVx throws here, while the 2.7.0 test
        // below reads it.
        assertNull(data.getTime());
        assertThrows(IllegalStateException.class, data::getVx);
    }

    @Test
    public void firmwareFrom270UsesTheSensorFusion20Slots() {
        kit = new DigipenKit(app, android.app);
        kit.digipenData.deviceInformation.firmwareRevision = "2.7.0";

        StreamData data = decode(slots(23, 36), 0x4000, 0xFFFF);

        // 0x4000 gives 0.5 for vx, and 0xFFFF gives 1.0 for motion.
        assertEquals(0.5, data.getVx().getValue(), 1e-9);
        assertEquals(1.0, data.getMotion().getValue(), 1e-9);
        assertEquals("motion", data.getDescriptionList()[36].getShortDescription());
    }

    @Test
    public void versionsCompareNumberByNumber() {
        assertTrue(Version.compare("2.10.0", "2.7.0") > 0);
        assertTrue(Version.compare("2.6.9", "2.7.0") < 0);
        // An empty version sorts before 2.7.0.
        assertTrue(Version.compare("", "2.7.0") < 0);
        // A missing trailing number compares equal to a zero.
        assertEquals(0, (int) Version.compare("2.7", "2.7.0"));
        assertEquals(0, (int) Version.compare("2.7.0", "2.7.0"));
    }
}
