/*
 * Stand-in for the phone's GATT client towards the stand-in pen: Robolectric's BluetoothGatt
 * shadow, extended so that every operation goes to the pen's radio thread and its answer comes
 * back through the kit's BluetoothGattCallback. Test code only; registered in
 * robolectric.properties.
 */
package com.teltetec.standin;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Operations queue on the pen's radio thread and return true while an earlier one is still
 * pending, where Android's BluetoothGatt returns false until that one's callback arrives.
 */
@Implements(BluetoothGatt.class)
public class PenGatt extends ShadowBluetoothGatt {

    BluetoothGatt gatt;
    private StandInPen pen;

    static PenGatt of(BluetoothGatt gatt, StandInPen pen) {
        PenGatt client = Shadow.extract(gatt);
        client.gatt = gatt;
        client.pen = pen;
        return client;
    }

    @Implementation
    @Override
    protected boolean requestMtu(int mtu) {
        return pen.submit(this, () -> getGattCallback().onMtuChanged(gatt, Math.min(mtu, 517), BluetoothGatt.GATT_SUCCESS));
    }

    @Implementation
    @Override
    protected boolean discoverServices() {
        return pen.submit(this, () -> {
            for (BluetoothGattService service : pen.services()) {
                addDiscoverableService(service);
            }
            super.discoverServices();
        });
    }

    /**
     * There is no PROPERTY_READ check here, unlike Android.
     */
    @Implementation
    @Override
    protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        return pen.submit(this, () -> {
            characteristic.setValue(pen.read(characteristic.getUuid()));
            getGattCallback().onCharacteristicRead(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
        });
    }

    @Implementation
    @Override
    protected boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        // Registers nothing: here the CCCD write alone decides which notifications are delivered,
        // while Android also needs this call before it delivers them.
        return characteristic.getService() != null;
    }

    @Implementation
    @Override
    protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        byte[] value = descriptor.getValue();
        return pen.submit(this, () -> {
            descriptor.setValue(value);
            pen.descriptorWritten(descriptor);
            getGattCallback().onDescriptorWrite(gatt, descriptor, BluetoothGatt.GATT_SUCCESS);
        });
    }

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        // the value is sent as it is now; the app may set the next one right away
        byte[] value = characteristic.getValue().clone();
        return pen.submit(this, () -> {
            getGattCallback().onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
            pen.written(characteristic.getUuid(), value);
        });
    }

    @Implementation
    @Override
    protected void disconnect() {
        pen.disconnect(this);
    }

    @Implementation
    @Override
    protected void close() {
        super.close();
        pen.closed(this);
    }
}
