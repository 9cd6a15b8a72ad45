/*
 * Main screen that connects to a pen, shows its properties and offers actions on it. Connect opens
 * a finder activity for a result, and only a RESULT_OK result calls connectDigipen. The connection
 * callback then enables or disables the action buttons and clears the shown properties on
 * disconnect. Property callbacks write the battery level, name, versions, serial, calibration date
 * and mask into their views, and firmware-update callbacks drive a progress bar and toasts. Each
 * resume re-registers this activity for callbacks and calls autoConnectDigipen, and the activity
 * also serves as the logger that writes kit log events to Logcat.
 */
package com.teltetec.devKit_DemoApp;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.teltetec.devKit_DemoApp.basic.DigipenCalibrator;
import com.teltetec.devKit_DemoApp.basic.DigipenFinder;
import com.teltetec.devKit_DemoApp.recording.RecordingActivity;
import com.teltetec.digipenkit.CalibrationData;
import com.teltetec.digipenkit.ConnectionHolder;
import com.teltetec.digipenkit.ControlParameter;
import com.teltetec.digipenkit.DigipenCalibration;
import com.teltetec.digipenkit.DigipenKitLog;
import com.teltetec.digipenkit.DigipenKitLogLevel;
import com.teltetec.digipenkit.DigipenKitLogMessage;
import com.teltetec.digipenkit.DigipenKitLogger;
import com.teltetec.digipenkit.Settings;
import com.teltetec.digipenkit.StreamData;

import java.util.Date;

public class StartActivity extends AppCompatActivity implements View.OnClickListener, ConnectionHolder.DigipenConnection, DigipenKitLogger {

    /**
     * This activity is passed as the DigipenKitLogger, so its onDigipenKitLogEvent receives this
     * log's events; the field is created before onCreate runs.
     */
    private final DigipenKitLog log = new DigipenKitLog(this);

    private ConnectionHolder connectionHolder;

    private ProgressBar batteryProgressBar;
    private ProgressBar updateFirmwareProgressBar;
    private Button connectButton;
    private Button calibrateButton;
    private Button getCalibrationButton;
    private Button resetCalibrationButton;
    private Button graphButton;
    private Button recordingButton;
    private Button changeNameButton;
    private Button updateFirmwareButton;

    private TextView calibrationStateTV;
    private TextView penNameTV;
    private TextView serialNumberTV;
    private TextView firmwareVersionTV;
    private TextView hardwareVersionTV;
    private TextView maskTV;
    private TextView firmwareInfoTV;

    /**
     * Request codes distinguish results in onActivityResult; only the finder's result is acted
     * upon.
     */
    final int REQUEST_DIGIPENFINDER = 0;
    final int REQUEST_DIGIPENCALIBRATOR = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);

        batteryProgressBar = findViewById(R.id.pb_battery);
        updateFirmwareProgressBar = findViewById(R.id.pb_firmwareUpdate);

        connectButton = findViewById(R.id.connectButton);
        connectButton.setOnClickListener(this);
        calibrateButton = findViewById(R.id.calibrateButton);
        calibrateButton.setOnClickListener(this);
        getCalibrationButton = findViewById(R.id.getCalibrationButton);
        getCalibrationButton.setOnClickListener(this);
        resetCalibrationButton = findViewById(R.id.resetCalibrationButton);
        resetCalibrationButton.setOnClickListener(this);
        graphButton = findViewById(R.id.graphButton);
        graphButton.setOnClickListener(this);
        recordingButton = findViewById(R.id.recordingButton);
        recordingButton.setOnClickListener(this);
        changeNameButton = findViewById(R.id.changeNameButton);
        changeNameButton.setOnClickListener(this);
        updateFirmwareButton = findViewById(R.id.updateFirmwareButton);
        updateFirmwareButton.setOnClickListener(this);

        // Every action button stays disabled until on_digipenIsConnected(true) enables it; the
        // connect button is never disabled.
        Tools.setButtonState(false,this, calibrateButton, getCalibrationButton, updateFirmwareButton, resetCalibrationButton, graphButton, changeNameButton, recordingButton);

        //Setting local TextViews
        penNameTV = findViewById(R.id.penName);
        serialNumberTV = findViewById(R.id.serialNumber);
        calibrationStateTV = findViewById(R.id.calibrationState);
        firmwareVersionTV = findViewById(R.id.firmwareVersion);
        hardwareVersionTV = findViewById(R.id.hardwareVersion);
        maskTV = findViewById(R.id.mask);
        firmwareInfoTV = findViewById(R.id.firmwareInfoTV);

        // The holder is fetched once here; the mask view starts with whatever mask the holder
        // currently reports.
        connectionHolder = ConnectionHolder.getInstance(getApplicationContext());
        Tools.setText(connectionHolder.getMask(), maskTV, this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registration is renewed on each resume because other screens, such as GraphActivity,
        // register themselves while they are shown. Auto-connect is attempted on every return to
        // this screen.
        connectionHolder.setDigipenConnectionInterface(this);
        connectionHolder.autoConnectDigipen();
    }

    @Override
    public void onClick(View view) {

        int id = view.getId();

        if (id == R.id.connectButton) {

            // This only clears fields when no pen is connected, so stale values are wiped before a
            // new search starts. When a pen is connected, the fields stay until the disconnect
            // callback clears them.
            resetDigipenProperties();

            if (connectionHolder.penIsConnected()) {

                //Trying to disconnect
                connectionHolder.disconnectDigipen();

            } else {

                //Trying to connect
                Intent digipenFinder = new Intent(StartActivity.this, DigipenFinder.class);
                // With SINGLE_TOP, an already-top finder instance is reused instead of a second
                // one being stacked.
                digipenFinder.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivityForResult(digipenFinder, REQUEST_DIGIPENFINDER);
            }

        } else if (id == R.id.calibrateButton) {

            Intent digipenCalibrator = new Intent(StartActivity.this, DigipenCalibrator.class);
            digipenCalibrator.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivityForResult(digipenCalibrator, REQUEST_DIGIPENCALIBRATOR);

        } else if (id == R.id.getCalibrationButton) {

            CalibrationData calibData = connectionHolder.getCalibrationData();
            // The calibration data is formatted by DigipenCalibrator and shown as a long toast.
            String calibString = DigipenCalibrator.getCalibrationString(calibData);
            runOnUiThread(() -> Toast.makeText(getApplicationContext(), calibString, Toast.LENGTH_LONG).show());

        } else if (id == R.id.resetCalibrationButton) {

            String resetOutput = connectionHolder.resetCalibration();
            runOnUiThread(() -> Toast.makeText(getApplicationContext(), resetOutput, Toast.LENGTH_LONG).show());

        } else if (id == R.id.graphButton) {

            Intent streamIntent = new Intent(StartActivity.this, GraphActivity.class);
            startActivity(streamIntent);

        } else if (id == R.id.recordingButton) {

            Intent recordingIntent = new Intent(StartActivity.this, RecordingActivity.class);
            startActivity(recordingIntent);

        } else if (id == R.id.changeNameButton) {

            EditText ETBleName = new EditText(this);
            ETBleName.setHint("DigiPen");

            // The typed text is passed unchanged. The "DigiPen" hint is only a hint: leaving the
            // field empty sends an empty string. Cancel does nothing.
            new AlertDialog.Builder(this)
                    .setTitle("Enter bluetooth name (may require a pen restart)")
                    .setView(ETBleName)
                    .setPositiveButton("OK", (dialog1, whichButton) -> {

                        String bleName = ETBleName.getText().toString();
                        connectionHolder.setBluetoothName(bleName);

                    })
                    .setNegativeButton("Cancel", (dialog1, whichButton) -> {

                    })
                    .show();

        } else if (id == R.id.updateFirmwareButton) {

            String firmwareOutput = connectionHolder.updateFirmware();
            runOnUiThread(() -> Toast.makeText(getApplicationContext(), firmwareOutput, Toast.LENGTH_LONG).show());

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // A cancelled finder and any calibrator result are ignored; only a successful finder
        // result triggers the connection.
        if (requestCode == REQUEST_DIGIPENFINDER && resultCode == RESULT_OK) {

            connectionHolder.connectDigipen();

        }
    }

    @Override
    public void on_digipenIsConnected(boolean status) {
        // On connect, the mask is re-read and all action buttons are enabled; on disconnect, they
        // are disabled and the property fields cleared.
        if (status) {

            Tools.setText(connectionHolder.getMask(), maskTV, this);

            Tools.setButtonState(true,this, graphButton, calibrateButton, getCalibrationButton, updateFirmwareButton, changeNameButton, resetCalibrationButton, recordingButton);
        } else {

            Tools.setButtonState(false,this, graphButton, calibrateButton, getCalibrationButton, updateFirmwareButton, changeNameButton, resetCalibrationButton, recordingButton);

            // At this point penIsConnected() is expected to be false, which is the condition
            // resetDigipenProperties requires before clearing anything.
            resetDigipenProperties();

        }
    }

    @Override
    public void on_digipenBatteryHasChanged(int battery) {

        Tools.setProgressBarValue(battery, batteryProgressBar, this);

    }

    @Override
    public void on_digipenNameHasChanged(String name) {

        Tools.setText(name, penNameTV, this);

    }

    @Override
    public void on_digipenFirmwareVersionHasChanged(String version) {

        Tools.setText(version, firmwareVersionTV, this);

    }

    @Override
    public void on_digipenFirmwareStateHasChanged(String state) {

        // The state string is compared with enum constant names. For example, "UPDATE_FIRMWARE"
        // enables the update button and shows the latest firmware string, while "UPDATE_SOFTWARE"
        // disables it. Any unmatched string leaves both the text and the button as they were.
        if (state.equals(Settings.SettingsReturn.UPDATE_FIRMWARE.name())) {

            Tools.setText("FW Update possible (" + connectionHolder.getLatestFirmwareString() + ")", firmwareInfoTV, this);
            Tools.setButtonState(true,this, updateFirmwareButton);

        } else if (state.equals(Settings.SettingsReturn.UPDATE_SOFTWARE.name())) {

            Tools.setText("FW unknown to app", firmwareInfoTV, this);
            Tools.setButtonState(false,this, updateFirmwareButton);

        } else if (state.equals(Settings.SettingsReturn.OK.name())) {

            Tools.setText("FW up-to-date", firmwareInfoTV, this);
            Tools.setButtonState(true,this, updateFirmwareButton);
        }

    }

    @Override
    public void on_digipenHardwareVersionHasChanged(String version) {

        Tools.setText(version, hardwareVersionTV, this);

    }

    @Override
    public void on_digipenSerialHasChanged(String serial) {

        Tools.setText(serial, serialNumberTV, this);

    }

    @Override
    public void on_digipenLastCalibrationDateChanged(Date date) {

        // A null date leaves the previous text in place rather than clearing it.
        if (date != null) {

            Tools.setText(date.toString(), calibrationStateTV, this);

        }
    }

    @Override
    public void on_digipenControlParameterChanged(ControlParameter control) {
        Log.i("DIGIPENKITLOGGER", "Control Parameter changed: " + control.asCSV());
    }

    @Override
    public void on_digipenCalibration(DigipenCalibration.CalibrationState state, Double progress, DigipenCalibration.CalibrationAction action) {

    }

    @Override
    public void on_digipenDataStream(StreamData streamData) {

    }

    @Override
    public void on_digipenMaskChange(String mask) {

        Tools.setText(mask, maskTV, this);

    }

    @Override
    public void on_digipenFirmwareUpdate(Settings.SettingsReturn status, int progress) {

        // Everything runs on the UI thread because views and toasts are touched directly. The bar
        // becomes visible for every status and is hidden again only on FIRMWARE_ENDED. Only
        // FIRMWARE_SENDING uses the progress value, and unlisted statuses show nothing further.
        runOnUiThread(() -> {

            updateFirmwareProgressBar.setVisibility(View.VISIBLE);

            if (status == Settings.SettingsReturn.INIT_ERROR) {

                Toast.makeText(this, "Firmware status: Error while initializing", Toast.LENGTH_SHORT).show();

            } else if (status == Settings.SettingsReturn.FIRMWARE_INIT) {

                Toast.makeText(this, "Firmware status: Initializing...", Toast.LENGTH_SHORT).show();

            } else if (status == Settings.SettingsReturn.FIRMWARE_WAITING) {

                Toast.makeText(this, "Firmware status: Waiting...", Toast.LENGTH_SHORT).show();

            } else if (status == Settings.SettingsReturn.FIRMWARE_SENDING) {

                Tools.setProgressBarValue(progress, updateFirmwareProgressBar, this);

            } else if (status == Settings.SettingsReturn.TIMED_OUT) {

                Toast.makeText(this, "Firmware status: Timeout", Toast.LENGTH_SHORT).show();

            } else if (status == Settings.SettingsReturn.FIRMWARE_ENDED) {

                updateFirmwareProgressBar.setVisibility(View.INVISIBLE);
                Toast.makeText(this, "Firmware status: Success", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Clears only when the pen is not connected: both bars go to 0 and every property text view is
     * blanked. While a pen is connected it does nothing.
     */
    private void resetDigipenProperties() {

        if (!connectionHolder.penIsConnected()) {

            //Resetting fields if digipen disconnected
            Tools.setProgressBarValue(0, batteryProgressBar, this);
            Tools.setProgressBarValue(0, updateFirmwareProgressBar, this);
            Tools.setText("", calibrationStateTV, this);
            Tools.setText("", penNameTV, this);
            Tools.setText("", serialNumberTV, this);
            Tools.setText("", firmwareVersionTV, this);
            Tools.setText("", hardwareVersionTV, this);
            Tools.setText("", maskTV, this);
            Tools.setText("", firmwareInfoTV, this);

        }
    }

    @Override
    public void onDigipenKitLogEvent(DigipenKitLogLevel level, DigipenKitLogMessage message) {

        // Each event becomes one Logcat line shaped as "[level] ##source## message".
        Log.i("DIGIPENLOGGER", "[" + level + "] ##" + message.getSource() + "## " + message.getMessage());

    }
}
