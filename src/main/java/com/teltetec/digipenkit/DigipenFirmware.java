/*
 * Drives a firmware upgrade of the pen over Bluetooth: it decides from a bundled version table
 * whether the pen or the app is out of date, loads the matching firmware bundle from raw
 * resources, checks its header and CRC, splits it into firmwares and packets, and sends them out
 * one at a time. The static FirmwareState is created by setActualSoftware and filled by
 * setActualFirmware, and the upgrade entry points read it, so those two calls must come first.
 * startFirmwareUpgrade asks the pen to enter upgrade mode and initFirmwareUpgrade parses the
 * bundle. initFirmwarePackage then announces each firmware, and sendFirmwarePackage pushes its
 * packets, falling back to initFirmwarePackage once a firmware is drained. Each step arms a
 * timeout checker whose expiry restarts the upgrade a limited number of times.
 */
package com.teltetec.digipenkit;

import android.content.Context;
import android.content.res.Resources;

import com.teltetec.digipenkit.Settings.SettingsReturn;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Objects;
import java.util.zip.CRC32;

/**
 * The instance hands itself to its own timeout checker as the callback, so a step that gets no
 * reply ends up in onTimeOut.
 */
public class DigipenFirmware implements Logger.TimeOutChecker.LoggerCallback {
    private DigipenData digipenData;
    /**
     * Static, so it is shared by every instance and stays null until setActualSoftware runs;
     * setFirmware, getFirmware, startFirmwareUpgrade and initFirmwareUpgrade dereference it
     * directly.
     */
    private static FirmwareState firmwareState = null;
    /**
     * Replaced on each loadFile; its list is drained from the front as firmwares are announced.
     */
    private FirmwareSet firmwareSet;
    /**
     * Name under which the timer for the current step is armed; every announcement and every
     * packet gets a fresh name.
     */
    String actualPackageName;
    private Firmware actualFirmware;
    Logger.TimeOutChecker timeOutChecker = new Logger.TimeOutChecker(this);
    /**
     * Milliseconds to wait for a reply after each announced firmware or sent packet.
     */
    private static final int FIRMWARE_ACK_TIMEOUT = 20000;
    /**
     * Type codes compared with the first byte of each firmware header; of these, only
     * FIRMWARE_TYPE_BOOTLOADER gets special handling here.
     */
    public static final int FIRMWARE_TYPE_HOST = 0;
    public static final int FIRMWARE_TYPE_BLE = 1;
    public static final int FIRMWARE_TYPE_FRIZZ = 2;
    public static final int FIRMWARE_TYPE_BOOTLOADER = 3;
    /**
     * Replaced by the table column for the app release when FirmwareState is built, so it can
     * become null if that lookup fails.
     */
    public ArrayList<String> supportedFirmwares = new ArrayList<>();
    /**
     * Cell value in the version table that marks a firmware row as supported by a software column.
     */
    private final String FIRMWARE_QUALIFIER = "x";
    /**
     * The battery level must be strictly above this, so a reading of 50 is still rejected and 51
     * passes.
     */
    private static final int FIRMWARE_BATTERY_TRESHOLD = 50;
    /**
     * Upper bound on bytes per packet; a firmware is cut into chunks of this size plus one shorter
     * remainder.
     */
    private static final int MAX_PACKAGE_SIZE = 240;

    /**
     * Totals across every firmware of the loaded bundle; Firmware.getFirmwarePackages adds to
     * them, and byteCounter is the denominator of the progress percentage.
     */
    private int packageCounter = 0;
    private int byteCounter = 0;
    private int bytesSend = 0;
    /**
     * Number of timeouts handled so far; onTimeOut compares it with five before deciding to retry.
     */
    private int g_timeOutCounter = 0;

    DigipenFirmware(DigipenData digipenData) {
        this.digipenData = digipenData;
    }

    /**
     * Only replaces the bundle bytes in the shared state; the availability flag that getFirmware
     * checks is left as it was.
     */
    public void setFirmware(byte[] latestFirmwarePackage) {
        firmwareState.latestFirmwareSet = latestFirmwarePackage;
    }

    /**
     * Returns null unless loadLatestFirmware managed to read the bundle resource.
     */
    public byte[] getFirmware() {
        if (firmwareState.latestFirmwarePackageAvailable) {
            return firmwareState.latestFirmwareSet;
        }
        return null;
    }

    /**
     * Checks run in a fixed order and the first failing one decides the result: battery level,
     * bundle availability, a pending software update, then whether the pen already runs the newest
     * firmware.
     */
    public SettingsReturn startFirmwareUpgrade() {
        if (digipenData.deviceInformation.batteryLevel <= FIRMWARE_BATTERY_TRESHOLD) {
            Logger.log(false, "DigipenFirmwareUpgrade: Battery too low for upgrade");
            return SettingsReturn.BATTERY_TOO_LOW;
        } else if (!firmwareState.latestFirmwarePackageAvailable) {
            Logger.log(false, "DigipenFirmwareUpgrade: Latest Firmware-Upgrade not available");
            return SettingsReturn.INIT_ERROR;
        } else if (firmwareState.state == SettingsReturn.UPDATE_SOFTWARE) {
            Logger.log(false, "DigipenFirmwareUpgrade: Software is not up to date");
            return SettingsReturn.UPDATE_SOFTWARE;
        } else if (!"com.teltetec.digipenkit.app.DigipenKitApp".equalsIgnoreCase(this.digipenData.digipenKit.context.getApplicationInfo().className) && !"com.teltetec.devKit_DemoApp.DevKit_DemoApp".equalsIgnoreCase(this.digipenData.digipenKit.context.getApplicationInfo().className) && firmwareState.state != SettingsReturn.UPDATE_FIRMWARE) {
            Logger.log(false, "DigipenFirmwareUpgrade: Firmware is up-to-date");
            return SettingsReturn.FIRMWARE_IS_LATEST;
        } else {
            // All checks passed: the pen is told to enter upgrade mode, and the transaction's
            // result is returned unchanged.
            return this.digipenData.settings.sendSettingsTransaction(Settings.ENTER_FIRMWARE_UPGRADE);
        }
    }

    /**
     * Resets counters, parses the stored bundle into firmwares and packets, and reports
     * FIRMWARE_INIT then FIRMWARE_WAITING to the listener, or INIT_ERROR if anything throws. A
     * bundle with a bad preamble or CRC does not throw; it leaves an empty list, which
     * initFirmwarePackage later treats as finished.
     */
    SettingsReturn initFirmwareUpgrade() {
        SettingsReturn errorMessage;
        DigipenKitLog.log(DigipenKitLogLevel.ERROR, new DigipenKitLogMessage(this.getClass(),"initializing Firmware-Upgrade - resetting first"));
        // Loading adds to byteCounter and packageCounter, so without this reset a second attempt
        // would count the old bytes too and skew the progress percentage.
        resetFirmwareUpgrade();
        DigipenKitLog.log(DigipenKitLogLevel.ERROR, new DigipenKitLogMessage(this.getClass(),"initializing Formware-Upgrade - reset successful"));
        try {

            digipenData.digipenKit.digipenDataTransfer.onDigipenFirmwareUpdate(SettingsReturn.FIRMWARE_INIT, 0);

            DigipenKitLog.log(DigipenKitLogLevel.ERROR, new DigipenKitLogMessage(this.getClass(),"loading firmware file: " + firmwareState.latestFirmwareSet));
            this.loadFile(firmwareState.latestFirmwareSet);

            errorMessage = SettingsReturn.OK;
            Logger.log(false, "All files loaded. We have now " + this.firmwareSet.firmwarePackages.size() + " files with " + packageCounter + " packages (" + byteCounter + " bytes) to transfer.");
            DigipenKitLog.log(DigipenKitLogLevel.ERROR, new DigipenKitLogMessage(this.getClass(),"All files loaded. We have now " + this.firmwareSet.firmwarePackages.size() + " files with " + packageCounter + " packages (" + byteCounter + " bytes) to transfer."));
            digipenData.digipenKit.digipenDataTransfer.onDigipenFirmwareUpdate(SettingsReturn.FIRMWARE_WAITING, 0);
        } catch (Exception e) {
            errorMessage = SettingsReturn.INIT_ERROR;
            digipenData.digipenKit.digipenDataTransfer.onDigipenFirmwareUpdate(SettingsReturn.INIT_ERROR, 0);
            DigipenKitLog.log(DigipenKitLogLevel.ERROR, new DigipenKitLogMessage(this.getClass(),e.getMessage()));
        }
        return errorMessage;
    }

    /**
     * Besides clearing the queued firmwares and counters, this also sets the timeout count back to
     * zero.
     */
    private void resetFirmwareUpgrade() {
        if (this.firmwareSet != null) {
            this.firmwareSet.firmwarePackages.clear();
        }

        this.actualFirmware = null;
        this.packageCounter = 0;
        this.byteCounter = 0;
        this.bytesSend = 0;
        this.g_timeOutCounter = 0;
    }

    /**
     * The header is always parsed; firmwares are only split out when both the preamble and the CRC
     * match, otherwise the list stays empty.
     */
    private void loadFile(byte[] newFirmwareSet) {
        this.firmwareSet = new FirmwareSet(newFirmwareSet);
        if (this.firmwareSet.preambleIsOk && this.firmwareSet.crcIsOk) {
            this.firmwareSet.getFirmwares();
        }
    }

    /**
     * Takes the next firmware from the queue and announces it to the pen; when the queue is empty
     * it leaves upgrade mode instead.
     */
    void initFirmwarePackage() {
        if (this.firmwareSet.firmwarePackages.size() == 0) {
            // An empty list, including one from a set whose preamble or CRC failed, ends the
            // transfer with LEAVE_FIRMWARE_UPGRADE.
            this.digipenData.settings.sendSettingsTransaction(Settings.LEAVE_FIRMWARE_UPGRADE);
            Logger.log(false, "Finished sending");
        } else {
            Logger.log(false, "Sending new firmware. Firmwares in line: " + this.firmwareSet.firmwarePackages.size());
            // Firmwares are consumed in file order; each SEND_FIRMWARE_PACKAGE announces one firmware
            // before its packets follow.
            this.actualFirmware = this.firmwareSet.firmwarePackages.remove(0);
            // A pen reporting an empty bootloader revision skips any bootloader firmware; the
            // recursive call moves straight on to the next queued firmware, or to the finish.
            if (Objects.equals(digipenData.deviceInformation.bootLoaderRevision, "") && this.actualFirmware.type == FIRMWARE_TYPE_BOOTLOADER) {
                Logger.log(false, "Firmware-Transition for bootloader-firmware stopped because firmware is too old.");
                initFirmwarePackage();
            } else {
                // The announcement is six bytes: type, the XOR checksum of the data, then the four
                // big-endian size bytes from the header. For example, a 500-byte firmware of type
                // 1 gives 01, checksum, 00 00 01 F4.
                byte[] firmwareArray = new byte[6];
                firmwareArray[0] = this.actualFirmware.type;
                firmwareArray[1] = this.actualFirmware.crc;
                System.arraycopy(this.actualFirmware.size, 0, firmwareArray, 2, this.actualFirmware.size.length);
                this.actualPackageName = "SleepTimerSendingFirmware" + this.actualFirmware.type;
                // Arming the timer before the transaction means a missing reply triggers onTimeOut
                // after FIRMWARE_ACK_TIMEOUT.
                this.timeOutChecker.check(this.actualPackageName, FIRMWARE_ACK_TIMEOUT);
                this.digipenData.settings.sendSettingsTransaction(Settings.SEND_FIRMWARE_PACKAGE, firmwareArray);
            }
        }
    }

    /**
     * Each call writes the next packet of the current firmware over GATT; when none are left it
     * hands over to initFirmwarePackage for the next firmware. It needs actualFirmware to have
     * been set by initFirmwarePackage.
     */
    void sendFirmwarePackage() {
        ArrayList<byte[]> packets = this.actualFirmware.firmwarePackages;
        int packetCount = packets.size();
        if (packetCount == 0) {
            Logger.log(false, "All packets sent");
            initFirmwarePackage();
        } else {
            // Appending the remaining packet count gives each packet its own timer name; type 1
            // with three packets left gives SleepTimer13.
            this.actualPackageName = "SleepTimer" + this.actualFirmware.type + packetCount;
            this.timeOutChecker.check(this.actualPackageName, FIRMWARE_ACK_TIMEOUT);
            byte[] firmwareArray = packets.remove(0);
            this.digipenData.settings.writeFirmwareTransition(this.digipenData.digipenKit.mGatt, firmwareArray);
            this.bytesSend += firmwareArray.length;

            // Progress is worked out from the bytes sent and byteCounter with integer division:
            // with 1000 bytes in total, sending the first 240 reports 200 * 240 / 1000 = 48.
            int percentage = (200 * this.bytesSend) / this.byteCounter;
            digipenData.digipenKit.digipenDataTransfer.onDigipenFirmwareUpdate(SettingsReturn.FIRMWARE_SENDING, percentage);
        }
    }

    /**
     * Builds the shared state for the given release by reading the version table; this must run
     * before setActualFirmware or any upgrade step.
     */
    void setActualSoftware(String appRelease) {
        firmwareState = new FirmwareState(appRelease);
    }

    /**
     * Runs the version decision for the firmware the pen reports and publishes the result to
     * deviceInformation.
     */
    void setActualFirmware(String actualFirmware) {
        firmwareState.setActualFirmware(actualFirmware);
    }

    /**
     * While fewer than five timeouts have been counted, it restarts from startFirmwareUpgrade;
     * after that it marks the checker done and reports TIMED_OUT. The count rises after the check,
     * so counts 0 to 4 restart, unless resetFirmwareUpgrade sets the count back to zero in
     * between.
     */
    @Override
    public void onTimeOut(String checkerName, int timeInMilliSeconds, int timeOutCounter) {
        Logger.log(false, "Restarting Firmware-Upgrade through time out (Lap " + timeOutCounter + ")");


        digipenData.digipenKit.digipenDataTransfer.onDigipenFirmwareUpdate(SettingsReturn.FIRMWARE_RESET, 0);

        if (this.g_timeOutCounter < 5) {
            this.startFirmwareUpgrade();
        } else {
            this.timeOutChecker.itIsDone(checkerName);
            digipenData.digipenKit.digipenDataTransfer.onDigipenFirmwareUpdate(SettingsReturn.TIMED_OUT, 0);
        }

        ++this.g_timeOutCounter;
    }

    /**
     * Holds the version decision for one app release: the firmwares and softwares the
     * semicolon-separated versions table knows, the firmwares this release supports, the newest
     * firmware in the pen's major line, the newest software for that firmware, the resulting state
     * and the loaded bundle.
     */
    private class FirmwareState {
        private String maxFirmware;
        private String maxSoftware;
        private String actualFirmware;
        private ArrayList<String> knownSoftwares;
        private ArrayList<String> knownFirmwares;
        private SettingsReturn state;
        private byte[] latestFirmwareSet;
        private boolean latestFirmwarePackageAvailable;
        private ArrayList<String> l_supportedFirmwares;
        private String appRelease;

        /**
         * Reads the versions resource three times, once per list, then points the outer
         * supportedFirmwares at the same list.
         */
        private FirmwareState(String appRelease) {
            this.knownSoftwares = new ArrayList<>();
            this.knownFirmwares = new ArrayList<>();
            this.l_supportedFirmwares = new ArrayList<>();
            this.appRelease = appRelease;
            this.knownFirmwares = this.getKnownFirmwares();
            this.knownSoftwares = this.getKnownSoftwares();
            this.l_supportedFirmwares = this.getSupportedFirmwares(appRelease);
            DigipenFirmware.this.supportedFirmwares = this.l_supportedFirmwares;
        }

        /**
         * The order matters: getMaxSoftware needs maxFirmware, and checkFirmware runs before
         * loadLatestFirmware, which may override the state with UPDATE_SOFTWARE when the resource
         * is missing. deviceInformation is written after both steps, so it sees that override.
         */
        void setActualFirmware(String actualFirmware) {
            this.actualFirmware = actualFirmware;
            this.maxFirmware = this.getMaxFirmware(actualFirmware);
            this.maxSoftware = this.getMaxSoftware();
            this.state = this.checkFirmware();
            this.latestFirmwarePackageAvailable = this.loadLatestFirmware(this.maxFirmware);

            digipenData.deviceInformation.firmwareState = state;
            digipenData.deviceInformation.latestFirmware = maxFirmware;
            digipenData.deviceInformation.latestSoftware = maxSoftware;

            if (this.state == SettingsReturn.UPDATE_FIRMWARE) {
                Logger.log(false, "FirmwareCheck: State: " + this.state.toString() + ", actual: " + actualFirmware + ", latest: " + this.maxFirmware);
            } else if (this.state == SettingsReturn.UPDATE_SOFTWARE) {
                Logger.log(false, "FirmwareCheck: State: " + this.state.toString() + ", actual: " + DigipenKit.REFERENCE_DATA_VERSION + ", latest: " + this.maxSoftware);
            } else {
                Logger.log(false, "FirmwareCheck: State: " + this.state.toString());
            }

        }

        /**
         * Maps a version to a resource name, so 1.3.0 becomes dp_fw_1_3_0. getIdentifier returns 0
         * for an unknown name, and openRawResource then throws NotFoundException, which forces
         * UPDATE_SOFTWARE; an IOException only marks the package unavailable.
         */
        private boolean loadLatestFirmware(String maxFirmware) {
            boolean isTheLatestPackageAvailable;
            maxFirmware = maxFirmware.replaceAll("\\.", "_");
            String firmwareName = "dp_fw_" + maxFirmware;
            Context context = DigipenFirmware.this.digipenData.digipenKit.context;

            try {
                InputStream ins = context.getResources().openRawResource(context.getResources().getIdentifier(firmwareName, "raw", context.getPackageName()));
                // The buffer is sized from available() and then filled with readFully.
                this.latestFirmwareSet = new byte[ins.available()];
                DataInputStream dis = new DataInputStream(ins);

                dis.readFully(this.latestFirmwareSet);
                dis.close();
                isTheLatestPackageAvailable = true;
            } catch (IOException e) {
                e.printStackTrace();
                isTheLatestPackageAvailable = false;
            } catch (Resources.NotFoundException e) {
                this.state = SettingsReturn.UPDATE_SOFTWARE;
                Logger.log(false, "FirmwareCheck: Firmware-package not found, please update the software");
                isTheLatestPackageAvailable = false;
            }

            return isTheLatestPackageAvailable;
        }

        /**
         * Returns UPDATE_SOFTWARE when this release supports nothing, whether the list is empty or
         * null. A bootloader revision of 0.0.0 or empty gives UPDATE_FIRMWARE. Otherwise the pen's
         * firmware must appear in the table, and the result depends on whether it equals
         * maxFirmware and whether the app release equals maxSoftware.
         */
        private SettingsReturn checkFirmware() {
            if (this.l_supportedFirmwares == null || this.l_supportedFirmwares.size() == 0) {
                return SettingsReturn.UPDATE_SOFTWARE;
            } else if (!Objects.equals(digipenData.deviceInformation.bootLoaderRevision, "0.0.0") && !Objects.equals(digipenData.deviceInformation.bootLoaderRevision, "")) {
                boolean firmwareCheck = false;

                for (String knownFirmwareVersion : this.knownFirmwares) {
                    if (Objects.equals(knownFirmwareVersion, this.actualFirmware)) {
                        firmwareCheck = true;
                        break;
                    }
                }

                // A firmware the table doesn't list can't be judged, so the app is asked to update
                // instead.
                if (!firmwareCheck) {
                    return SettingsReturn.UPDATE_SOFTWARE;
                } else if (Objects.equals(this.actualFirmware, this.maxFirmware)) {
                    // The pen is current, so the result is OK only if the app also runs the newest
                    // software paired with that firmware.
                    return Objects.equals(this.appRelease, this.maxSoftware) ? SettingsReturn.OK : SettingsReturn.UPDATE_SOFTWARE;
                } else {
                    // A newer firmware exists, but it is only offered when the app itself is on
                    // the newest matching software.
                    return Objects.equals(this.appRelease, this.maxSoftware) ? SettingsReturn.UPDATE_FIRMWARE : SettingsReturn.UPDATE_SOFTWARE;
                }
            } else {
                return SettingsReturn.UPDATE_FIRMWARE;
            }
        }

        /**
         * Picks the highest known firmware whose first part equals the pen's. For example, with
         * the pen on 1.2.3 and known 1.2.5, 1.3.0 and 2.0.0, the result is 1.3.0. With no
         * candidate it returns -1.-1.-1.
         */
        private String getMaxFirmware(String actualFirmware) {
            int maxSW = -1;
            int maxFW = -1;
            int maxBW = -1;
            Integer[] actualFirmwares = this.splitVersion(actualFirmware);
            ArrayList<Integer[]> allPossibleFirmwares = new ArrayList<>();

            for (String knownFirmware : this.knownFirmwares) {
                Integer[] tempFirmwares = this.splitVersion(knownFirmware);
                if (Objects.equals(tempFirmwares[0], actualFirmwares[0])) {
                    allPossibleFirmwares.add(tempFirmwares);
                }
            }

            for (Integer[] tempFirmwares : allPossibleFirmwares) {
                // Compares the three parts in order, most significant first; starting from -1
                // means the first candidate always wins.
                if (maxSW < tempFirmwares[0] || maxSW == tempFirmwares[0] && (maxFW < tempFirmwares[1] || maxFW == tempFirmwares[1] && maxBW < tempFirmwares[2])) {
                    maxSW = tempFirmwares[0];
                    maxFW = tempFirmwares[1];
                    maxBW = tempFirmwares[2];
                }
            }

            return maxSW + "." + maxFW + "." + maxBW;
        }

        /**
         * Picks the highest software version whose column in the table marks maxFirmware as
         * supported; with none it returns -1.-1.-1.
         */
        private String getMaxSoftware() {
            int maxSW = -1;
            int maxFW = -1;
            int maxBW = -1;
            ArrayList<Integer[]> allPossibleSoftwares = new ArrayList<>();

            for (String knownSoftware : this.knownSoftwares) {
                if (this.crossCheckFirmwares(this.maxFirmware, knownSoftware)) {
                    allPossibleSoftwares.add(this.splitVersion(knownSoftware));
                }
            }

            for (Integer[] tempSoftwares : allPossibleSoftwares) {
                if (maxSW < tempSoftwares[0] || maxSW == tempSoftwares[0] && (maxFW < tempSoftwares[1] || maxFW == tempSoftwares[1] && maxBW < tempSoftwares[2])) {
                    maxSW = tempSoftwares[0];
                    maxFW = tempSoftwares[1];
                    maxBW = tempSoftwares[2];
                }
            }

            return maxSW + "." + maxFW + "." + maxBW;
        }

        /**
         * Rereads the table for each software it checks; a null list from a failed read counts as
         * not supported.
         */
        private boolean crossCheckFirmwares(String firmware, String software) {
            ArrayList<String> supportedFirmwares = this.getSupportedFirmwares(software);
            if (supportedFirmwares != null) {
                for (String supportedFirmware : supportedFirmwares) {
                    if (Objects.equals(supportedFirmware, firmware)) {
                        return true;
                    }
                }
            }

            return false;
        }

        /**
         * Firmware versions are the first field of each row after the header that has at least two
         * fields; an IOException gives null instead of a partial list.
         */
        private ArrayList<String> getKnownFirmwares() {
            BufferedReader br = null;
            String line = null;
            int lineNr = 0;
            ArrayList<String> firmwares = new ArrayList<>();

            try {
                Context context = DigipenFirmware.this.digipenData.digipenKit.context;
                InputStream ins = context.getResources().openRawResource(context.getResources().getIdentifier("versions", "raw", context.getPackageName()));
                br = new BufferedReader(new InputStreamReader(ins));

                // the first line is the header, every other line starts with a firmware version
                while((line = br.readLine()) != null) {
                    String[] valuesSplitted = line.split(";");
                    if (lineNr != 0 && valuesSplitted.length > 1) {
                        firmwares.add(valuesSplitted[0]);
                    }

                    ++lineNr;
                }
            } catch (IOException e) {
                return null;
            } finally {
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException closeException) {
                        closeException.printStackTrace();
                    }
                }

            }

            return firmwares;
        }

        /**
         * Only the header line contributes: every column after the first is taken as a software
         * version, in column order.
         */
        private ArrayList<String> getKnownSoftwares() {
            BufferedReader br = null;
            String line = null;
            int lineNr = 0;
            ArrayList<String> softwares = new ArrayList<>();

            try {
                Context context = DigipenFirmware.this.digipenData.digipenKit.context;
                InputStream ins = context.getResources().openRawResource(context.getResources().getIdentifier("versions", "raw", context.getPackageName()));
                br = new BufferedReader(new InputStreamReader(ins));

                // software versions are the header columns after the first one
                while((line = br.readLine()) != null) {
                    String[] valuesSplitted = line.split(";");
                    if (lineNr == 0) {
                        int valueCounter = 0;

                        for (String valueName : valuesSplitted) {
                            if (valueCounter > 0) {
                                softwares.add(valueName);
                            }

                            ++valueCounter;
                        }
                    }

                    ++lineNr;
                }
            } catch (IOException e) {
                return null;
            } finally {
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException closeException) {
                        closeException.printStackTrace();
                    }
                }

            }

            return softwares;
        }

        /**
         * Maps header names to column indexes, then collects the first field of every row whose
         * cell in the release's column equals FIRMWARE_QUALIFIER.
         */
        private ArrayList<String> getSupportedFirmwares(String releaseNr) {
            BufferedReader br = null;
            String line = null;
            int lineNr = 0;
            ArrayList<String> firmwares = new ArrayList<>();
            HashMap<String, Integer> softwareHeadline = new HashMap<>();

            try {
                Context context = DigipenFirmware.this.digipenData.digipenKit.context;
                InputStream ins = context.getResources().openRawResource(context.getResources().getIdentifier("versions", "raw", context.getPackageName()));
                br = new BufferedReader(new InputStreamReader(ins));

                while((line = br.readLine()) != null) {
                    String[] valuesSplitted = line.split(";");
                    int valueCounter;
                    int index;
                    if (lineNr == 0) {
                        valueCounter = 0;

                        for (String valueName : valuesSplitted) {
                            softwareHeadline.put(valueName, valueCounter);
                            ++valueCounter;
                        }
                    } else if (valuesSplitted.length > 1) {
                        // a firmware is supported if the column of this release is marked
                        valueCounter = 0;
                        // For a release missing from the header, get returns null and unboxing it
                        // throws; the broad catch then turns that into a null result.
                        index = softwareHeadline.get(releaseNr);
                        // Rows too short to reach the release's column are skipped.
                        if (valueCounter <= index && index <= valuesSplitted.length - 1) {
                            for (String valueName : valuesSplitted) {
                                if (valueCounter == index && Objects.equals(valueName, DigipenFirmware.this.FIRMWARE_QUALIFIER)) {
                                    firmwares.add(valuesSplitted[0]);
                                    break;
                                }

                                ++valueCounter;
                            }
                        }
                    }

                    ++lineNr;
                }
            } catch (Exception e) {
                return null;
            } finally {
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException closeException) {
                        closeException.printStackTrace();
                    }
                }

            }

            return firmwares;
        }

        /**
         * Turns "1.3.0" into {1, 3, 0}; it needs at least three dot-separated parts, and a
         * non-numeric part makes parseInt throw NumberFormatException.
         */
        private Integer[] splitVersion(String firmware) {
            String[] firmwaresText = firmware.split("\\.");
            String sw = firmwaresText[0];
            String fw = firmwaresText[1];
            String bw = firmwaresText[2];
            return new Integer[]{Integer.parseInt(sw), Integer.parseInt(fw), Integer.parseInt(bw)};
        }
    }

    /**
     * Parses a bundle laid out as a 4-byte preamble, a 4-byte CRC, 3 version bytes, then repeated
     * blocks of a 5-byte firmware header followed by that firmware's data.
     */
    private class FirmwareSet {
        private Firmware firmware;
        private boolean crcIsOk = false;
        private byte[] knownPreamble;
        private boolean preambleIsOk;
        private ArrayList<Firmware> firmwarePackages;
        private final int SIZE_OF_PACKAGE_HEADER;
        private final int SIZE_OF_FIRMWARE_HEADER;
        private byte[] firmwareSet;
        private byte[] preamble;
        private byte[] calculatedCRC;
        private byte[] crc;
        private byte[] version;
        private byte[] firmwareMetaData;

        /**
         * All header fields are read before validation, so the bundle must be at least 11 bytes
         * long. The first firmware header is only read once both checks pass.
         */
        private FirmwareSet(byte[] firmwareSet) {
            this.knownPreamble = hexStringToByteArray("FF424242");
            this.preambleIsOk = false;
            this.firmwarePackages = new ArrayList<>();
            this.SIZE_OF_PACKAGE_HEADER = 11;
            this.SIZE_OF_FIRMWARE_HEADER = 5;
            this.firmwareSet = firmwareSet;
            this.preamble = this.getPreamble();
            this.calculatedCRC = this.getCalculatedCRC();
            this.crc = this.getCRC();
            this.version = this.getVersion();
            // Arrays.equals compares contents, so the flags depend on byte values, not array
            // identity.
            if (Arrays.equals(this.crc, this.calculatedCRC)) {
                this.crcIsOk = true;
            }

            if (Arrays.equals(this.preamble, this.knownPreamble)) {
                this.preambleIsOk = true;
            }

            if (this.preambleIsOk && this.crcIsOk) {
                this.firmwareMetaData = this.getFirmwareMetaData(11);
            }

        }

        /**
         * The stored CRC field is zeroed on a clone, so the bundle itself keeps its stored value
         * for getCRC.
         */
        private byte[] getCalculatedCRC() {
            CRC32 crc32 = new CRC32();
            byte[] firmwareForCRC = firmwareSet.clone();
            // the stored CRC field is zeroed before calculating
            firmwareForCRC[4] = 0;
            firmwareForCRC[5] = 0;
            firmwareForCRC[6] = 0;
            firmwareForCRC[7] = 0;
            crc32.update(firmwareForCRC);
            long checksum = crc32.getValue();
            // A CRC32 value fits in the low 32 bits of the long; bytes 4 to 7 of its big-endian
            // form give the checksum in big-endian order, the same order as the stored bytes.
            byte[] rawCRC = ByteBuffer.allocate(8).putLong(checksum).array();
            byte[] crc4Byte = new byte[4];
            System.arraycopy(rawCRC, 4, crc4Byte, 0, 4);
            return crc4Byte;
        }

        private byte[] getCRC() {
            return new byte[]{this.firmwareSet[4], this.firmwareSet[5], this.firmwareSet[6], this.firmwareSet[7]};
        }

        private byte[] getPreamble() {
            return new byte[]{this.firmwareSet[0], this.firmwareSet[1], this.firmwareSet[2], this.firmwareSet[3]};
        }

        /**
         * Copies a 5-byte firmware header: one type byte followed by four size bytes.
         */
        private byte[] getFirmwareMetaData(int startPoint) {
            return new byte[]{this.firmwareSet[startPoint], this.firmwareSet[startPoint + 1], this.firmwareSet[startPoint + 2], this.firmwareSet[startPoint + 3], this.firmwareSet[startPoint + 4]};
        }

        private byte[] getVersion() {
            return new byte[]{this.firmwareSet[8], this.firmwareSet[9], this.firmwareSet[10]};
        }

        /**
         * Walks the blocks starting from the header read in the constructor, stopping once the
         * next start point reaches the end of the bundle.
         */
        private void getFirmwares() {
            int nextStartPoint = 0;
            int filesizeCounter = 0;

            int counter;
            for (counter = 1; nextStartPoint < this.firmwareSet.length; ++counter) {

                this.firmware = new Firmware(this.firmwareMetaData);
                byte[] firmware = new byte[this.firmware.sizeI];
                // The data of block n starts after the bundle header (11), n firmware headers of 5
                // bytes, and all earlier data. With a first firmware of 100 bytes, its data is at
                // 16 to 115, the next header at 116 and its data at 121.
                System.arraycopy(this.firmwareSet, counter * 5 + 11 + filesizeCounter, firmware, 0, this.firmware.sizeI);
                this.firmware.setFirmwareData(firmware);
                this.firmwarePackages.add(this.firmware);
                filesizeCounter += this.firmware.sizeI;
                nextStartPoint = counter * 5 + 11 + filesizeCounter;
                // The next header is only read while bytes remain; otherwise the loop condition
                // ends the walk.
                if (this.firmwareSet.length > nextStartPoint) {
                    this.firmwareMetaData = this.getFirmwareMetaData(nextStartPoint);
                }
            }

        }
    }

    /**
     * One firmware from the bundle: its header fields, its data, the data cut into packets, and an
     * XOR checksum.
     */
    private class Firmware {
        byte type;
        byte[] size;
        int sizeI;
        byte[] firmware;
        byte crc;
        byte[] firmwareData;

        private ArrayList<byte[]> firmwarePackages;

        /**
         * The passed header must hold at least five bytes; type and size are read from it here,
         * before setFirmwareData appends the data.
         */
        private Firmware(byte[] firmware) {
            this.firmwarePackages = new ArrayList<>();
            this.firmware = firmware;
            this.type = getType();
            this.size = getSize();
            // ByteBuffer reads big-endian by default, so 00 00 01 F4 gives 500.
            this.sizeI = ByteBuffer.wrap(this.size).getInt();
        }

        /**
         * After this call the firmware field holds header plus data, while firmwareData holds the
         * data alone, and both the packets and the checksum are built from the data.
         */
        void setFirmwareData(byte[] firmwareData) {
            this.firmwareData = firmwareData;
            this.firmware = concat(this.firmware, firmwareData);
            this.getFirmwarePackages();
            this.crc = getCRC();
        }

        /**
         * Cuts the data into MAX_PACKAGE_SIZE chunks; 500 bytes give packets of 240, 240 and 20,
         * and zero bytes give no packets at all.
         */
        private void getFirmwarePackages() {
            int length = this.sizeI;
            int byteCounterPackages = 0;

            while(length > 0) {
                int packageSize;
                if (length < MAX_PACKAGE_SIZE) {
                    packageSize = length;
                } else {
                    packageSize = MAX_PACKAGE_SIZE;
                }

                byte[] bPackage = new byte[packageSize];
                // Totals go to the outer instance, so they cover every firmware of the bundle.
                DigipenFirmware.this.byteCounter += packageSize;
                System.arraycopy(this.firmwareData, byteCounterPackages, bPackage, 0, packageSize);
                byteCounterPackages += packageSize;
                length -= packageSize;
                this.firmwarePackages.add(bPackage);
            }

            DigipenFirmware.this.packageCounter += this.firmwarePackages.size();
            Logger.log(false, "File loaded: " + this.sizeI + " bytes splitted in " + this.firmwarePackages.size() + " packages");
        }

        // XOR checksum over the firmware data, starting with 0xFF
        private byte getCRC() {
            // For data 01 02 this gives FF ^ 01 ^ 02 = FC; the byte cast keeps the low 8 bits, so
            // sign extension of negative bytes doesn't change the result.
            int crc = 255;

            for (byte b : this.firmwareData) {
                crc ^= b;
            }

            return (byte)crc;
        }

        /**
         * Size bytes sit at header offsets 1 to 4, in big-endian order.
         */
        private byte[] getSize() {
            return new byte[]{this.firmware[1], this.firmware[2], this.firmware[3], this.firmware[4]};
        }

        private byte getType() {
            return this.firmware[0];
        }

        /**
         * Returns a new array holding a followed by b; neither input is changed.
         */
        private byte[] concat(byte[] a, byte[] b) {
            int aLen = a.length;
            int bLen = b.length;
            byte[] c = new byte[aLen + bLen];
            System.arraycopy(a, 0, c, 0, aLen);
            System.arraycopy(b, 0, c, aLen, bLen);
            return c;
        }
    }

    /**
     * Reads two hex digits per byte, high nibble first, so "0A1B" gives {0x0A, 0x1B}.
     */
    private static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];

        for(int i = 0; i < len; i += 2) {
            data[i / 2] = (byte)((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
        }

        return data;
    }
}
