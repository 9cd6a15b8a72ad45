/*
 * Activity that leads the user through a three-step pen calibration driven by the shared
 * ConnectionHolder. onCreate binds the views and gets the holder, onResume registers this activity
 * as the listener and starts calibration, and onDestroy stops it. Each calibration callback
 * updates the step's progress bar, image and instructions. A WAIT_FOR_USER_ACKNOWLEDGE action
 * starts the data stream after 500 ms, and the FINISHED state returns to StartActivity after 1000
 * ms. All other connection callbacks are left empty, and getCalibrationString turns
 * CalibrationData into readable text.
 */
package com.teltetec.devKit_DemoApp.basic;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.teltetec.devKit_DemoApp.R;
import com.teltetec.devKit_DemoApp.StartActivity;
import com.teltetec.devKit_DemoApp.Tools;
import com.teltetec.digipenkit.CalibrationData;
import com.teltetec.digipenkit.ConnectionHolder;
import com.teltetec.digipenkit.ControlParameter;
import com.teltetec.digipenkit.DigipenCalibration;
import com.teltetec.digipenkit.Settings;
import com.teltetec.digipenkit.StreamData;

import java.util.Date;

/**
 * This class sets up the calibration
 * The calibration involves three steps.
 */
public class DigipenCalibrator extends Activity implements ConnectionHolder.DigipenConnection {

    private TextView calibDescription;
    private ImageView imageView;
    private ProgressBar progressBar1;
    private ProgressBar progressBar2;
    private ProgressBar progressBar3;
    private ConnectionHolder connectionHolder;

    /**
     * The views must be bound here, before onResume registers the listener, because the
     * calibration callback writes to them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set up the user interface
        setContentView(R.layout.activity_calibrate_digipen);
        progressBar1 = findViewById(R.id.pb_calib1);
        progressBar2 = findViewById(R.id.pb_calib2);
        progressBar3 = findViewById(R.id.pb_calib3);
        calibDescription = findViewById(R.id.calibDescription);
        imageView = findViewById(R.id.iv_imageHolder);

        // Set up ConnectionHolder
        connectionHolder = ConnectionHolder.getInstance(getApplicationContext());
    }

    /**
     * Registration and startDigipenCalibration run on every resume, not only on the first one.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Set this activity as main listener for ConnectionHolder
        connectionHolder.setDigipenConnectionInterface(this);
        connectionHolder.startDigipenCalibration();
    }

    /**
     * Calibration is stopped before super.onDestroy, while the holder reference is still in use.
     */
    @Override
    protected void onDestroy() {
        connectionHolder.stopDigipenCalibration();
        super.onDestroy();
    }

    @Override
    public void on_digipenIsConnected(boolean isConnected) { }

    @Override
    public void on_digipenBatteryHasChanged(int batteryLevel) { }

    @Override
    public void on_digipenNameHasChanged(String name) { }

    @Override
    public void on_digipenFirmwareVersionHasChanged(String firmVersion) { }

    @Override
    public void on_digipenFirmwareStateHasChanged(String firmState) { }

    @Override
    public void on_digipenHardwareVersionHasChanged(String hardwareVersion) { }

    @Override
    public void on_digipenSerialHasChanged(String serialString) { }

    @Override
    public void on_digipenLastCalibrationDateChanged(Date lastCalibrationDate) { }

    @Override
    public void on_digipenControlParameterChanged(ControlParameter controlParameter) { }

    /**
     * Progress is a fraction scaled to percent, so 0.42 becomes 42.0 and then 42 on the bar; a
     * null progress throws a NullPointerException when it is unboxed.
     */
    @Override
    public void on_digipenCalibration(DigipenCalibration.CalibrationState state, Double progress, DigipenCalibration.CalibrationAction action) {
        Double calcProgress = (progress*100);
        // States other than STEP_1 to STEP_3, such as FINISHED, match no case and leave the bars,
        // image and text as they were.
        switch (state) {
            // calibration process
            case STEP_1:
                progressBar1.setProgress(calcProgress.intValue());
                // Bars 2 and 3 are set to 0 while step 1 runs, so they never show progress left
                // over from an earlier pass.
                progressBar2.setProgress(0);
                progressBar3.setProgress(0);
                setImageResources(R.drawable.digipen, imageView, this);
                Tools.setText("Place pen and tablet where they will be during use. Put the pen on the table and make sure it doesn't move.",calibDescription, this);
                break;
            case STEP_2:
                progressBar2.setProgress(calcProgress.intValue());
                // Only bar 3 is reset here, and bar 1 keeps the last value it got in step 1.
                progressBar3.setProgress(0);
                setImageResources(R.drawable.calib_rotation, imageView, this);
                Tools.setText("Grab the pen and rotate it in all directions.\nImagine having to paint a sphere from within.",calibDescription, this);
                break;
            // Step 3 sets no image, so the rotation picture from step 2 stays on screen.
            case STEP_3:
                progressBar3.setProgress(calcProgress.intValue());
                Tools.setText("Almost done.\nKeep rotating the pen in all directions.",calibDescription, this);
                break;
        }

        // user actions
        if (action == DigipenCalibration.CalibrationAction.WAIT_FOR_USER_ACKNOWLEDGE) {
            Runnable runner = () -> connectionHolder.startDigipenStream();
            startDelayed(runner, 500, this);
        } else if (state == DigipenCalibration.CalibrationState.FINISHED) {
            Runnable runner = () -> {

                // go back to main activity
                Intent startActivity = new Intent(this, StartActivity.class);
                startActivity(startActivity);
                this.finish();
            };
            // finish() removes this activity after StartActivity is opened, and onDestroy then
            // stops the calibration.
            startDelayed(runner, 1000, this);
        }
    }

    @Override
    public void on_digipenDataStream(StreamData streamData) {
    }
    @Override
    public void on_digipenMaskChange(String mask) { }

    @Override
    public void on_digipenFirmwareUpdate(Settings.SettingsReturn settingsReturn, int progress) { }

    /**
     * Builds twenty "name: value" lines, one for each of nineteen numeric fields and one for the
     * update date, each ending in a newline.
     */
    public static String getCalibrationString(CalibrationData calibrationData) {
        String calibString = "smx: "     + calibrationData.smx +
                "\nsmy: "     + calibrationData.smy +
                "\nsmz: "     + calibrationData.smz +
                "\nsax: "     + calibrationData.sax +
                "\nsay: "     + calibrationData.say +
                "\nsaz: "     + calibrationData.saz +
                "\nsgx: "     + calibrationData.sgx +
                "\nsgy: "     + calibrationData.sgy +
                "\nsgz: "     + calibrationData.sgz +
                "\nscm: "     + calibrationData.scm +
                "\nbmx: "     + calibrationData.bmx +
                "\nbmy: "     + calibrationData.bmy +
                "\nbmz: "     + calibrationData.bmz +
                "\nbax: "     + calibrationData.bax +
                "\nbay: "     + calibrationData.bay +
                "\nbaz: "     + calibrationData.baz +
                "\nbgx: "     + calibrationData.bgx +
                "\nbgy: "     + calibrationData.bgy +
                "\nbgz: "     + calibrationData.bgz +
                "\ndate: "    + calibrationData.lastUpdateDate +
                "\n";
        return calibString;
    }

    /**
     * The image is changed on the UI thread because the callback that calls this may come from
     * another thread.
     */
    private static void setImageResources(final int resource, final ImageView imageView, Activity activity) {
        activity.runOnUiThread(() ->
                imageView.setImageResource(resource)
        );
    }

    private static void startDelayed(Runnable runnable, int delayIntervallMS, Activity activity) {

        activity.runOnUiThread(() -> {
            // The Handler is created inside runOnUiThread so it binds to the main looper. The
            // delayed runnable therefore runs on the UI thread, which is needed because it calls
            // startActivity and finish.
            Handler h = new Handler();
            h.postDelayed(runnable, delayIntervallMS);
        });
    }
}
