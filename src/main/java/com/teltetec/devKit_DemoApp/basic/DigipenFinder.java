/*
 * Activity that scans for Bluetooth LE pens and shows each one found as a button. Picking a button
 * stores the device in ConnectionHolder and finishes with RESULT_OK. Before scanning,
 * getPermissionsAndStartScan checks the fine-location permission and whether Bluetooth is on. If
 * either is missing it asks the user, and the answers come back through onRequestPermissionsResult
 * or onActivityResult, which run the check again. The BLEConnector scan starts only once both
 * conditions hold, and onDestroy stops it.
 */
package com.teltetec.devKit_DemoApp.basic;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.teltetec.devKit_DemoApp.R;
import com.teltetec.digipenkit.ConnectionHolder;

import java.util.Set;

public class DigipenFinder extends Activity implements BLEConnector.BLEResult {
    /**
     * These request codes let the two result callbacks tell their own requests apart.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    private static final int REQUEST_LOCATION_PERMISSION = 3;

    private LinearLayout mainLayout;
    private BluetoothAdapter bluetoothAdapter;
    private BLEConnector bleConnector;
    private final int buttonColor = Color.parseColor("#e0042a");
    private ConnectionHolder connectionHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_find_digipen);
        mainLayout = findViewById(R.id.mainLayout);

        // Set up the ConnectionHolder
        connectionHolder = ConnectionHolder.getInstance(getApplicationContext());
        // Any earlier choice is cleared, and a device is set again only when a button is clicked.
        connectionHolder.setBluetoothDevice(null);

        // Confirm that the device has all required features
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // When there is no BluetoothManager the adapter stays null, and the permission check then
        // treats Bluetooth as off.
        bluetoothAdapter = bluetoothManager != null ? bluetoothManager.getAdapter() : null;

        // check if all permissions are granted
        getPermissionsAndStartScan();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_ENABLE_BT) {
            // Cancelling the enable-Bluetooth dialog only shows a toast, and nothing retries until
            // the activity is created again.
            if (resultCode == RESULT_CANCELED) {
                showPermissionToGrantToast();
            } else
                getPermissionsAndStartScan();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_LOCATION_PERMISSION) {
            // An empty grantResults array, which comes from an interrupted request, counts as a
            // denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                getPermissionsAndStartScan();
            } else {
                showPermissionToGrantToast();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // bleConnector is still null when the scan never started, because permission or Bluetooth
        // was missing.
        if (bleConnector != null)
            bleConnector.scanForDevices(false);
        super.onDestroy();
    }

    /**
     *  Checks if all permissions are granted.
     *  If enabled, it will start to scan for the Bluetooth Devices
     */
    private void getPermissionsAndStartScan() {
        // Both flags start as false, and the scan runs only if both end up true in this same call.
        boolean locationServicesOn=false, bluetoothOn=false;

        // Are Location Services turned on?
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            System.out.println("Location Services are disabled");
            // The request is asynchronous, so locationServicesOn stays false here, and
            // onRequestPermissionsResult calls this method again after the user answers.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION_PERMISSION);
        } else {
            locationServicesOn = true;
            System.out.println("Location Services are enabled");
        }
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // The GPS and network providers must both be enabled, and otherwise only a hint is shown,
        // which does not stop the scan.
        if (!(lm.isProviderEnabled(LocationManager.GPS_PROVIDER) && lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
            turnGPSOn();
        }

        // Bluetooth enabled?
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            System.out.println("Bluetooth is enabled");
            bluetoothOn = true;
        } else {
            System.out.println("Bluetooth is disabled");
            final Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // The user's answer arrives in onActivityResult under REQUEST_ENABLE_BT.
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }

        if (bluetoothOn && locationServicesOn) {
            bleConnector = new BLEConnector(this, bluetoothAdapter);
            bleConnector.setSearchFilterOn(true);               //if true, only devices advertising the digipen service will be shown
            // 10 * 60 * 1000 gives 600000 ms, after which BLEConnector stops the scan by itself.
            bleConnector.setScanPeriod(10*60*1000);     // 10 minutes
            bleConnector.scanForDevices(true);
        }
    }

    /**
     * This will fill the List with Buttons with Bluetooth Devices
     *
     * @param bleDevices BLE Devices that will be converted to buttons
     */
    @Override
    public void onBLEScanResult(Set<BluetoothDevice> bleDevices) {
        // The list is rebuilt from scratch on every callback, because the set passed in holds
        // every device currently known, not only the new ones.
        if (mainLayout != null)
            mainLayout.removeAllViews();        // remove previous buttons
        for (BluetoothDevice bluetoothDevice : bleDevices) {
            Button deviceButton = new Button(getApplicationContext());
            int buttonId = View.generateViewId();
            deviceButton.setId(buttonId);
            deviceButton.setTextColor(Color.WHITE);
            deviceButton.setBackgroundColor(buttonColor);

            // Set Layout
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 5, 0, 5);
            deviceButton.setLayoutParams(params);

            // Set Name of Device; if its null, then the basic name of NO_DEVICE_NAME will be set
            String deviceName = bluetoothDevice.getName();
            if (deviceName == null)
                deviceName = "NO DEVICE NAME";
            // The device_name string resource is filled with the name and the hardware address, so
            // devices with the same name can still be told apart.
            deviceButton.setText(getString(R.string.device_name, deviceName, bluetoothDevice.getAddress()));

            // Set OnClickListener
            deviceButton.setOnClickListener(view -> {
                Intent resultIntent = new Intent();
                connectionHolder.setBluetoothDevice(bluetoothDevice);
                // The scan is stopped before finishing so no further results arrive, and the
                // device reaches the caller through ConnectionHolder because resultIntent carries
                // no extras.
                bleConnector.scanForDevices(false);
                setResult(RESULT_OK, resultIntent);
                finish();
            });
            // Add Button
            mainLayout.addView(deviceButton);
        }
    }

    private void showPermissionToGrantToast() {
        Toast.makeText(getApplicationContext(), "Permission to be granted", Toast.LENGTH_LONG).show();
    }

    /**
     * Asks user to turn on GPS
     */
    private void turnGPSOn() {
        // Only a toast is shown, and the user has to turn location on in the system settings.
        Toast.makeText(this, "Please turn on GPS (Required for Bluetooth LE by new Android versions)", Toast.LENGTH_SHORT).show();
    }
}
