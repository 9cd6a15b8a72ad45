package com.teltetec.devKit_DemoApp.recording;

import com.teltetec.digipenkit.StreamData;

/**
 * Basic interface to a class that handles the storing of sensor data to some medium.
 */
public interface SensorDataSaver {

    /**
     * Initialization. Create an output file and csv writer.
     *
     * @param filePath File path and name of the sensor data.
     * @return false if the file could not be created or opened.
     */
    boolean init(String filePath);

    /**
     * Close internal file and csv writer.
     */
    void close();

    /**
     * Add one sample line to the file.
     *
     * @param streamData Sampled data that should be saved to the file.
     */
    void setSample(StreamData streamData, int sampleCounter);
}
