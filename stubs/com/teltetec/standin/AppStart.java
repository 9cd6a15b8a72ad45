/*
 * Starts the app as Android does, under Robolectric, with the stand-in pen advertising nearby:
 * StartActivity, Connect, the pen chosen in DigipenFinder, then prints what StartActivity shows.
 * Run it with: mvn -B -q test -Dtest=AppStart (see README). Test code only.
 */
package com.teltetec.standin;

import com.teltetec.devKit_DemoApp.R;
import com.teltetec.devKit_DemoApp.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        AndroidHost android = AndroidHost.start();
        StandInPen pen = android.penInRange(new StandInPen("C4:64:E3:00:00:2A", "Pen-0042"));
        android.launch(StartActivity.class);
        android.click(R.id.connectButton);
        android.tap("Pen-0042 (C4:64:E3:00:00:2A)");
        android.waitFor("the pen's set-up", () -> android.top().findViewById(R.id.graphButton).isEnabled());
        System.out.println("Name:             " + android.text(R.id.penName));
        System.out.println("Serial:           " + android.text(R.id.serialNumber));
        System.out.println("Firmware:         " + android.text(R.id.firmwareVersion));
        System.out.println("Hardware:         " + android.text(R.id.hardwareVersion));
        System.out.println("Battery:          " + ((android.widget.ProgressBar) android.top().findViewById(R.id.pb_battery)).getProgress() + " %");
        System.out.println("Mask:             " + android.text(R.id.mask));
        System.out.println("Calibration date: " + android.text(R.id.calibrationState));
        System.out.println("Firmware state:   " + android.text(R.id.firmwareInfoTV));
        android.shutDown();
    }
}
