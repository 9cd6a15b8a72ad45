/*
 * Drives the graph screen through the mask dialog, the channel dialog and the start/stop button.
 * The first test sets a two-channel mask, waits until both the kit and the pen hold it, then plots
 * one channel. The second test checks that channel choice and streaming need a mask first, and
 * that a mask over the channel limit changes nothing on the pen.
 */
package com.teltetec.devKit_DemoApp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.jjoe64.graphview.GraphView;
import com.teltetec.digipenkit.ConnectionHolder;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class GraphActivityTest extends PhoneTest {

    @Test
    public void chosenChannelOfTheMaskIsStreamedAndPlotted() {
        connected();
        android.click(R.id.graphButton);

        android.click(R.id.setMaskButton);
        AlertDialog mask = ShadowAlertDialog.getLatestAlertDialog();
        // Items 53 and 56 of the list are the gyro X and magnetometer X slots.
        shadowOf(mask).clickOnItem(53);
        shadowOf(mask).clickOnItem(56);
        mask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The result is 64 characters, with '1' only at indexes 53 and 56, the two items clicked.
        String gyroAndMagnetometerX = "0".repeat(53) + "1001" + "0".repeat(7);
        // The kit's mask changes only after the pen confirms it, so the test polls rather than
        // asserting right away.
        android.waitFor("the mask synced", () -> gyroAndMagnetometerX.equals(ConnectionHolder.getInstance(android.app).getMask()));
        assertEquals(gyroAndMagnetometerX, pen.mask());

        android.click(R.id.chooseChannelButton);
        AlertDialog channel = ShadowAlertDialog.getLatestAlertDialog();
        // The channel dialog lists only the slots set in the mask, in slot order.
        assertArrayEquals(new CharSequence[]{"GYRO_X", "MAGN_X"}, shadowOf(channel).getItems());
        shadowOf(channel).clickOnItem(1);
        channel.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The graph's first series must hold data, which shows that samples of the chosen slot
        // were decoded and plotted.
        android.waitFor("the channel's values", () -> android.text(R.id.currentChannelShort).equals("Magn_X")
                && !((GraphView) android.top().findViewById(R.id.graph)).getSeries().get(0).isEmpty());
        assertEquals("Raw magnetic intensity sensed against the X-axis of the sensor frame.", android.text(R.id.currentChannelLong));

        // The stream is already running here, so this press stops it.
        android.click(R.id.startStopRecordingButton);
        assertEquals("Stream stopped.", latestToast());
        android.waitFor("the pen to stop streaming", () -> !pen.isStreaming());
    }

    @Test
    public void channelsNeedAMaskOfAtMostTwentyChannels() {
        connected();
        android.click(R.id.graphButton);
        String penMask = pen.mask();

        // With no mask set in this screen, both actions are refused with the same toast.
        android.click(R.id.chooseChannelButton);
        assertEquals("Set a mask first!", latestToast());
        android.click(R.id.startStopRecordingButton);
        assertEquals("Set a mask first!", latestToast());

        android.click(R.id.setMaskButton);
        AlertDialog mask = ShadowAlertDialog.getLatestAlertDialog();
        // Items 0 through 20 select 21 channels, one more than the allowed 20.
        for (int i = 0; i < 21; i++) {
            shadowOf(mask).clickOnItem(i);
        }
        mask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        android.pump();

        assertEquals("A mask with more than 20 channels is not supported.", latestToast());
        // The pen keeps the mask it had when the screen opened, and no stream was started.
        assertEquals(penMask, pen.mask());
        assertFalse(pen.isStreaming());
    }
}
