package com.teltetec.devKit_DemoApp.basic;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public class BLEConnector {

    public interface BLEResult {
        void onBLEScanResult(Set<BluetoothDevice> bleDevices);
    }

    /**
     * A device is dropped after this many results from other devices arrive without one of its
     * own.
     */
    private final int ROUNDS_TO_LOSE_DEVICE = 10; // 10 scans
    private final UUID DIGIPEN_SERVICE = UUID.fromString("7e0bc6be-8271-4f5a-a126-c24220e6250c");

    private final BluetoothLeScanner bluetoothLeScanner;
    private boolean searchWithFilters;
    private long scanPeriod = 10*60*1000; // 10 minutes *60 sec *1000 ms
    /**
     * Maps each seen device to the rounds it has left before removal.
     */
    private final Hashtable<BluetoothDevice, Integer> devices = new Hashtable<>();
    private final BLEResult bleResult;
    /**
     * Holds the delayed stop of the running scan, so a new scan can drop it.
     */
    private Handler stopHandler;

    BLEConnector(BLEResult bleResult, BluetoothAdapter bluetoothAdapter) {
        this.bleResult = bleResult;
        bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
    }

    void setSearchFilterOn(boolean value) {
        searchWithFilters = value;
    }

    void setScanPeriod(long scanPeriod) {
        this.scanPeriod = scanPeriod;
    }

    private final ScanSettings scanSettings = new ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build();

    void scanForDevices(boolean enable) {
        if (enable) {
            // Clears results from any earlier scan so the list starts empty.
            devices.clear();

            // if you need special filtering, just implement it here. Like this, only digipens are shown
            List<ScanFilter> scanFilters;
            if (searchWithFilters)
                scanFilters = Collections.singletonList(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(DIGIPEN_SERVICE)).build());
            else {
                // An empty filter list lets every advertising device through.
                scanFilters = new ArrayList<>();
            }
            // The Handler below is bound to the calling thread's Looper, so this must run on a
            // thread that has one.
            bluetoothLeScanner.startScan(scanFilters, scanSettings, mScanCallback);

            // stop scan after scanPeriod time; a stop still pending from an earlier scan is dropped
            if (stopHandler != null)
                stopHandler.removeCallbacksAndMessages(null);
            stopHandler = new Handler();
            stopHandler.postDelayed(() -> bluetoothLeScanner.stopScan(mScanCallback), scanPeriod);

        } else
            bluetoothLeScanner.stopScan(mScanCallback);
    }

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            // Runs before the put below, so a new device is not in the map yet and only the others
            // count down.
            updateRoundsToLose(device);

            // The listener hears only about new devices and removals, not about repeat sightings
            // of a known one.
            if (!devices.containsKey(device)) {
                devices.put(device, ROUNDS_TO_LOSE_DEVICE);
                bleResult.onBLEScanResult(devices.keySet());
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
        }

        @Override
        public void onScanFailed(int errorCode) {
        }
    };

    /**
     * To account for noisy signals, each device starts with a number of scans before they get removed from the list
     */
    private void updateRoundsToLose(BluetoothDevice device) {
        Iterator<BluetoothDevice> allDevices = devices.keySet().iterator();
        while (allDevices.hasNext()) {
            BluetoothDevice listDevice = allDevices.next();
            // Replacing the value of an existing key is not a structural change, so the puts
            // inside this loop keep the iteration valid.
            int currentRoundsToLoseDevice = devices.get(listDevice);
            if (Objects.equals(device, listDevice))
                devices.put(listDevice, ROUNDS_TO_LOSE_DEVICE);
            else {
                // Starting at 10, a device is removed by the tenth result from other devices in a
                // row.
                if (currentRoundsToLoseDevice - 1 == 0) {
                    // Removed through the iterator, so the loop goes on with the other devices.
                    allDevices.remove();
                    bleResult.onBLEScanResult(devices.keySet());
                } else
                    devices.put(listDevice, currentRoundsToLoseDevice - 1);
            }
        }
    }
}
