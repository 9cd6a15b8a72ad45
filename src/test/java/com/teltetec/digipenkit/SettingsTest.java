/*
 * Checks the settings channel between kit and pen: the byte layout of outgoing frames, the checks
 * on incoming answers, a mask the pen refuses, and conversion between 64-character bit masks and
 * 8-byte arrays. answer feeds hand-built frames straight into the kit's GATT callback, without
 * going through the pen.
 */
package com.teltetec.digipenkit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothGattCharacteristic;

import org.junit.Test;

import java.util.List;

public class SettingsTest extends KitTest {

    @Test
    public void framesCarryIdCommandLengthPayloadAndChecksum() {
        connectedKit();
        // Remembering how many frames had arrived before lets the test skip the ones from set-up.
        int frames = pen.settingsFramesReceived.size();

        kit.digipenData.settings.sendSettingsTransaction(Settings.SET_BLE_NAME, "ab");
        kit.digipenData.settings.sendSettingsTransaction(Settings.GET_MASK);

        android.waitFor("both answers", () -> app.settings.size() == 2);
        List<byte[]> sent = pen.settingsFramesReceived.subList(frames, frames + 2);
        // The transaction id is not fixed, so it is read from the first frame, and the next frame
        // must use id + 1.
        byte id = sent.get(0)[1];
        // Frame layout: preamble 42, id, command, payload length, payload, then the XOR of all
        // bytes starting from 0xFF; for "ab" the length is 2.
        assertArrayEquals(new byte[]{42, id, 6, 2, 'a', 'b', (byte) (0xFF ^ 42 ^ id ^ 6 ^ 2 ^ 'a' ^ 'b')}, sent.get(0));
        assertArrayEquals(new byte[]{42, (byte) (id + 1), 1, 0, (byte) (0xFF ^ 42 ^ (id + 1) ^ 1)}, sent.get(1));
    }

    @Test
    public void answersThatFailTheirChecksAreDropped() {
        connectedKit();

        // Each answer fails exactly one check: the preamble, the checksum, or an id with no open
        // transaction.
        answer(43, 0, 1, 0);                      // wrong preamble
        answer(42, 0, 1, 0, 0x00);                // wrong checksum
        answer(42, 200, 1, 0, 0xFF ^ 42 ^ 200 ^ 1); // no transaction 200 is open

        // Error messages are split on "%#%", and the third part holds the reason text.
        assertEquals("[Settings answer with a wrong preamble, Settings answer with a wrong CRC, Settings answer with an unknown transaction ID]",
                app.errors.stream().map(error -> error.split("%#%")[2]).collect(java.util.stream.Collectors.toList()).toString());
        assertTrue(app.settings.isEmpty());
    }

    private void answer(int... frame) {
        byte[] value = new byte[frame.length];
        for (int i = 0; i < frame.length; i++) {
            value[i] = (byte) frame[i];
        }
        // The characteristic uses the kit's settings UUID, so the callback treats it as a settings
        // answer.
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(kit.CHAR_SETTINGS, 0, 0);
        characteristic.setValue(value);
        kit.gattCallback.onCharacteristicChanged(kit.mGatt, characteristic);
    }

    @Test
    public void penRefusingAMaskReachesTheApp() {
        connectedKit();
        // 21 set channels, one more than the 20 that still get a data rate in the conversion test
        // below.
        String tooMany = "1".repeat(21) + "0".repeat(43);

        kit.digipenData.settings.changeMask(tooMany);

        android.waitFor("the refusal", () -> !app.errors.isEmpty());
        // The answer reports failure with the old mask still in force.
        assertEquals("2 false " + PRESSURE_MASK, app.settings.get(0));
        assertTrue(app.errors.get(0).endsWith("Error while writing the mask"));
        assertEquals(PRESSURE_MASK, pen.mask());
    }

    @Test
    public void masksConvertBetweenBitsAndBytes() {
        kit = new DigipenKit(app, android.app);
        Settings settings = kit.digipenData.settings;

        // Bits map to bytes most significant first, so 10000001 is 0x81, and the short final group
        // 101 becomes 5.
        assertArrayEquals(new byte[]{(byte) 0x81, 0, 0, 0, 0, 0, 0, 5}, settings.calculateMask("10000001" + "0".repeat(48) + "101"));
        // The reverse yields 8 bits per byte, so 0xFF gives eight ones.
        assertEquals("10000001" + "0".repeat(48) + "11111111", settings.calculateMask(new byte[]{(byte) 0x81, 0, 0, 0, 0, 0, 0, (byte) 0xFF}));

        // Slots 53 and 56 are set, giving two values per sample, listed as GYRO_X and MAGN_X.
        settings.saveMask(settings.calculateMask("0".repeat(53) + "1001" + "0".repeat(7)));
        assertEquals(2, settings.getValueRate());
        assertEquals("[GYRO_X, MAGN_X]", kit.maskList.toString());
        // Pairs of channel count and expected data rate: 10 channels give 12, 11 and 20 give 6,
        // and 0 or 21 give 0.
        int[][] channelsAndRates = {{0, 0}, {10, 12}, {11, 6}, {20, 6}, {21, 0}};
        for (int[] channelsAndRate : channelsAndRates) {
            settings.saveMask(settings.calculateMask("1".repeat(channelsAndRate[0]) + "0".repeat(64 - channelsAndRate[0])));
            assertEquals(channelsAndRate[1], settings.getDataRateFromMask());
        }
    }
}
