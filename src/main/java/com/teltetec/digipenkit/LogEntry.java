/*
 * Holds one entry of the log-format table and fills its printf-style format with the 4-byte
 * argument words of one message. The constructor copies format into text, and formatMessageString
 * rewrites only text, leaving format unchanged.
 */
package com.teltetec.digipenkit;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class LogEntry {
    int id;
    String text;
    String format;
    String verbosity;
    String flash;
    String file;
    int line;

    LogEntry(int id, String format, String verbosity, String flash, String file, int line) {
        this.id = id;
        this.format = format;
        this.text = format;
        this.verbosity = verbosity;
        this.flash = flash;
        this.file = file;
        this.line = line;
    }

    /**
     * Each placeholder matched by REGEX takes the argument at its own position as a little-endian
     * 32-bit value: %d as int, %x or %X with optional flag or width as a hex string, %f as float,
     * while any other letter uses up a slot with no output. Values are then substituted per type
     * in order, e.g. "v=%d h=%x" with {5,0,0,0} and {255,0,0,0} gives "v=5 h=ff". data needs an
     * entry for every placeholder, or data.get throws IndexOutOfBoundsException.
     */
    void formatMessageString(ArrayList<byte[]> data){
        ArrayList<Integer> integers = new ArrayList<>();
        ArrayList<Float> floats = new ArrayList<>();
        ArrayList<String> strings = new ArrayList<>();

        String REGEX = "%[0-9#]{0,2}[a-zA-Z]";
        Pattern pattern = Pattern.compile(REGEX);
        Matcher matcher = pattern.matcher(this.text);

        // count is the index into data of the current placeholder.
        int count = 0;
        while (matcher.find())
        {
            if (Objects.equals(matcher.group(), "%d")) {
                //sort by type, if %d overwrite replaceFirst("%d", value) created by the integers
                integers.add(ByteBuffer.wrap(data.get(count)).order(ByteOrder.LITTLE_ENDIAN).getInt());
            }

            String REGEXHEX = "%[0-9#]{0,2}[xX]";
            Pattern p = Pattern.compile(REGEXHEX);
            Matcher m = p.matcher(matcher.group());
            // extend the hex values to a string
            while (m.find()){
                String hexValue = Integer.toHexString( ByteBuffer.wrap(data.get(count)).order(ByteOrder.LITTLE_ENDIAN).getInt() );
                strings.add(hexValue);
            }

            if (Objects.equals(matcher.group(), "%f")) {
                //sort by type, if %f overwrite replaceFirst("%f", value) created by the floats
                floats.add(ByteBuffer.wrap(data.get(count)).order(ByteOrder.LITTLE_ENDIAN).getFloat());
            }
            count = count + 1;
        }

        // Without placeholders text stays equal to format.
        if(count>0) {
            for (float value:floats) { this.text = this.text.replaceFirst("%f", String.valueOf(value)); }
            for (int value:integers) { this.text = this.text.replaceFirst("%d", String.valueOf(value)); }
            for (String value:strings) { this.text = this.text.replaceFirst("%[0-9#]{0,2}[xX]", value); }
        }
    }
}
