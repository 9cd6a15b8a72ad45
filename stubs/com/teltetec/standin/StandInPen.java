/*
 * Stand-in for the pen, a Bluetooth LE device that is not rebuilt here. It answers the kit through
 * Robolectric's Bluetooth shadows (PenGatt) as the pen does: from its own radio thread, one
 * operation at a time, every answer computed from what it was sent and from its own settable
 * state (name, serial, firmware and bootloader revision, hardware, battery, still or turning).
 * Test code only; it is not part of the app.
 */
package com.teltetec.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Delayed;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class StandInPen {

    static final UUID SERVICE_DEVICE_INFORMATION = uuid16("180a");
    static final UUID SERVICE_BATTERY = uuid16("180f");
    static final UUID CHAR_BATTERY = uuid16("2a19");
    static final UUID CCCD = uuid16("2902");
    static final UUID SERVICE_HID = UUID.fromString("7e0bc6be-8271-4f5a-a126-c24220e6250c");
    static final UUID CHAR_HID = UUID.fromString("7e0b3658-8271-4f5a-a126-c24220e6250c");
    static final UUID CHAR_SETTINGS = UUID.fromString("7e0b2f76-8271-4f5a-a126-c24220e6250c");
    // manufacturer, model, serial, firmware, hardware, software, system id
    private static final String[] DEVICE_INFORMATION = {"2a29", "2a24", "2a25", "2a26", "2a27", "2a28", "2a23"};

    private static final int ACK = 1, ERR_PRE = 2, ERR_LEN = 3, ERR_CRC = 4, ERR_CMD = 5, ERR_VALUE = 6, ERR_SIZE = 7;
    /** Messages in the pen's log: the ids of its log table. */
    static final int LOG_STARTED = 1, LOG_BATTERY = 2, LOG_ERROR = 4;
    private static final int LOG_PACKAGE_SIZE = 100;
    private static final int STREAM_INTERVAL_MS = 5;
    private static final int LINK_LAYER_MS = 30;

    public final String address;
    public volatile String name;
    public volatile byte[] serial = {0x1A, 0x02, 0x5C, 0x33};
    public volatile String firmwareRevision = "2.6.2";
    /** Empty for a pen whose firmware string names no bootloader. */
    public volatile String bootloaderRevision = "1.0.0";
    public volatile String hardwareRevision = "1.2";
    /** Still, or turned in all directions. */
    public volatile boolean turning = false;

    // what the app has set on the pen
    private final byte[] mask = new byte[8];
    private int samplesPerPackage = 12;
    private float[] calibration;
    private float[] controlParameters = {9.81f, 1f, 1f, 1f, 0.1f, 0.1f, 0.1f, 0.01f};
    public volatile boolean lowDistractionMode, deepSleepMode;
    private volatile boolean streaming, poweredOn = true;
    private boolean bootloaderMode;
    private int battery = 87;
    private final ByteArrayOutputStream log = new ByteArrayOutputStream();
    private final long startedAt = System.nanoTime();

    // firmware update: what was announced with SEND_FIRMWARE_PACKAGE, and what arrived
    private byte[] firmwareHeader;
    private final ByteArrayOutputStream firmwareData = new ByteArrayOutputStream();
    public final List<byte[]> firmwarePackagesReceived = new CopyOnWriteArrayList<>();
    public final List<byte[]> firmwaresInstalled = new CopyOnWriteArrayList<>();
    public final List<byte[]> settingsFramesReceived = new CopyOnWriteArrayList<>();
    public volatile int streamPackagesSent;

    private final ScheduledThreadPoolExecutor radio;
    private volatile PenGatt link;
    private final Set<UUID> notifying = new HashSet<>();
    private final List<BluetoothGattService> services = new ArrayList<>();
    private ScheduledFuture<?> stream;
    private long sample;
    private final Random noise = new Random(7);

    public StandInPen(String address, String name) {
        this.address = address;
        this.name = name;
        radio = new ScheduledThreadPoolExecutor(1, r -> new Thread(r, "pen radio " + address));
        writeLog(LOG_STARTED);
    }

    /** Set up as the factory calibrated it, in the layout of its firmware. */
    private float[] factoryCalibration() {
        float[] sensors = {1.02f, 0.98f, 1.01f, 1f, 1f, 1f, 1f, 1f, 1f, 1f, 12f, -7f, 3f, 0f, 0f, 0f, 9f, -4f, 2f};
        float[] filter = {9.813f, 0.15f, 0.5f, 0.025f, 0.1f, 0.05f, 15f, 0.5f, 0.5f, 0.5f, 0.01f, 10f, 100f};
        float[] values = Arrays.copyOf(sensors, layout());
        if (values.length == 33) {
            System.arraycopy(filter, 0, values, 19, filter.length);
        }
        values[values.length - 1] = 1700000000f;
        return values;
    }

    /** 20 calibration values from firmware 2.7.0 on, 33 before. */
    private int layout() {
        String[] parts = firmwareRevision.split("\\.");
        int major = Integer.parseInt(parts[0]), minor = Integer.parseInt(parts[1]);
        return major > 2 || (major == 2 && minor >= 7) ? 20 : 33;
    }

    public synchronized float[] calibration() {
        if (calibration == null) {
            calibration = factoryCalibration();
        }
        return calibration.clone();
    }

    public synchronized String mask() {
        StringBuilder bits = new StringBuilder();
        for (byte b : mask) {
            bits.append(String.format("%8s", Integer.toBinaryString(b & 0xFF)).replace(' ', '0'));
        }
        return bits.toString();
    }

    public synchronized float[] controlParameters() {
        return controlParameters.clone();
    }

    public boolean isStreaming() {
        return streaming;
    }

    public boolean isPoweredOn() {
        return poweredOn;
    }

    public boolean isLinked() {
        return link != null;
    }

    /** Work is waiting on the radio or running, apart from the stream's next package. */
    boolean busy() {
        return radio.getActiveCount() > 0 || radio.getQueue().stream()
                .anyMatch(task -> ((Delayed) task).getDelay(TimeUnit.NANOSECONDS) <= 0);
    }

    /** The level drops or rises: the pen logs it and notifies a connected app. */
    public void setBattery(int level) {
        onRadio(() -> {
            battery = level;
            writeLog(LOG_BATTERY, level);
            notify(CHAR_BATTERY, new byte[]{(byte) level});
        });
    }

    /** Runs on the radio thread; what the phone's side throws there is printed, as a crash would be. */
    private void onRadio(Runnable task) {
        if (!radio.isShutdown()) {
            radio.execute(() -> guarded(task));
        }
    }

    private static void guarded(Runnable task) {
        try {
            task.run();
        } catch (RuntimeException | Error e) {
            e.printStackTrace();
        }
    }

    /** Makes the pen known to the phone's Bluetooth stack: its device and its advertisement. */
    public BluetoothDevice device() {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::connect);
        return device;
    }

    /** The advertisement a scan finds while the pen is on: its name and the pen service. */
    public ScanResult advertisement() {
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        ByteBuffer record = ByteBuffer.allocate(3 + 18 + 2 + nameBytes.length).order(ByteOrder.LITTLE_ENDIAN);
        record.put(new byte[]{2, 0x01, 0x06, 17, 0x07});
        record.putLong(SERVICE_HID.getLeastSignificantBits()).putLong(SERVICE_HID.getMostSignificantBits());
        record.put((byte) (nameBytes.length + 1)).put((byte) 0x09).put(nameBytes);
        // Signal strength is fixed at -50 and the timestamp comes from System.nanoTime, whereas
        // Android reports a measured strength and stamps scan results on the elapsedRealtimeNanos
        // clock.
        return new ScanResult(device(), ScanRecord.parseFromBytes(record.array()), -50, System.nanoTime());
    }

    public void powerOff() {
        onRadio(() -> {
            poweredOn = false;
            dropLink(19);
        });
    }

    /** Switches the pen off for good and lets its radio thread end. */
    public void shutDownRadio() {
        powerOff();
        radio.shutdown();
        try {
            radio.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Runs a GATT operation of the phone on the radio thread; false when the link is not there. */
    boolean submit(PenGatt client, Runnable operation) {
        if (client.isClosed() || radio.isShutdown()) {
            return false;
        }
        onRadio(() -> {
            if (link == client && !client.isClosed()) {
                operation.run();
            }
        });
        return true;
    }

    private void connect(BluetoothGatt gatt) {
        PenGatt client = PenGatt.of(gatt, this);
        onRadio(() -> {
            if (!poweredOn) {
                // nobody answers the connection request: Android gives up with GATT_ERROR
                client.getGattCallback().onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
                return;
            }
            link = client;
            notifying.clear();
            writeLog(LOG_BATTERY, battery);
            client.getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        });
    }

    /** The phone closes its client: the link goes, and nothing more reaches the client. */
    void closed(PenGatt client) {
        onRadio(() -> {
            if (link == client) {
                link = null;
                stopStream();
            }
        });
    }

    /** The phone asks to disconnect: the link layer ends the link a moment later. */
    void disconnect(PenGatt client) {
        if (radio.isShutdown()) {
            return;
        }
        radio.schedule(() -> guarded(() -> {
            if (link == client) {
                dropLink(0);
            }
        }), LINK_LAYER_MS, TimeUnit.MILLISECONDS);
    }

    private void dropLink(int status) {
        stopStream();
        PenGatt client = link;
        link = null;
        if (client != null && !client.isClosed()) {
            client.getGattCallback().onConnectionStateChange(client.gatt, status, BluetoothProfile.STATE_DISCONNECTED);
        }
    }

    List<BluetoothGattService> services() {
        if (services.isEmpty()) {
            BluetoothGattService info = new BluetoothGattService(SERVICE_DEVICE_INFORMATION, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            for (String id : DEVICE_INFORMATION) {
                info.addCharacteristic(characteristic(uuid16(id), BluetoothGattCharacteristic.PROPERTY_READ));
            }
            BluetoothGattService batteryService = new BluetoothGattService(SERVICE_BATTERY, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            batteryService.addCharacteristic(characteristic(CHAR_BATTERY, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY));
            BluetoothGattService hid = new BluetoothGattService(SERVICE_HID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            int readWriteNotify = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY;
            hid.addCharacteristic(characteristic(CHAR_HID, readWriteNotify));
            hid.addCharacteristic(characteristic(CHAR_SETTINGS, readWriteNotify));
            services.addAll(Arrays.asList(info, batteryService, hid));
        }
        return services;
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid, int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        return characteristic;
    }

    /** The value a read of this characteristic gives now. */
    byte[] read(UUID uuid) {
        switch (uuid.toString().substring(4, 8)) {
            case "2a29": return "Stand-in".getBytes(StandardCharsets.UTF_8);
            case "2a24": return "Pen".getBytes(StandardCharsets.UTF_8);
            case "2a25": return serial.clone();
            case "2a26": return (bootloaderRevision.isEmpty() ? firmwareRevision
                    : "F:" + firmwareRevision + ";B:" + bootloaderRevision).getBytes(StandardCharsets.UTF_8);
            case "2a27": return hardwareRevision.getBytes(StandardCharsets.UTF_8);
            case "2a28": return "1.0".getBytes(StandardCharsets.UTF_8);
            case "2a23": return Arrays.copyOf(serial, 8);
            case "2a19": return new byte[]{(byte) battery};
            default: return new byte[0];
        }
    }

    void descriptorWritten(BluetoothGattDescriptor descriptor) {
        UUID characteristic = descriptor.getCharacteristic().getUuid();
        if (Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            notifying.add(characteristic);
        } else {
            notifying.remove(characteristic);
        }
    }

    /** A write of the phone, on the radio thread after its onCharacteristicWrite. */
    void written(UUID uuid, byte[] value) {
        if (uuid.equals(CHAR_SETTINGS)) {
            settingsFrame(value);
        } else if (uuid.equals(CHAR_HID) && bootloaderMode && firmwareHeader != null) {
            firmwarePackage(value);
        }
    }

    private void notify(UUID uuid, byte[] value) {
        PenGatt client = link;
        if (client != null && notifying.contains(uuid)) {
            // each notification carries its own value, as Android hands it over
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, 0, 0);
            characteristic.setValue(value);
            client.getGattCallback().onCharacteristicChanged(client.gatt, characteristic);
        }
    }

    // ---- settings frames: [42, transaction id, command, length, payload, crc] ----

    private void settingsFrame(byte[] frame) {
        settingsFramesReceived.add(frame);
        int id = frame.length > 1 ? frame[1] : 0;
        int command = frame.length > 2 ? frame[2] : 0;
        if (frame.length < 5 || frame[0] != 42) {
            refuse(id, command, ERR_PRE);
        } else if ((frame[3] & 0xFF) != frame.length - 5) {
            refuse(id, command, ERR_LEN);
        } else if (crc(frame, frame.length - 1) != frame[frame.length - 1]) {
            refuse(id, command, ERR_CRC);
        } else {
            command(id, command, Arrays.copyOfRange(frame, 4, frame.length - 1));
        }
    }

    private void refuse(int id, int command, int error) {
        writeLog(LOG_ERROR, error);
        answer(id, error, new byte[0]);
    }

    private void answer(int id, int response, byte[] payload) {
        byte[] frame = new byte[payload.length + 5];
        frame[0] = 42;
        frame[1] = (byte) id;
        frame[2] = (byte) response;
        frame[3] = (byte) payload.length;
        System.arraycopy(payload, 0, frame, 4, payload.length);
        frame[frame.length - 1] = crc(frame, frame.length - 1);
        notify(CHAR_SETTINGS, frame);
    }

    private static byte crc(byte[] frame, int length) {
        int crc = 0xFF;
        for (int i = 0; i < length; i++) {
            crc ^= frame[i];
        }
        return (byte) crc;
    }

    private void command(int id, int command, byte[] payload) {
        byte[] none = new byte[0];
        switch (command) {
            case 1: // get mask
                answer(id, ACK, mask.clone());
                break;
            case 2: // set mask
                int channels = 0;
                for (byte b : payload) {
                    channels += Integer.bitCount(b & 0xFF);
                }
                if (payload.length != 8) {
                    refuse(id, command, ERR_SIZE);
                } else if (channels > 20) {
                    refuse(id, command, ERR_VALUE);
                } else {
                    synchronized (this) {
                        System.arraycopy(payload, 0, mask, 0, 8);
                    }
                    // the data rate follows the number of channels
                    samplesPerPackage = channels <= 10 ? 12 : 6;
                    answer(id, ACK, none);
                }
                break;
            case 3: // get calibration
                answer(id, ACK, floats(calibration()));
                break;
            case 4: // set calibration, in the layout of the firmware
                if (payload.length != layout() * 4) {
                    refuse(id, command, ERR_SIZE);
                } else {
                    synchronized (this) {
                        calibration = toFloats(payload);
                    }
                    answer(id, ACK, none);
                }
                break;
            case 5: // get name
                answer(id, ACK, name.getBytes(StandardCharsets.UTF_8));
                break;
            case 6: // set name
                if (payload.length == 0) {
                    refuse(id, command, ERR_SIZE);
                } else {
                    name = new String(payload, StandardCharsets.UTF_8);
                    answer(id, ACK, none);
                }
                break;
            case 7: case 8: // low distraction mode on, off
                lowDistractionMode = command == 7;
                answer(id, ACK, none);
                break;
            case 9: case 10: // deep sleep mode on, off
                deepSleepMode = command == 9;
                answer(id, ACK, none);
                break;
            case 11: // start stream
                answer(id, ACK, none);
                startStream();
                break;
            case 12: // stop stream
                stopStream();
                answer(id, ACK, none);
                break;
            case 13: // shut down
                answer(id, ACK, none);
                poweredOn = false;
                dropLink(19);
                break;
            case 14: // get sample rate
                answer(id, ACK, new byte[]{(byte) samplesPerPackage});
                break;
            case 15: // set sample rate
                if (payload.length != 1 || Arrays.binarySearch(new int[]{1, 2, 3, 4, 5, 6, 8, 10, 12}, payload[0]) < 0) {
                    refuse(id, command, ERR_VALUE);
                } else {
                    samplesPerPackage = payload[0];
                    answer(id, ACK, none);
                }
                break;
            case 16: // enter firmware upgrade
                stopStream();
                bootloaderMode = true;
                answer(id, ACK, none);
                break;
            case 17: // a firmware follows: type, XOR checksum, 4-byte size
                if (!bootloaderMode || payload.length != 6) {
                    refuse(id, command, ERR_VALUE);
                } else {
                    firmwareHeader = payload;
                    firmwareData.reset();
                    answer(id, ACK, none);
                }
                break;
            case 18: // leave firmware upgrade: restart
                answer(id, ACK, none);
                bootloaderMode = false;
                firmwareHeader = null;
                dropLink(19);
                break;
            case 19: // get log
                answer(id, ACK, none);
                sendLog();
                break;
            case 27: // get control parameters
                answer(id, ACK, floats(controlParameters()));
                break;
            case 28: // set control parameters
                if (payload.length != 32) {
                    refuse(id, command, ERR_SIZE);
                } else {
                    synchronized (this) {
                        controlParameters = toFloats(payload);
                    }
                    answer(id, ACK, none);
                }
                break;
            default:
                refuse(id, command, ERR_CMD);
        }
    }

    private static byte[] floats(float[] values) {
        ByteBuffer buffer = ByteBuffer.allocate(values.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (float value : values) {
            buffer.putFloat(value);
        }
        return buffer.array();
    }

    private static float[] toFloats(byte[] bytes) {
        float[] values = new float[bytes.length / 4];
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer().get(values);
        return values;
    }

    // ---- firmware update ----

    private void firmwarePackage(byte[] bytes) {
        firmwarePackagesReceived.add(bytes.clone());
        firmwareData.write(bytes, 0, bytes.length);
        int size = ByteBuffer.wrap(firmwareHeader, 2, 4).getInt();
        byte[] data = firmwareData.toByteArray();
        if (data.length < size) {
            notify(CHAR_HID, new byte[]{ACK});
        } else if (data.length == size && crc(data, data.length) == firmwareHeader[1]) {
            firmwaresInstalled.add(data);
            firmwareHeader = null;
            notify(CHAR_HID, new byte[]{ACK});
        } else {
            firmwareHeader = null;
            notify(CHAR_HID, new byte[]{ERR_CRC});
        }
    }

    // ---- log: messages [EF BE, id LE, seconds LE, size, crc, arguments, crc] in packages ----

    private void writeLog(int id, int... arguments) {
        ByteBuffer header = ByteBuffer.allocate(10).order(ByteOrder.LITTLE_ENDIAN);
        header.putShort((short) 0xBEEF).putShort((short) id);
        header.putInt((int) TimeUnit.NANOSECONDS.toSeconds(System.nanoTime() - startedAt));
        header.put((byte) (arguments.length * 4));
        header.put(crc(header.array(), 9));
        log.write(header.array(), 0, 10);
        if (arguments.length > 0) {
            ByteBuffer args = ByteBuffer.allocate(arguments.length * 4).order(ByteOrder.LITTLE_ENDIAN);
            for (int argument : arguments) {
                args.putInt(argument);
            }
            log.write(args.array(), 0, args.capacity());
            log.write(crc(args.array(), args.capacity()));
        }
    }

    private void sendLog() {
        byte[] all = log.toByteArray();
        int total = (all.length + LOG_PACKAGE_SIZE - 1) / LOG_PACKAGE_SIZE;
        int index = total == 0 ? 0 : 1;
        do {
            int from = Math.max(0, (index - 1) * LOG_PACKAGE_SIZE);
            byte[] part = Arrays.copyOfRange(all, from, Math.min(all.length, from + LOG_PACKAGE_SIZE));
            ByteBuffer logPackage = ByteBuffer.allocate(5 + part.length).order(ByteOrder.LITTLE_ENDIAN);
            logPackage.putShort((short) total).putShort((short) index).put((byte) part.length).put(part);
            notify(CHAR_HID, logPackage.array());
            index++;
        } while (index <= total);
    }

    // ---- stream: packages of samples, each the 16-bit words of the mask's slots ----

    private void startStream() {
        if (stream == null) {
            streaming = true;
            stream = radio.scheduleWithFixedDelay(() -> guarded(this::sendPackage), STREAM_INTERVAL_MS, STREAM_INTERVAL_MS, TimeUnit.MILLISECONDS);
        }
    }

    private void stopStream() {
        streaming = false;
        if (stream != null) {
            stream.cancel(false);
            stream = null;
        }
    }

    private void sendPackage() {
        if (link == null) {
            return;
        }
        List<Integer> slots = new ArrayList<>();
        for (int slot = 0; slot < 64; slot++) {
            if ((mask[slot / 8] & (0x80 >> (slot % 8))) != 0) {
                slots.add(slot);
            }
        }
        ByteBuffer samples = ByteBuffer.allocate(samplesPerPackage * slots.size() * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < samplesPerPackage; i++) {
            Motion motion = new Motion(sample++);
            for (int slot : slots) {
                samples.putShort((short) word(slot, motion));
            }
        }
        notify(CHAR_HID, samples.array());
        streamPackagesSent++;
    }

    /** Where the pen points at one sample: it lies still, or it turns so its axes sweep a sphere. */
    private class Motion {
        final double theta, phi, rateTheta, ratePhi;
        final double[] gravity, field;

        Motion(long sample) {
            theta = turning ? 0.1 * sample : 0.3;
            phi = turning ? 0.37 * sample : 0.2;
            rateTheta = turning ? 0.1 * 100 : 0;   // rad/s at 100 samples a second
            ratePhi = turning ? 0.37 * 100 : 0;
            gravity = new double[]{-Math.sin(theta), 0, Math.cos(theta)};
            field = new double[]{Math.cos(theta) * Math.cos(phi), -Math.sin(phi), Math.sin(theta) * Math.cos(phi)};
        }
    }

    private static final double[] MAGNETOMETER_OFFSET = {40, -25, 15};
    private static final double[] GYRO_BIAS = {12, -8, 5};

    /** The slot's 16-bit word, in the scale the kit's stream table gives the slot. */
    private int word(int slot, Motion m) {
        double degrees = 180 / Math.PI;
        double[] rate = {m.rateTheta * degrees, m.ratePhi * degrees, 0};
        double[] angles = {m.theta * degrees % 360 - 180, m.phi * degrees % 360 - 180, m.phi * degrees % 360 - 180};
        boolean sf20 = layout() == 20;
        switch (slot) {
            case 9: case 10: case 11: return scaled(angles[slot - 9], 180);
            case 12: case 13: case 14: return scaled(rate[slot - 12], 1000);
            case 15: case 16: case 17: return scaled(m.field[slot - 15] * 0.5, 2);
            case 18: return scaled(Math.cos(m.theta / 2) * Math.cos(m.phi / 2), 1);
            case 19: return scaled(Math.sin(m.theta / 2) * Math.cos(m.phi / 2), 1);
            case 20: return scaled(Math.cos(m.theta / 2) * Math.sin(m.phi / 2), 1);
            case 21: return scaled(Math.sin(m.theta / 2) * Math.sin(m.phi / 2), 1);
            case 22: case 23: case 24: case 25:
                return sf20 ? 0 : word(slot - 4, m);
            case 35: return sf20 ? scaled(angles[1], 180) : (turning ? 1000 : 0);
            case 36: return turning ? 0xFFFF : 0;
            case 37: return sf20 ? scaled(m.theta * degrees % 90, 90) : (int) (m.theta * degrees % 90);
            case 38: case 39: case 40: return scaled(m.gravity[slot - 38] * 9.81, 19.62);
            case 41: case 42: case 43: return scaled(rate[slot - 41], 1000);
            case 44: case 45: case 46: return scaled(m.field[slot - 44] * 0.5, 2);
            case 47: case 48: case 49: case 50: case 51: case 52:
                return (int) Math.round(m.gravity[(slot - 47) % 3] * 8192) & 0xFFFF;
            case 53: case 54: case 55:
                return (int) Math.round(Math.max(-30000, Math.min(30000, rate[slot - 53] * 16.4))
                        + GYRO_BIAS[slot - 53] + noise.nextInt(7) - 3) & 0xFFFF;
            case 56: case 57: case 58:
                return (int) Math.round(m.field[slot - 56] * 500 + MAGNETOMETER_OFFSET[slot - 56]) & 0xFFFF;
            case 60: return (int) sample & 0xFFFF;
            default: return 0; // it neither moves nor touches the paper: positions, speeds, pressure 0
        }
    }

    private static int scaled(double value, double range) {
        return (int) Math.round(Math.max(-1, Math.min(value / range, 32767 / 32768.0)) * 32768) & 0xFFFF;
    }

    private static UUID uuid16(String id) {
        return UUID.fromString("0000" + id + "-0000-1000-8000-00805f9b34fb");
    }
}
