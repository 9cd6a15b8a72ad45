/*
 * Gives each test a fresh emulated phone with one pen in radio range, and shuts the phone down
 * afterwards. The helpers connect through the real app UI and treat the graph button becoming
 * enabled as the sign that the pen's set-up is complete.
 */
package com.teltetec.devKit_DemoApp;

import com.teltetec.standin.AndroidHost;
import com.teltetec.standin.StandInPen;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** A phone with the app freshly installed and the stand-in pen switched on nearby. */
@RunWith(RobolectricTestRunner.class)
public abstract class PhoneTest {
    protected static final String PEN = "Pen-0042";
    protected static final String ADDRESS = "C4:64:E3:00:00:2A";

    protected AndroidHost android;
    protected StandInPen pen;

    @Before
    public void phone() {
        android = AndroidHost.start();
        // The pen is registered as in range, so a scan started by the app can find it.
        pen = android.penInRange(new StandInPen(ADDRESS, PEN));
    }

    @After
    public void putAway() {
        android.shutDown();
    }

    /** The user starts the app, taps Connect and picks the pen. */
    protected StartActivity connected() {
        android.launch(StartActivity.class);
        android.click(R.id.connectButton);
        // The device list labels each entry as the pen's name followed by its address in
        // parentheses.
        android.tap(PEN + " (" + ADDRESS + ")");
        waitConnected();
        return (StartActivity) android.top();
    }

    protected void waitConnected() {
        // Waiting is needed because the set-up messages with the pen run asynchronously after the
        // tap.
        android.waitFor("the pen's set-up", () -> android.top().findViewById(R.id.graphButton).isEnabled());
    }

    protected static String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
