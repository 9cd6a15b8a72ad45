/*
 * Turns a raw pen log byte stream into LogMessage records, and loads a firmware-specific table of
 * log entries from a raw app resource. splitData scans for valid headers and moves forward one
 * byte at a time over corrupt input. setActualFirmware and loadDB fill the static logEntries
 * table, which all instances share.
 */
package com.teltetec.digipenkit;

import android.content.Context;
import android.util.SparseArray;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class DigipenLog {
    /**
     * Header layout: bytes 0-1 preamble, 2-3 id, 4-7 timestamp, 8 argument count, 9 header CRC.
     */
    static int PACKAGE_HEADER_SIZE = 10;

    private DigipenData digipenData;
    private static String actualFirmware;
    static SparseArray<LogEntry> logEntries = new SparseArray<>();

    public DigipenLog(DigipenData digipenData){
        this.digipenData = digipenData;
    }

    ArrayList<LogMessage> splitData(byte[] data){
        boolean isPreambleOK;
        boolean isHeadCRCOK;
        int counter = 0;
        ArrayList<LogMessage> logMessages = new ArrayList<>();
        // A new header is parsed only while at least a full header's worth of bytes remains from
        // counter.
        while (counter + DigipenLog.PACKAGE_HEADER_SIZE <= data.length){
            byte[] preamble = {data[counter+0], data[counter+1]};
            // The id bytes are passed with the higher index first, which reverses the order they
            // arrive in.
            byte[] id = {data[counter+3], data[counter+2]};
            byte[] timestamp = {data[counter+4], data[counter+5], data[counter+6], data[counter+7]};
            byte size = data[counter+8];
            byte crc = data[counter+9];

            LogMessage logMessage = new LogMessage(id);

            logMessage.setPreamble(preamble);
            isPreambleOK = logMessage.checkPreamble();
            logMessage.setTimestamp(timestamp);
            logMessage.setSize(size);

            int logSize;
            // A message with arguments is followed by its argument bytes and one argument CRC
            // byte, so size 4 gives 10 + 4 + 1 = 15 bytes. Without arguments the message is the
            // 10-byte header alone.
            if(logMessage.size > 0) {
                logSize = DigipenLog.PACKAGE_HEADER_SIZE + logMessage.size + 1;
            } else {
                logSize = DigipenLog.PACKAGE_HEADER_SIZE;
            }
            byte[] actualData = new byte[logSize];
            try {
                // When the declared length runs past the end of data the copy throws, the
                // exception is swallowed, and the header CRC is then checked against the unfilled
                // buffer.
                System.arraycopy(data, counter, actualData, 0, logSize);
            }catch (Exception  e){

            }
            logMessage.setCrcHead(crc);
            isHeadCRCOK = logMessage.checkCRCHead(actualData);

            // A bad preamble or header CRC moves forward one byte to look for the next header,
            // while a good header consumes the whole message.
            if(isPreambleOK && isHeadCRCOK) {

                if (logMessage.size > 0) {
                    byte[] args = new byte[logMessage.size];
                    System.arraycopy(actualData, DigipenLog.PACKAGE_HEADER_SIZE, args, 0, logMessage.size);
                    logMessage.setCrcArgs(actualData[DigipenLog.PACKAGE_HEADER_SIZE + logMessage.size]);
                    // A failed argument CRC still keeps the message, only without args.
                    if (logMessage.checkCRCArgs(args))
                        logMessage.setArgs(args);

                }

                logMessages.add(logMessage);
                counter = counter + logSize;
            } else {
                counter +=1;
            }

        }
        return logMessages;
    }

    /**
     * For example, firmware "1.2.3" looks up the raw resource dp_logdb_1_2_3. Each call starts a
     * new table, and any failure while loading leaves logEntries null.
     */
    void setActualFirmware(String actualFirmware){
        DigipenLog.actualFirmware = actualFirmware;
        logEntries = new SparseArray<>();
        String firmwareVersionWithUnderline = actualFirmware.replaceAll("\\.", "_");

        String dpFwString = "dp_logdb_" + firmwareVersionWithUnderline;
        try {
            loadDB(dpFwString);
        } catch(Exception e){
            // No database available
            logEntries = null;
        }
    }


    private void loadDB(String database) throws IOException {
        Context context = digipenData.digipenKit.context;
        // The resource is looked up by name under type raw in the app's own package. An unknown
        // name makes the open fail, and setActualFirmware catches that failure.
        InputStream ins = context.getResources().openRawResource(context.getResources().getIdentifier(database,"raw", context.getPackageName()));
        BufferedReader br = new BufferedReader(new InputStreamReader(ins));
        String logLine;
        int lineNr = 0;
        while ((logLine = br.readLine()) != null) {
            // The first line is a header row and is skipped, and so is a line with fewer than the
            // six columns id;format;verbosity;flash;file;line. A duplicate id overwrites the
            // earlier entry.
            if(lineNr > 0){
                // Fields are separated by semicolons, and id and line must parse as integers.
                String[] valuesSplitted = logLine.split(";");
                if(valuesSplitted.length >= 6){
                    int id = Integer.parseInt(valuesSplitted[0]);
                    String format = valuesSplitted[1];
                    String verbosity = valuesSplitted[2];
                    String flash = valuesSplitted[3];
                    String file = valuesSplitted[4];
                    int line = Integer.parseInt(valuesSplitted[5]);
                    LogEntry logEntry = new LogEntry(id, format, verbosity, flash, file, line);
                    logEntries.put(id, logEntry);
                }
            }
            lineNr++;
        }
        br.close();
    }
}
