package com.teltetec.devKit_DemoApp.recording;

import com.opencsv.CSVWriter;
import com.teltetec.digipenkit.StreamData;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Writes one header row, then one row per sample, separated by ';' and ended by "\n", with no
 * quoting or escaping.
 */
public class CSVSensorDataSaver implements SensorDataSaver {

    private final static char DELIMITER = ';';

    /**
     * The column order must match the array built in setSample. The last column receives the
     * sample counter.
     */
    public static final String[] CSV_HEADER = new String[]{
            "Millis", "Acc1 X", "Acc1 Y", "Acc1 Z",
            "Acc2 X", "Acc2 Y", "Acc2 Z",
            "Gyro X", "Gyro Y", "Gyro Z",
            "Mag X", "Mag Y", "Mag Z",
            "Force", "Time"
    };

    private CSVWriter sensorCsvWriter;

    private FileWriter sensorFileWriter;

    /**
     * Initialization. Create an output file and csv writer.
     *
     * @param filePath File path and name of the sensor data.
     * @return false if the file could not be created or opened.
     */
    public boolean init(String filePath) {

        File sensorDataFile = new File(filePath);

        try {
            sensorDataFile.createNewFile();
            // Append mode: if the file already exists, new rows and a second header go after the
            // old content. createNewFile only returns false in that case.
            sensorFileWriter = new FileWriter(sensorDataFile, true);

            // Fields are written raw. Every value here is a number, and Java's number text
            // contains neither ';' nor a newline.
            sensorCsvWriter = new CSVWriter(sensorFileWriter,
                    DELIMITER, CSVWriter.NO_QUOTE_CHARACTER, CSVWriter.NO_ESCAPE_CHARACTER, "\n");

            sensorCsvWriter.writeNext(CSV_HEADER);
            return true;
        } catch (IOException e) {
            // On failure the error is printed and false tells the caller that nothing can be saved.
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Close the internal file and csv writer.
     */
    public void close() {
        try {
            // The CSVWriter is closed first so its buffered rows reach the FileWriter before that
            // is closed.
            sensorCsvWriter.close();
            sensorFileWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Add one sample line to the file.
     *
     * @param streamData Sampled data that should be saved to the file.
     */
    @Override
    public void setSample(StreamData streamData, int sampleCounter) {
        RawSensorSample rawSensorSample = new RawSensorSample();
        // This is the phone's wall-clock time when the row is written, not the time the device
        // took the sample.
        rawSensorSample.timestamp = System.currentTimeMillis();
        rawSensorSample.acc1x = streamData.getAcc1_X().getValue();
        rawSensorSample.acc1y = streamData.getAcc1_Y().getValue();
        rawSensorSample.acc1z = streamData.getAcc1_Z().getValue();
        rawSensorSample.acc2x = streamData.getAcc2_X().getValue();
        rawSensorSample.acc2y = streamData.getAcc2_Y().getValue();
        rawSensorSample.acc2z = streamData.getAcc2_Z().getValue();
        rawSensorSample.gyrox = streamData.getGyro_X().getValue();
        rawSensorSample.gyroy = streamData.getGyro_Y().getValue();
        rawSensorSample.gyroz = streamData.getGyro_Z().getValue();
        rawSensorSample.magx = streamData.getMagn_X().getValue();
        rawSensorSample.magy = streamData.getMagn_Y().getValue();
        rawSensorSample.magz = streamData.getMagn_Z().getValue();
        rawSensorSample.force = streamData.getForce().getValue();
        // The counter field is a double, so sample 5 is written as "5.0".
        rawSensorSample.counter = sampleCounter;

        // String concatenation does not depend on the locale, so a decimal point never becomes a
        // comma. For example, 0.00001 is written as "1.0E-5".
        String[] data = new String[]{
                "" + rawSensorSample.timestamp,
                "" + rawSensorSample.acc1x,
                "" + rawSensorSample.acc1y,
                "" + rawSensorSample.acc1z,
                "" + rawSensorSample.acc2x,
                "" + rawSensorSample.acc2y,
                "" + rawSensorSample.acc2z,
                "" + rawSensorSample.gyrox,
                "" + rawSensorSample.gyroy,
                "" + rawSensorSample.gyroz,
                "" + rawSensorSample.magx,
                "" + rawSensorSample.magy,
                "" + rawSensorSample.magz,
                "" + rawSensorSample.force,
                "" + rawSensorSample.counter
        };
        sensorCsvWriter.writeNext(data);
    }
}
