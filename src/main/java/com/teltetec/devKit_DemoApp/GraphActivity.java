/*
 * Plots one sensor channel of the pen's data stream as a scrolling line graph. The user first
 * checks mask channels in a multi-choice dialog. The checked channels are turned into a string of
 * '1' and '0' characters and handed to the connection holder. The user then picks one of the
 * masked channels, and each stream callback extracts that channel's element, shows its
 * descriptions and appends its value as a new point. Starting a stream requires a non-empty mask,
 * and both dialogs stop the stream while open; the channel dialog's Done restarts it. The activity
 * registers itself for callbacks on resume, stops streaming on pause and returns to the start
 * screen when the pen disconnects.
 */
package com.teltetec.devKit_DemoApp;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.Viewport;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;
import com.teltetec.digipenkit.ConnectionHolder;
import com.teltetec.digipenkit.ControlParameter;
import com.teltetec.digipenkit.DigipenCalibration;
import com.teltetec.digipenkit.DigipenDataElement;
import com.teltetec.digipenkit.Settings;
import com.teltetec.digipenkit.StreamData;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class GraphActivity extends AppCompatActivity implements ConnectionHolder.DigipenConnection, View.OnClickListener {

    private ConnectionHolder connectionHolder;

    /**
     * Checked state per channel index, matching positions in getSensorChannels(). The mask dialog
     * edits this array in place, so checks persist between openings, and both createMask and
     * getSelectedMaskChannels read it. All 64 entries start false.
     */
    private final boolean[] selectedChannels = new boolean[64];
    /**
     * Empty until the channel dialog runs. Stream callbacks look it up by name, and plot nothing
     * while it is empty.
     */
    private String selectedChannel = "";

    /**
     * Static, so the series and counter belong to the class, not an instance; onCreate replaces
     * the series on each creation while the counter keeps its value.
     */
    private static LineGraphSeries<DataPoint> series;
    /**
     * X coordinate for the next appended point; it is incremented in the same UI-thread runnable
     * that appends, so x rises by exactly 1 per point.
     */
    private static int dataPointCounter = 0;
    private static final int graphColor = Color.parseColor("#e0042a");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_graph);

        Button startStreamButton = findViewById(R.id.startStopRecordingButton);
        startStreamButton.setOnClickListener(this);

        Button chooseChannelButton = findViewById(R.id.chooseChannelButton);
        chooseChannelButton.setOnClickListener(this);

        Button setMaskButton = findViewById(R.id.setMaskButton);
        setMaskButton.setOnClickListener(this);

        GraphView graph = findViewById(R.id.graph);
        Viewport vp = graph.getViewport();
        // A fixed 0–500 x window matches the 500-point limit passed to appendData, so the visible
        // range equals the number of retained points.
        vp.setXAxisBoundsManual(true);
        vp.setMinX(0);
        vp.setMaxX(500);

        series = new LineGraphSeries<>();
        series.setColor(graphColor);
        graph.getGridLabelRenderer().setPadding(80);

        graph.addSeries(series);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registration happens on every resume so callbacks reach this screen whenever it is in
        // the foreground; the holder is obtained with the application context rather than the
        // activity.
        connectionHolder = ConnectionHolder.getInstance(getApplicationContext());
        connectionHolder.setDigipenConnectionInterface(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops streaming whenever the screen leaves the foreground, so no stream keeps running
        // for a graph that is not visible.
        connectionHolder.stopDigipenStream();
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();

        if (id == R.id.startStopRecordingButton) {

            // One button toggles the stream: it stops if the pen is streaming, otherwise it
            // starts.
            if (connectionHolder.penIsStreaming()) {

                connectionHolder.stopDigipenStream();
                runOnUiThread(() -> Toast.makeText(getApplicationContext(), "Stream stopped.", Toast.LENGTH_LONG).show());

            } else {

                // A stream only starts with at least one checked mask channel; with all 64 entries
                // false the array is empty and a toast is shown instead.
                String[] selectedChannels = getSelectedMaskChannels();
                if (selectedChannels.length == 0) {

                    Toast.makeText(getApplicationContext(), "Set a mask first!", Toast.LENGTH_LONG).show();
                    return;
                }

                connectionHolder.startDigipenStream();
                runOnUiThread(() -> Toast.makeText(getApplicationContext(), "Stream started.", Toast.LENGTH_LONG).show());
            }

        } else if (id == R.id.chooseChannelButton) {

            // The stream is stopped before the channel is changed; the dialog's Done button starts
            // it again.
            connectionHolder.stopDigipenStream();

            String[] selectedChannels = getSelectedMaskChannels();
            if (selectedChannels.length == 0) {

                Toast.makeText(getApplicationContext(), "Set a mask first!", Toast.LENGTH_LONG).show();
                return;
            }

            AlertDialog.Builder channelBuilder = new AlertDialog.Builder(this);
            channelBuilder.setTitle("Choose a sensor channel to stream");

            int checkedItem = 0;

            // The first masked channel is chosen as soon as the dialog opens, so pressing Done
            // without tapping streams selectedChannels[0].
            selectedChannel = selectedChannels[checkedItem];
            // Each tap updates selectedChannel immediately, and on_digipenDataStream reads that
            // field for every incoming packet.
            channelBuilder.setSingleChoiceItems(selectedChannels, checkedItem, (dialog, which) -> {
                selectedChannel = selectedChannels[which];
                Toast.makeText(GraphActivity.this, "Value: " + selectedChannels[which], Toast.LENGTH_LONG).show();
            });

            channelBuilder.setPositiveButton("Done", (dialog, which) -> {
                connectionHolder.startDigipenStream();
                dialog.dismiss();
            });

            AlertDialog channelDialog = channelBuilder.create();
            channelDialog.show();

        } else if (id == R.id.setMaskButton) {

            connectionHolder.stopDigipenStream();

            // The full channel name list is shown, with the selectedChannels array as the initial
            // checks; the listener writes each change back into that array by index.
            String[] allChannels = connectionHolder.getSensorChannels();

            AlertDialog.Builder maskBuilder = new AlertDialog.Builder(this);
            maskBuilder.setTitle("Choose mask channels");

            maskBuilder.setMultiChoiceItems(allChannels, selectedChannels, (dialog, which, isChecked) -> selectedChannels[which] = isChecked);

            maskBuilder.setPositiveButton("Done", (dialog, which) -> {

                // Counts checked entries. More than 20 shows a toast and sends no mask; 20 or
                // fewer builds and sends the mask.
                int trueCount = 0;
                for (boolean channel : selectedChannels) {
                    if (channel) {
                        trueCount++;
                    }
                }

                if (trueCount > 20) {

                    Toast.makeText(getApplicationContext(), "A mask with more than 20 channels is not supported.", Toast.LENGTH_LONG).show();

                } else {

                    // For example, checks at indexes 0 and 2 produce "101" followed by 61 zeros,
                    // giving a string of 64 characters.
                    String newMask = createMask(selectedChannels);
                    connectionHolder.setNewMask(newMask);
                    dialog.dismiss();
                }
            });

            AlertDialog maskDialog = maskBuilder.create();
            maskDialog.show();
        }
    }

    @Override
    public void on_digipenIsConnected(boolean status) {
        // A disconnect sends the user back to the start screen; a connect event needs no action
        // here.
        if (!status) {
            Intent myIntent = new Intent(GraphActivity.this, StartActivity.class);
            startActivity(myIntent);
        }
    }

    @Override
    public void on_digipenBatteryHasChanged(int battery) {

    }

    @Override
    public void on_digipenNameHasChanged(String name) {

    }

    @Override
    public void on_digipenFirmwareVersionHasChanged(String version) {

    }

    @Override
    public void on_digipenFirmwareStateHasChanged(String state) {

    }

    @Override
    public void on_digipenHardwareVersionHasChanged(String version) {

    }

    @Override
    public void on_digipenSerialHasChanged(String serial) {

    }

    @Override
    public void on_digipenLastCalibrationDateChanged(Date date) {

    }

    @Override
    public void on_digipenControlParameterChanged(ControlParameter control) {

    }

    @Override
    public void on_digipenCalibration(DigipenCalibration.CalibrationState state, Double progress, DigipenCalibration.CalibrationAction action) {

    }

    @Override
    public void on_digipenDataStream(StreamData streamData) {

        // Nothing is plotted until a channel has been chosen.
        if (selectedChannel.isEmpty())
            return;
        // The element for the chosen channel name is pulled from the packet; its descriptions go
        // to the two labels before its value is plotted.
        DigipenDataElement element = connectionHolder.getRequestedChannelFromStream(streamData, selectedChannel);

        Tools.setText(element.getShortDescription(), findViewById(R.id.currentChannelShort), this);
        Tools.setText(element.getLongDescription(), findViewById(R.id.currentChannelLong), this);

        // Appends on the UI thread with scroll-to-end and a 500-point cap. After 600 points, the
        // 500 newest remain, covering x 100 to 599.
        runOnUiThread(() -> {
            series.appendData(new DataPoint(dataPointCounter, element.getValue().doubleValue()), true, 500);
            dataPointCounter++;
        });
    }

    @Override
    public void on_digipenMaskChange(String mask) {

    }

    @Override
    public void on_digipenFirmwareUpdate(Settings.SettingsReturn status, int progress) {

    }

    /**
     * Emits one character per array entry in index order: '1' for checked, '0' otherwise. The
     * result length always equals the array length.
     */
    private static String createMask(boolean[] checkedItems) {
        StringBuilder sb = new StringBuilder();
        for (boolean checkedItem : checkedItems) {
            if (checkedItem) sb.append("1");
            else sb.append("0");
        }
        return sb.toString();
    }

    /**
     * Maps each checked index to the name at that position in getSensorChannels(), keeping index
     * order. If nothing is checked, the result is an empty array, which callers treat as "no mask
     * set".
     */
    private String[] getSelectedMaskChannels() {

        String[] channels = connectionHolder.getSensorChannels();

        List<String> selectedChannelNames = new LinkedList<>();
        for (int i = 0; i < selectedChannels.length; i++) {
            if (selectedChannels[i]) {
                selectedChannelNames.add(channels[i]);
            }
        }

        String[] selectedChannelsArray = new String[selectedChannelNames.size()];
        for (int i = 0; i < selectedChannelsArray.length; i++) {
            selectedChannelsArray[i] = selectedChannelNames.get(i);
        }

        return selectedChannelsArray;
    }
}
