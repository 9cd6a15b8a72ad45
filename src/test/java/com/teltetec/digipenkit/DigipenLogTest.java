/*
 * Builds log messages in the pen's stored layout and checks how DigipenLog handles a byte stream
 * of them. It splits the stream into messages, drops any with a bad header checksum, and strips
 * the arguments of any with a bad argument checksum. Known ids are formatted through the log table
 * of the current firmware. message builds the 10-byte header and the optional arguments, and
 * checksum computes the XOR used for both.
 */
package com.teltetec.digipenkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class DigipenLogTest extends KitTest {

    /** One message as the pen stores it; the checksums can be spoiled. */
    private static byte[] message(int id, int seconds, byte[] args, boolean goodHeader, boolean goodArgs) {
        // Header layout, little-endian: 2-byte marker 0xBEEF, 2-byte id, 4-byte seconds, 1-byte
        // argument length, then one checksum byte.
        ByteBuffer header = ByteBuffer.allocate(10).order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) 0xBEEF).putShort((short) id).putInt(seconds).put((byte) args.length);
        // The header checksum covers the first 9 bytes.
        header.put(checksum(header.array(), 9, goodHeader));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(header.array(), 0, 10);
        // With no arguments, both the argument bytes and their checksum are left out.
        if (args.length > 0) {
            bytes.write(args, 0, args.length);
            bytes.write(checksum(args, args.length, goodArgs));
        }
        return bytes.toByteArray();
    }

    private static byte checksum(byte[] bytes, int length, boolean good) {
        // XOR of the bytes, starting from 0xFF; a spoiled checksum is the bitwise complement,
        // which always differs from the good one.
        int crc = 0xFF;
        for (int i = 0; i < length; i++) {
            crc ^= bytes[i];
        }
        return (byte) (good ? crc : ~crc);
    }

    private static byte[] ints(int... values) {
        ByteBuffer buffer = ByteBuffer.allocate(values.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int value : values) {
            buffer.putInt(value);
        }
        return buffer.array();
    }

    @Test
    public void messagesAreSplitCheckedAndFormatted() {
        kit = new DigipenKit(app, android.app);
        DigipenLog log = kit.digipenData.digipenLog;
        log.setActualFirmware("2.7.0"); // a firmware without a log table
        // Switching to 2.6.2 afterwards shows that the table comes from the firmware set last.
        log.setActualFirmware("2.6.2");
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.writeBytes(message(2, 7, ints(87), true, true));
        data.write(0x55); // noise between messages
        data.writeBytes(message(4, 8, ints(255), true, true));
        data.writeBytes(message(2, 9, ints(12), false, true));   // header checksum wrong: skipped
        data.writeBytes(message(3, 10, ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(21.5f).array(), true, true));
        data.writeBytes(message(2, 11, ints(40), true, false));  // argument checksum wrong: no arguments
        // A message split on its own before the batch does not appear in the batch's result.
        log.splitData(message(1, 6, new byte[0], true, true));
        data.writeBytes(message(99, 12, new byte[0], true, true));

        // Copied into a list so entries can be read by index.
        List<LogMessage> messages = new ArrayList<>(log.splitData(data.toByteArray()));

        List<String> texts = new ArrayList<>();
        for (LogMessage message : messages) {
            texts.add(message.timestamp + " " + (message.logEntry == null ? message.id : message.logEntry.text));
        }
        // Timestamp 9 is missing because of its bad header; 11 keeps the unformatted text because
        // its arguments were dropped; id 99 has no table entry, so its id is shown instead.
        assertEquals("[7 Battery level 87, 8 Error flags ff, 10 Temperature 21.5, 11 Battery level %d, 12 99]", texts.toString());
        assertEquals(0, messages.get(3).args.size());
        assertNull(messages.get(4).logEntry);
    }
}
