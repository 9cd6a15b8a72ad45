/*
 * Drives the demo app's recording screen against a connected pen and checks the CSV files it
 * writes into the activity's external files folder. Each test starts from connected() in
 * PhoneTest, opens the recording screen, waits until the raw sensor mask is active and then taps
 * the start/stop button. The three cases are a normal recording, a recording right after a
 * calibration, and a file name already taken by a folder. The lines helper rereads a file on every
 * poll, so waitFor can watch the file grow.
 */
package com.teltetec.devKit_DemoApp.recording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.teltetec.devKit_DemoApp.PhoneTest;
import com.teltetec.devKit_DemoApp.R;
import com.teltetec.devKit_DemoApp.StartActivity;
import com.teltetec.devKit_DemoApp.Tools;
import com.teltetec.digipenkit.ConnectionHolder;

import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class RecordingActivityTest extends PhoneTest {

    @Test
    public void recordingWritesOneRowPerSampleToACsvFile() throws IOException {
        connected();
        android.click(R.id.recordingButton);
        // The mask changes asynchronously after the screen opens, so the test first waits on the
        // connection holder's mask and only then checks that the pen holds the same mask.
        android.waitFor("the raw sensor mask", () -> Tools.RAW_MASK.equals(ConnectionHolder.getInstance(android.app).getMask()));
        assertEquals(Tools.RAW_MASK, pen.mask());

        android.click(R.id.startStopRecordingButton);
        File folder = android.top().getExternalFilesDir(null);
        // The name carries the start second as yyyy-MM-dd_HH-mm-ss, and exactly one match shows
        // that the first tap created a single file.
        File[] files = folder.listFiles((dir, name) -> name.matches("SensorData-\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.csv"));
        assertEquals(1, files.length);
        assertEquals("Currently recording.", android.text(R.id.recordingStatus));
        // More than five lines means the header and at least five sample rows have reached the
        // file.
        android.waitFor("some samples", () -> lines(files[0]).size() > 5);
        android.click(R.id.startStopRecordingButton);
        // Waiting for the stream to stop lets the last rows settle before the file is read in
        // full.
        android.waitFor("the pen to stop streaming", () -> !pen.isStreaming());

        List<String> rows = lines(files[0]);
        assertEquals(String.join(";", CSVSensorDataSaver.CSV_HEADER), rows.get(0));
        for (int i = 1; i < rows.size(); i++) {
            String[] row = rows.get(i).split(";");
            // Each row has 15 fields, and the last one is the running sample number written as a
            // double, so row 3 ends in 3.0.
            assertEquals(15, row.length);
            assertEquals(i + ".0", row[14]);
            // the pen lies still: its front accelerometer feels 1 g (8192 in raw units)
            double x = Double.parseDouble(row[1]), y = Double.parseDouble(row[2]), z = Double.parseDouble(row[3]);
            // The tolerance of 2 raw units absorbs rounding in the three axis values.
            assertEquals(8192, Math.sqrt(x * x + y * y + z * z), 2);
        }
        assertEquals("Currently NOT recording.", android.text(R.id.recordingStatus));
    }

    @Test
    public void theFirstTapAfterACalibrationRecords() {
        connected();
        android.click(R.id.calibrateButton);
        // Step 1 completes while the pen lies still, and setting turning afterwards lets the
        // rotation step make progress.
        android.waitFor("step 1 done with the pen lying still", () -> android.text(R.id.calibDescription).startsWith("Grab the pen and rotate it"));
        pen.turning = true;
        // The enabled recording button and the condition on the pen's calibration value at index
        // 32 together show that the pen holds the new calibration.
        android.waitFor("the start screen again and the new calibration on the pen", () -> android.top() instanceof StartActivity
                && android.top().findViewById(R.id.recordingButton).isEnabled() && pen.calibration()[32] > 1700000000f);
        android.click(R.id.recordingButton);
        android.waitFor("the raw sensor mask", () -> Tools.RAW_MASK.equals(pen.mask()));

        android.click(R.id.startStopRecordingButton);

        assertEquals("Currently recording.", android.text(R.id.recordingStatus));
        // Only the name prefix is checked here, because this test only needs samples to arrive
        // after the calibration.
        File[] files = android.top().getExternalFilesDir(null).listFiles((dir, name) -> name.startsWith("SensorData-"));
        android.waitFor("some samples", () -> lines(files[0]).size() > 5);
    }

    @Test
    public void aFileThatCannotBeOpenedIsReportedAndNothingIsRecorded() {
        connected();
        android.click(R.id.recordingButton);
        android.waitFor("the raw sensor mask", () -> Tools.RAW_MASK.equals(pen.mask()));
        // a folder already holds the name of this second's recording file, so it cannot be opened
        String name = "SensorData-" + new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date()) + ".csv";
        File blocked = new File(android.top().getExternalFilesDir(null), name);
        // mkdir returning true shows that the folder did not exist before and now blocks that
        // name.
        assertTrue(blocked.mkdir());

        android.click(R.id.startStopRecordingButton);

        // The toast names the absolute path of the file that could not be opened.
        assertEquals("Recording could not be saved to " + blocked.getAbsolutePath(), latestToast());
        assertEquals("Currently NOT recording.", android.text(R.id.recordingStatus));
        // No file means no streaming: the pen must stay idle.
        assertFalse(pen.isStreaming());
    }

    /**
     * Wraps the checked IOException so the helper can be called inside the waitFor lambdas.
     */
    private static List<String> lines(File file) {
        try {
            return Files.readAllLines(file.toPath());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
