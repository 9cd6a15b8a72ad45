package com.teltetec.devKit_DemoApp.recording;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.teltetec.devKit_DemoApp.R;
import com.teltetec.devKit_DemoApp.StartActivity;
import com.teltetec.devKit_DemoApp.Tools;
import com.teltetec.digipenkit.ConnectionHolder;
import com.teltetec.digipenkit.ControlParameter;
import com.teltetec.digipenkit.DigipenCalibration;
import com.teltetec.digipenkit.Settings;
import com.teltetec.digipenkit.StreamData;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * @noinspection deprecation
 */
public class RecordingActivity extends AppCompatActivity implements ConnectionHolder.DigipenConnection, View.OnClickListener {

    /**
     * Counts the current sample of the recording. Only used for saving to file.
     */
    private static int sampleCounter = 0;

    /**
     * Class that abstracts and handles all communication with the Digipen device. Singleton.
     */
    private ConnectionHolder connectionHolder;

    /**
     * Class that wraps functionality to save a sensor recording to a csv file.
     */
    private SensorDataSaver csvSensorDataSaver;

    /**
     * The "recording icon" that is shown like a flashing red-dot if currently recording.
     */
    private ImageView flashingRecordingButton;

    /**
     * Shows whether a recording is running. It is updated by startRecording and stopRecording.
     */
    private TextView recordingStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recording);

        Button startRecordingButton = findViewById(R.id.startStopRecordingButton);
        startRecordingButton.setOnClickListener(this);

        flashingRecordingButton = findViewById(R.id.flashingRecordingButton);
        flashingRecordingButton.setVisibility(View.INVISIBLE);

        recordingStatus = findViewById(R.id.recordingStatus);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The instance is fetched again on every resume and re-registers this activity, so device
        // callbacks go to the screen resumed last.
        connectionHolder = ConnectionHolder.getInstance(getApplicationContext());
        connectionHolder.setDigipenConnectionInterface(this);

        // The mask is sent on every resume, before this screen can start a stream.
        connectionHolder.setNewMask(Tools.RAW_MASK);
    }

    @Override
    protected void onDestroy() {
        // Runs even if no recording was started. The saver is only closed when one exists.
        stopRecording();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Handles a click-event that occurs on some UI elements.
     * Note: Not all UI elements with a click-action have an implemented function in this method!
     *
     * @param v The view that was clicked.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.startStopRecordingButton: {

                // The toggle follows the device's streaming state, not a local flag, so a stream
                // started elsewhere is stopped by this click.
                if (connectionHolder.penIsStreaming()) {
                    stopRecording();
                } else {
                    startRecording();
                }
                break;
            }
        }
    }

    /**
     * Start the recording process by preparing the internal {@link SensorDataSaver} and starting up the Digipen connection.
     */
    private void startRecording() {
        // The counter is incremented before each write, so the first row holds 1.
        sampleCounter = 0;
        csvSensorDataSaver = new CSVSensorDataSaver();

        // Build output filename
        String filePath = getExternalFilesDir(null).getAbsolutePath() + "/SensorData-"
                + new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date()) + ".csv";
        // The file is opened before the stream starts, so the first sample already finds a writer.
        // File names have one-second resolution, so two starts in the same second append to the
        // same file. If it cannot be opened, nothing is recorded.
        if (!csvSensorDataSaver.init(filePath)) {
            csvSensorDataSaver = null;
            Toast.makeText(getApplicationContext(), "Recording could not be saved to " + filePath, Toast.LENGTH_LONG).show();
            return;
        }

        // Start Digipen stream
        connectionHolder.startDigipenStream();

        // Update UI
        runOnUiThread(() -> {
            recordingStatus.setText("Currently recording.");
            Toast.makeText(getApplicationContext(), "Recording started. Saving to ..." + getExternalFilesDir(null).getAbsolutePath(), Toast.LENGTH_LONG).show();

            // Alpha runs 1 to 0 in 1000 ms and then back in reverse, so one full on-off-on blink
            // takes 2 seconds.
            Animation recordingBlinkAnimation = new AlphaAnimation(1, 0); // Change alpha from fully visible to invisible
            recordingBlinkAnimation.setDuration(1000); // duration - one second
            recordingBlinkAnimation.setInterpolator(new LinearInterpolator()); // do not alter animation rate
            recordingBlinkAnimation.setRepeatCount(Animation.INFINITE); // Repeat animation infinitely
            recordingBlinkAnimation.setRepeatMode(Animation.REVERSE); // Repeat animation in reverse mode

            flashingRecordingButton.setAnimation(recordingBlinkAnimation);
            flashingRecordingButton.setVisibility(View.VISIBLE);
        });
    }

    /**
     * Stop the recording process by shutting down the Digipen connection and saving the recorded data in the file.
     */
    private void stopRecording() {

        // Stop Digipen stream
        connectionHolder.stopDigipenStream();

        // Save recording
        if (csvSensorDataSaver != null) {
            // The saver object is kept after closing and is replaced on the next start.
            csvSensorDataSaver.close();
        }

        // Update UI
        runOnUiThread(() -> {
            recordingStatus.setText("Currently NOT recording.");
            Toast.makeText(getApplicationContext(), "Recording stopped.", Toast.LENGTH_LONG).show();
            flashingRecordingButton.clearAnimation();
            flashingRecordingButton.setVisibility(View.INVISIBLE);
        });
    }

    /**
     * This method is called whenever the connection state to the Digipen device changes.
     *
     * @param digipenIsConnected If the Digipen device is currently connected.
     */
    @Override
    public void on_digipenIsConnected(boolean digipenIsConnected) {
        // The pen is gone, so the recording's file is closed before navigating away.
        if (!digipenIsConnected) {
            if (csvSensorDataSaver != null)
                csvSensorDataSaver.close();
            Intent myIntent = new Intent(RecordingActivity.this, StartActivity.class);
            RecordingActivity.this.startActivity(myIntent);
        }
    }

    @Override
    public void on_digipenBatteryHasChanged(int battery) {
    }

    @Override
    public void on_digipenNameHasChanged(String digipenName) {
    }

    @Override
    public void on_digipenFirmwareVersionHasChanged(String firmwareVersion) {
    }

    @Override
    public void on_digipenFirmwareStateHasChanged(String firmwareSetupName) {
    }

    @Override
    public void on_digipenHardwareVersionHasChanged(String hardwareVersion) {
    }

    @Override
    public void on_digipenSerialHasChanged(String serial) {
    }

    @Override
    public void on_digipenLastCalibrationDateChanged(Date calibrationDate) {
    }

    @Override
    public void on_digipenControlParameterChanged(ControlParameter controlParameter) {
    }

    @Override
    public void on_digipenCalibration(DigipenCalibration.CalibrationState calibrationState, Double progress, DigipenCalibration.CalibrationAction calibrationAction) {
    }

    /**
     * This method is called whenever the Digipen device sends a data-batch. For our app this means sampled sensor data from the device.
     *
     * @param streamData The data-batch that was sent from the Digipen device.
     */
    @Override
    public void on_digipenDataStream(StreamData streamData) {
        // This expects startRecording to have run, so csvSensorDataSaver is set. Each data batch
        // becomes exactly one CSV row.
        sampleCounter++;
        csvSensorDataSaver.setSample(streamData, sampleCounter);
    }

    @Override
    public void on_digipenMaskChange(String mask) {
    }

    @Override
    public void on_digipenFirmwareUpdate(Settings.SettingsReturn update_state, int status) {

    }
}
