/*
 * Decodes one binary log packet: a 16-bit id selecting a format from DigipenLog.logEntries, a
 * preamble, a timestamp, a size, 4-byte argument words and two XOR checksums. The parts are set
 * field by field through the setters, and checkCRCHead and checkCRCArgs compare computed checksums
 * with the stored ones. When the id has no table entry, logEntry stays null, the arguments stay
 * unformatted, and Logger.saveDigipenLog writes them raw.
 */
package com.teltetec.digipenkit;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Objects;

class LogMessage {
    /**
     * Compared with the preamble after byteArrayToHex has swapped each byte pair, e.g. bytes
     * {0xef, 0xbe} give "beef".
     */
    static String knownPreamble = "beef";
    String preamble;
    int id;
    LogEntry logEntry;
    long timestamp;
    int size;
    int crcHead;
    ArrayList<byte[]> args = new ArrayList<>();
    int crcArgs;

    public LogMessage(byte[] idBytes) {
        this.id = byteArrayTo2ByteInt(idBytes);
        this.logEntry = getLogEntry(this.id);
    }

    public void setPreamble(byte[] preamble){
        this.preamble = byteArrayToHex(preamble);
    }
    /**
     * setPreamble must run first, since a null preamble makes toLowerCase throw.
     */
    public boolean checkPreamble(){
        return Objects.equals(this.preamble.toLowerCase(), knownPreamble);
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Reads the first 4 bytes as a signed little-endian int, widened to long; fewer than 4 bytes
     * throw BufferUnderflowException.
     */
    public void setTimestamp(byte[] timestamp) {
        this.timestamp = ByteBuffer.wrap(timestamp).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setCrcHead(int crcHead) {
        this.crcHead = crcHead;
    }

    /**
     * XORs 255 with the first PACKAGE_HEADER_SIZE - 1 bytes of data, leaving out the last header
     * byte, and keeps the result as a signed byte from -128 to 127, e.g. 255 ^ 0x12 gives -19;
     * crcHead must hold the same signed form to match.
     */
    public boolean checkCRCHead(byte[] data) {
        int crc = 255;
        for (int i = 0; i < DigipenLog.PACKAGE_HEADER_SIZE -1; i++) {
            crc = (byte)(crc ^ data[i]);
        }
        crc = (byte)(crc);
        return crc == this.crcHead;
    }

    /**
     * args.length must be a multiple of 4, or building the last group throws
     * ArrayIndexOutOfBoundsException; groups are appended to any already stored.
     */
    public void setArgs(byte[] args) {
        // Divide the input array into integers
        for (int i = 0; i < args.length; i = i + 4 ) {
            this.args.add(new byte[]{args[i], args[i+1], args[i+2], args[i+3]});
        }
        // convert the body into message base with print format
        if(this.logEntry != null) this.logEntry.formatMessageString(this.args);
    }

    public void setCrcArgs(int crcArgs) {
        this.crcArgs = crcArgs;
    }

    /**
     * Same XOR scheme as checkCRCHead, over every argument byte.
     */
    public boolean checkCRCArgs(byte[] args) {
        int crc = 255;
        for (byte value : args) {
            crc = (byte) (crc ^ value);
        }
        crc = (byte)crc;
        return crc == crcArgs;
    }

    private LogEntry getLogEntry(int id) {
        if(DigipenLog.logEntries != null) {
            // each message fills in its own copy of the table's entry
            LogEntry entry = DigipenLog.logEntries.get(id);
            return entry == null ? null : new LogEntry(entry.id, entry.format, entry.verbosity, entry.flash, entry.file, entry.line);
        } else {
            return null;
        }
    }

    /**
     * Swaps each adjacent byte pair in place, so the caller's array is changed, then writes two
     * lowercase hex digits per byte; an odd last byte stays where it is.
     */
    static String byteArrayToHex(byte[] a) {
        StringBuilder sb = new StringBuilder(a.length * 2);
        for(int i = 0; i < a.length - 1; i = i + 2) { byte x = a[i]; a[i] = a[i+1]; a[i+1] = x; }
        for(byte b: a) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /**
     * Builds a big-endian int from 0, 0, bytes[0], bytes[1], giving an unsigned value from 0 to
     * 65535, e.g. {0x01, 0x02} gives 258; bytes needs at least two entries.
     */
    static int byteArrayTo2ByteInt(byte[] bytes)
    {
        ByteBuffer bbuf = ByteBuffer.allocateDirect(4);
        bbuf.put((byte)0x00);
        bbuf.put((byte)0x00);
        bbuf.put(bytes[0]);
        bbuf.put(bytes[1]);
        ((Buffer) bbuf).flip();
        return bbuf.getInt();
    }
}
