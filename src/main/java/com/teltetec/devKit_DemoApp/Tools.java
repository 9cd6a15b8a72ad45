/*
 * Static helpers that apply a progress value, a text or an enabled state to views through the
 * given activity's runOnUiThread, so code that is not on the UI thread can still change views.
 */
package com.teltetec.devKit_DemoApp;

import android.app.Activity;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

public class Tools {

    public static void setProgressBarValue(final int value, final ProgressBar progressBar, Activity activity) {
        activity.runOnUiThread(() ->
                progressBar.setProgress(value)
        );
    }

    public static void setText(final String text, final TextView textView, Activity activity) {
        activity.runOnUiThread(() ->
                textView.setText(text)
        );
    }

    /**
     * All buttons passed get the same state in one UI-thread task, and with no buttons that task
     * does nothing.
     */
    public static void setButtonState(final boolean state, Activity activity, final Button... buttons) {
        activity.runOnUiThread(() -> {
            for (Button button : buttons) {
                button.setEnabled(state);
            }
        });
    }

    // Stream mask (0 = ignored, 1 = data in stream)
    public static final String RAW_MASK = "0000000000000000000000000000000000000000000000011111111111111000";
}
