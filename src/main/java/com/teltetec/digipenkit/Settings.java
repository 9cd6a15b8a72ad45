/*
 * Sends settings commands to the pen over Bluetooth GATT, keeps the current data mask, and routes
 * the pen's replies to the current state of the kit's state machine. Each sendSettingsTransaction
 * overload turns its argument into payload bytes and passes them to settingsTransaction. That
 * method builds a frame with a checksum, stores a Transaction under the current id in
 * digipenKit.transactions, and hands the frame to writeSettingTransition, which advances the id
 * only once a write has started. checkDigipenSettingRequest later takes the pen's answer together
 * with its stored Transaction and calls either the matching on_ handler or
 * sendSettingsChangeError. saveMask sets the mask string and maskValues, which the SET_ODR check
 * and the rate getters then read.
 */
package com.teltetec.digipenkit;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class Settings {
    /**
     * Length of the bit-string form of a mask: eight bytes of eight bits each, which is the length
     * checkMask expects back from calculateMask.
     */
    private static final int MASK_MAX_LENGTH = 64;
    /* ALL Errors and Return Values. */
    public enum SettingsReturn {
        OK,                         /* Every thing OK. */
        INIT_ERROR,                 /* Initialise never done. */
        INIT_ERROR_GATT,            /* GATT Error for Settings. */
        INIT_ERROR_SERVICE,         /* Service Error for Settings. */
        INIT_ERROR_CHARACTERISTIC,  /* Characteristic Error for Settings. */
        TIMED_OUT,                  /* Semaphore got timed out. */
        PAYLOAD_TOO_BIG,            /* Payload is longer as MAX Payload length. */
        WRITE_ERROR,                /* Error during Writing to .*/
        CHANNEL_BUSY,               /* Error occurred, because setting channel is busy. TODO: Check if needed ? */
        MASK_LENGTH_MISMATCH,       /* Mask Length does not match. */
        MASK_IS_NULL,               /* Mask is NULL. */
        MASK_STRUCTURE_ERROR,       /* Mask is not xxxx_xxxx */
        ODR_MASK_MATCH_ERROR,       /* Mask and Sample Rate does not match. */
        NO_CALIBRATION_DATA_SET,    /* Drawing can not be started, because calibration is missing. */
        CALIBRATION_DATA_IS_NULL,   /* Calibration Data is NULL. */
        BATTERY_TOO_LOW,            /* Battery Voltage is to low. */
        FIRMWARE_INIT,              /* Firmware Update starts. */
        FIRMWARE_SENDING,           /* Firmware is sending. */
        FIRMWARE_WAITING,           /* Firmware is waiting. Wait on ACK / NACK. */
        FIRMWARE_ENDED,             /* Firmware send finished. */
        FIRMWARE_RESET,             /* Firmware needs reset after writing. */
        UPDATE_SOFTWARE,            /* Update the APK to the newest version */
        UPDATE_FIRMWARE,            /* Update the Firmware to the newest version. */
        FIRMWARE_NOT_AVAILABLE,     /* Update is not available, e.g. because local error. */
        FIRMWARE_IS_LATEST          /* Update is not required, because firmware is up to date. */
    }
    /**
     * Command ids. settingsTransaction writes the id into byte 2 of each outgoing frame, and
     * checkDigipenSettingRequest switches on the id kept in the matching Transaction to pick the
     * handler for the reply.
     */
    public static final int GET_MASK = 1;                               // Get neues Mask;
    public static final int SET_MASK = 2;                               // Set neues Mask;
    public static final int GET_CALIB = 3;                              // Get neue Calibration Data (Koordinaten);
    public static final int SET_CALIB = 4;                              // Set neue Calibration Data (Koordinaten);
    public static final int GET_BLE_NAME = 5;                           // Get neue Bluetooth Name;
    public static final int SET_BLE_NAME = 6;                           // Set neue Bluetooth Name;
    public static final int EN_LD_MODE = 7;                             // Enable Low Data Mode;
    public static final int DIS_LD_MODE = 8;                            // Disable Low Data Mode;

    public static final int EN_DS_MODE = 9;                             // Enable Deep Sleep Mode;
    public static final int DIS_DS_MODE = 10;                           // Disable Deep Sleep Mode;
    public static final int START_STREAM = 11;                          // Start Messtream;
    public static final int STOP_STREAM = 12;                           // Stop Messtream;
    public static final int SHUT_DOWN = 13;                             // Pen wird ausgeschaltet;
    public static final int GET_ODR = 14;                               // Get neue Data und Mask Rate;
    public static final int SET_ODR = 15;                               // Set neue Data and Mask Rate;
    public static final int ENTER_FIRMWARE_UPGRADE = 16;                // Enter Firmware Update;
    public static final int SEND_FIRMWARE_PACKAGE = 17;                 // Send Firmware Package;
    public static final int LEAVE_FIRMWARE_UPGRADE = 18;                // Leave Firmware Update;
    public static final int GET_LOG = 19;                               // Get Log Data;
    public static final int GET_PANIC_MSG = 22;                         // Get Last Panic Message;
    public static final int GET_SERIAL = 25;                            // Get Serial Number des Geräts;
    public static final int GET_VER = 26;                               // Get Hardware Version;
    public static final int GET_CONTROL = 27;                           // Get Control Commands
    public static final int SET_CONTROL = 28;                           // Set Control Commands
    public static final int GET_SF_VER = 29;                            // Get Software Version;
    public static final int NO_IMPLEMENTATION_FOUND = -1;               // If no Implementation found.
    public static final int CALIBRATION_INIT_FINISHED = 99;             // Calibration Complete Init Finished.

    /**
     * Shared kit object that gives access to the GATT connection, the pending transaction table,
     * the current state machine state, the mask slot list and the Android context used for error
     * strings.
     */
    private DigipenKit digipenKit;

    /**
     * Bit string of the last mask given to saveMask, 64 characters of '0' and '1'. It stays empty
     * until then and is what getMask returns.
     */
    String mask = "";
    private char[] maskArray = null;
    /**
     * Id written into byte 1 of the next frame. It moves only after a settings write has started,
     * running from 0 to 251 and then back to 0.
     */
    private int TRANSACTION_ID = 0;
    int sampleRate = 0;
    /**
     * Number of '1' bits in the last saved mask. The SET_ODR check, getDataRateFromMask and
     * getValueRate all depend on it.
     */
    int maskValues = 0;

    public Settings(DigipenData digipenData) {
        this.digipenKit = digipenData.digipenKit;
    }

    /* Converts a binary mask string into up to 8 bytes, 8 bits per byte. */
    byte[] calculateMask(String mask) {
        // Splits the string into 8-character chunks from the left and parses each chunk in base 2
        // into one byte, keeping at most 8 bytes. Example: "1100000011" gives "11000000" → 0xC0
        // and "11" → 3, since a short last chunk is read as a plain number and so lands
        // right-aligned; the other six bytes stay 0. A character other than 0 or 1 makes parseInt
        // throw NumberFormatException.
        List<String> parts = new ArrayList<>();
        byte[] payload = new byte[8];
        int counter = 0;
        for (int i = 0; i < mask.length(); i += 8) {
            parts.add(mask.substring(i, Math.min(i + 8, mask.length())));
        }
        for (String mask_part : parts) {
            if (counter < 8) {
                int value = Integer.parseInt(mask_part, 2);
                payload[counter] = (byte) value;
                counter ++;
            }
        }
        return payload;
    }

    /**
     * Reverse of the string version. Each of the first eight bytes is masked with 0xFF so that a
     * negative byte such as -64 reads as 192. The value is then written in binary and left-padded
     * with zeros to 8 characters, e.g. 3 → "00000011", so the result is always 64 characters. An
     * array shorter than eight bytes throws ArrayIndexOutOfBoundsException, and bytes past the
     * eighth are ignored.
     */
    String calculateMask(byte[] mask) {
        String mask_a = String.format("%8s", Integer.toBinaryString(mask[0] & 0xFF)).replace(' ', '0');
        String mask_b = String.format("%8s", Integer.toBinaryString(mask[1] & 0xFF)).replace(' ', '0');
        String mask_c = String.format("%8s", Integer.toBinaryString(mask[2] & 0xFF)).replace(' ', '0');
        String mask_d = String.format("%8s", Integer.toBinaryString(mask[3] & 0xFF)).replace(' ', '0');
        String mask_e = String.format("%8s", Integer.toBinaryString(mask[4] & 0xFF)).replace(' ', '0');
        String mask_f = String.format("%8s", Integer.toBinaryString(mask[5] & 0xFF)).replace(' ', '0');
        String mask_g = String.format("%8s", Integer.toBinaryString(mask[6] & 0xFF)).replace(' ', '0');
        String mask_h = String.format("%8s", Integer.toBinaryString(mask[7] & 0xFF)).replace(' ', '0');
        return mask_a + mask_b + mask_c + mask_d + mask_e + mask_f + mask_g + mask_h;
    }

    public SettingsReturn sendSettingsTransaction(int command, String payload) {
        // The payload is the string's bytes in the platform default charset, so a non-ASCII
        // character can use more than one byte of the 253-byte limit.
        return settingsTransaction(command, payload.getBytes());
    }

    public SettingsReturn sendSettingsTransaction(int command) {
        // A command without a payload becomes a frame of just the four header bytes and the
        // checksum byte.
        return settingsTransaction(command, new byte[0]);
    }

    /**
     * Each float is packed as four little-endian bytes in array order, so 1.0f becomes 00 00 80
     * 3F. At most 63 floats fit under the 253-byte limit; 64 floats return PAYLOAD_TOO_BIG.
     */
    public SettingsReturn sendSettingsTransaction(int command, float[] littleEndian) {
        int valuePerCoordinate = 4;
        byte b[] = null;
        byte[] bigEndian = new byte[littleEndian.length * valuePerCoordinate];
        int counter = 0;
        for (float v : littleEndian) {
            b = new byte[valuePerCoordinate];
            ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).putFloat(v);
            System.arraycopy(b, 0, bigEndian, counter, valuePerCoordinate);
            counter += valuePerCoordinate;
        }
        return settingsTransaction(command, bigEndian);
    }

    public SettingsReturn sendSettingsTransaction(int command, byte value) {
        /* SPECIAL CASE!
         * Data rate must match the number of values in the mask. */
        if(command == Settings.SET_ODR) {
            // For SET_ODR the value must equal the rate derived from maskValues: 0 to 10 needs 12,
            // 11 to 20 needs 6, and above 20 compatibleMask stays 0. Example: with 15 mask values
            // and a value of 12, the error is reported, ODR_MASK_MATCH_ERROR is returned and
            // nothing is written. Unlike getDataRateFromMask, a maskValues of 0 expects 12 here.
            byte compatibleMask = 0;
            if( this.maskValues <= 10) {
                compatibleMask = 12;
            } else if (this.maskValues > 10 && this.maskValues <= 20) {
                compatibleMask = 6;
            }
            if(compatibleMask != value) {
                sendSettingsChangeError(command, "", R.string.error_sample_rate_not_matching_mask);
                return SettingsReturn.ODR_MASK_MATCH_ERROR;
            } else {
                return settingsTransaction(command, ByteBuffer.allocate(1).put(value).array());
            }
        } else {
            // Every other command sends the byte as a one-byte payload.
            return settingsTransaction(command, ByteBuffer.allocate(1).put(value).array());
        }
    }

    public SettingsReturn sendSettingsTransaction(int command, byte[] value) {
        return settingsTransaction(command, value);
    }

    /**
     * Frame layout: [0] header 42, [1] transaction id, [2] command, [3] payload length, then the
     * payload, then one checksum byte, for payloadLength + 5 bytes in total.
     */
    private SettingsReturn settingsTransaction(int cmdId, byte[] payload) {

        int payloadLength = payload.length;
        // The length is checked before anything is built or stored, so an oversized call leaves
        // the id and the transaction table unchanged.
        if (payloadLength > 253) {
            return SettingsReturn.PAYLOAD_TOO_BIG;
        }
        Transaction trans;
        int header = 42;
        byte respId = 0;
        // The cast keeps the low eight bits, so a length of 253 is stored as -3, bit pattern 0xFD.
        byte length = (byte)payloadLength;   // Payload length.
        byte[] transaction = new byte[payloadLength + 5];
        transaction[0] = (byte)header;
        transaction[1] = (byte)TRANSACTION_ID;
        transaction[2] = (byte)cmdId;
        transaction[3] = length;

        int c;
        for(c = 4; c < payloadLength + 4; ++c) {
            transaction[c] = payload[c - 4];
        }

        // The checksum is 255 XORed with every byte from the header through the last payload byte.
        // The signed bytes sign-extend into the int, but only the low eight bits survive the cast.
        // Example: id 0 and START_STREAM with no payload gives 255^42=213, ^0, ^11=222, ^0 → 0xDE,
        // so the frame is 2A 00 0B 00 DE.
        int crc = 255;
        for(int i = 0; i < payloadLength + 4; ++i) {
            crc ^= transaction[i];
        }

        // After the copy loop, c equals payloadLength + 4, which is the last slot of the frame.
        transaction[c] = (byte)crc;
        trans = new Transaction((byte)header, (byte)TRANSACTION_ID, (byte)cmdId, respId, length, payload, (byte)crc);
        // The record is stored under the current id before the write, so the reply handler can
        // find it. If the write then fails, the id does not advance and the next command is stored
        // under the same id.
        digipenKit.transactions.put(TRANSACTION_ID, trans);

        return writeSettingTransition(digipenKit.mGatt, transaction);
    }

    /* This function is for basic Settings commands. */
    private SettingsReturn writeSettingTransition(BluetoothGatt mGatt, byte[] byteSettings) {
        // Checks the GATT object, the HID service and the settings characteristic in turn. Each
        // missing level is reported through the current state's errorCallback and gets its own
        // return code. WRITE_ERROR is left only when writeCharacteristic says the write could not
        // be started.
        SettingsReturn ret = SettingsReturn.WRITE_ERROR;
        /* Gatt Exists? */
        if (mGatt == null) {
            digipenKit.digipenKitFSM.actualState.errorCallback(null,
                    digipenKit.context.getString(R.string.error_lost_connection));
            return SettingsReturn.INIT_ERROR_GATT;
        }

        /* Gatt Service Exists? */
        BluetoothGattService gattService = mGatt.getService(digipenKit.SERVICE_HID);
        if(gattService == null) {
            digipenKit.digipenKitFSM.actualState.errorCallback(null,
                    digipenKit.context.getString(R.string.error_service_not_found));
            return SettingsReturn.INIT_ERROR_SERVICE;
        }

        /* Gatt Service Characteristic Exists? */
        BluetoothGattCharacteristic mCharSettings = gattService.getCharacteristic(digipenKit.CHAR_SETTINGS);
        if(mCharSettings == null) {
            digipenKit.digipenKitFSM.actualState.errorCallback(null,
                    digipenKit.context.getString(R.string.error_reading_char_mask));
            return SettingsReturn.INIT_ERROR_CHARACTERISTIC;
        }

        Boolean result;
        mCharSettings.setValue(byteSettings);
        // A true result only means the write was started. The pen's ACK arrives later through
        // checkDigipenSettingRequest, so OK here does not mean the pen accepted the command.
        result = mGatt.writeCharacteristic(mCharSettings);
        if(result) {
            // At 251 the id wraps to 0, so every id fits one unsigned byte.
            if(TRANSACTION_ID > 250) {
                TRANSACTION_ID = 0;
            } else {
                TRANSACTION_ID++;
            }
            ret = SettingsReturn.OK;
        }
        return ret;
    }

    /* This function is only for Firmware Update.
     Service: HID Characteristic: HID */
    SettingsReturn writeFirmwareTransition(BluetoothGatt mGatt, byte[] byteSettings) {
        // Makes the same checks as writeSettingTransition but writes to the HID characteristic.
        // The bytes go out as given, with no framing, no transaction record and no change to the
        // id.
        SettingsReturn ret = SettingsReturn.WRITE_ERROR;
        /* Gatt Exists? */
        if (mGatt == null) {
            digipenKit.digipenKitFSM.actualState.errorCallback(null,
                    digipenKit.context.getString(R.string.error_lost_connection));
            return SettingsReturn.INIT_ERROR_GATT;
        }

        /* Gatt Service Exists? */
        BluetoothGattService gattService = mGatt.getService(digipenKit.SERVICE_HID);

        if(gattService == null) {
            digipenKit.digipenKitFSM.actualState.errorCallback(null,
                    digipenKit.context.getString(R.string.error_service_not_found));
            return SettingsReturn.INIT_ERROR_SERVICE;
        }

        /* Gatt Service Characteristic Exists? */
        BluetoothGattCharacteristic mCharSettings = gattService.getCharacteristic(digipenKit.CHAR_HID);

        if(mCharSettings == null) {
            digipenKit.digipenKitFSM.actualState.errorCallback(null,
                    digipenKit.context.getString(R.string.error_reading_char_mask));
            return SettingsReturn.INIT_ERROR_CHARACTERISTIC;
        }

        Boolean result;
        mCharSettings.setValue(byteSettings);
        result = mGatt.writeCharacteristic(mCharSettings);

        if(result) {
            ret = SettingsReturn.OK;
        }

        return ret;
    }

    public boolean changeMask(String bitMask) {
        // The current state machine state decides what a mask change does, and its result is
        // returned unchanged.
        return digipenKit.digipenKitFSM.actualState.on_changeMask(bitMask);
    }

    public String getMask() {
        return mask;
    }

    byte getDataRateFromMask() {
        // Maps maskValues to a rate byte: 0 → 0, 1 to 10 → 12, 11 to 20 → 6, above 20 → 0.
        byte value = 0;
        if(this.maskValues != 0) {
            if( this.maskValues <= 10) {
                value = 12;
            } else if(this.maskValues > 10 && this.maskValues <=20) {
                value = 6;
            }
        }
        return value;
    }

    SettingsReturn checkMask(byte[] new_mask) {
        // Only the array length decides the result. For eight bytes calculateMask always yields 64
        // characters, so MASK_LENGTH_MISMATCH comes from any other length.
        if(new_mask.length == 8) {
            String mask = calculateMask(new_mask);
            if(mask.length() != MASK_MAX_LENGTH) {
                return SettingsReturn.MASK_LENGTH_MISMATCH;
            } else {
                return SettingsReturn.OK;
            }
        }
        return SettingsReturn.MASK_LENGTH_MISMATCH;
    }

    void saveMask(byte[] new_mask) {
        // The count is zeroed and maskList is rebuilt, so both match the new mask. For each '1' at
        // position c, the slot number of description entry c is appended, using the SF20 numbering
        // for firmware revision 2.7.0 or later. Example: first byte 0xC0 and the rest 0 add the
        // slots of entries 0 and 1, and maskValues ends at 2. The description list needs an entry
        // for every set position, or indexing throws.
        this.maskValues = 0;
        this.mask = calculateMask(new_mask);
        this.maskArray = this.mask.toCharArray();
        digipenKit.maskList.clear();
        DigipenDataElement[] mDigipenDataElement = digipenKit.streamData.getDescriptionList();

        int c = 0;
        for (char a: this.maskArray) {
            if(Character.toString(a).equals("1")) {
                // TODO Check if different firmware version is important
                if(Version.compare(digipenKit.digipenData.deviceInformation.firmwareRevision, "2.7.0") >= 0) {
                    digipenKit.maskList.add(mDigipenDataElement[c].getSlotNr_SF20());
                } else {
                    digipenKit.maskList.add(mDigipenDataElement[c].getSlotNr());
                }
                this.maskValues++;
            }
            c++;
        }
    }

    /* Key Concept
     * Here a message has gotten through from Digipen Kit.
     * it will be checked which state is actual and check the state actual state what to do with the message. */
    void checkDigipenSettingRequest (BluetoothGatt mGatt, byte[] settingAnswer, Transaction transaction) {
        // In the answer, byte 2 holds the response code where the request held the command, so the
        // command is taken from the stored Transaction. The payload is extracted before the
        // switch, so an answer shorter than five bytes throws even for a negative reply.
        byte resp_id = settingAnswer[2];
        transaction.setResp_id(resp_id);
        byte[] payload = getPayload(settingAnswer);
        int command = transaction.getCmd_id();
        // In each case, RESPOND_ACK calls the current state's matching handler, which for read
        // commands also gets the payload. Any other code goes to sendSettingsChangeError with the
        // command and a case-specific message. Commands with no case here, such as GET_SERIAL,
        // GET_VER or GET_PANIC_MSG, reach the default branch.
        switch (command) {
            case GET_MASK:
                if(transaction.getResp_id() == Transaction.RESPOND_ACK) {
                    digipenKit.digipenKitFSM.actualState.on_getMask(command, payload);
                } else {
                    sendSettingsChangeError(command, getMask(),R.string.error_reading_mask);
                }
                break;
            case SET_MASK:
                if(transaction.getResp_id() == Transaction.RESPOND_ACK) {
                    digipenKit.digipenKitFSM.actualState.on_setMask(command);
                } else {
                    sendSettingsChangeError(command, getMask(),R.string.error_writing_mask);
                }
                break;
            case GET_CALIB:
                if(transaction.getResp_id() == Transaction.RESPOND_ACK) {
                    digipenKit.digipenKitFSM.actualState.on_getCalib(command, payload);
                } else {
                    sendSettingsChangeError(command, "",R.string.error_get_calib);
                }
                break;
            case SET_CALIB:
                if(transaction.getResp_id() == Transaction.RESPOND_ACK) {
                    digipenKit.digipenKitFSM.actualState.on_setCalib(command);
                } else {
                    sendSettingsChangeError(command, "",R.string.error_set_calib);
                }
                break;
            case GET_BLE_NAME:
                if(transaction.getResp_id() == Transaction.RESPOND_ACK) {
                    digipenKit.digipenKitFSM.actualState.on_getBleName(command, payload);
                } else {
                    sendSettingsChangeError(command, "",R.string.error_read_ble_name);
                }
                break;
            case SET_BLE_NAME:
                if(transaction.getResp_id() == Transaction.RESPOND_ACK) {
                    digipenKit.digipenKitFSM.actualState.on_setBleName(command, mGatt);
                } else {
                    sendSettingsChangeError(command, "",R.string.error_set_ble_name);
                }
                break;
            case EN_LD_MODE:
                if(transaction.getResp_id() == Transaction.RESPOND_ACK) {
                    digipenKit.digipenKitFSM.actualState.on_enLdMode(command);
                } else {
                    sendSettingsChangeError(command, "",R.string.error_en_ld_mode);
                }
                break;
            case DIS_LD_MODE:
                if(transaction.getResp_id() == Transaction.RESPOND_ACK) {
                    digipenKit.digipenKitFSM.actualState.on_disLdMode(command);
                } else {
                    sendSettingsChangeError(command, "",R.string.error_dis_ld_mode);
                }
                break;
            case EN_DS_MODE:
                if(transaction.getResp_id() == Transaction.RESPOND_ACK) {
                    digipenKit.digipenKitFSM.actualState.on_enDsMode(command);
                } else {
                    sendSettingsChangeError(command, "",R.string.error_en_ds_mode);
                }
                break;
            case DIS_DS_MODE:
                if(transaction.getResp_id() == Transaction.RESPOND_ACK) {
                    digipenKit.digipenKitFSM.actualState.on_disDsMode(command);
                } else {
                    sendSettingsChangeError(command, "",R.string.error_dis_ds_mode);
                }
                break;
            case START_STREAM:
                if(transaction.getResp_id() == Transaction.RESPOND_ACK) {
                    digipenKit.digipenKitFSM.actualState.on_streamStarted(command);
                } else {
                    sendSettingsChangeError(command, "",R.string.error_start_stream);
                }
                break;
            case STOP_STREAM:
                if(transaction.getResp_id() == Transaction.RESPOND_ACK) {
                    digipenKit.digipenKitFSM.actualState.on_streamStopped(command);
                } else {
                    sendSettingsChangeError(command, "",R.string.error_stop_stream);
                }
                break;
            case SHUT_DOWN:
                if(transaction.getResp_id() == Transaction.RESPOND_ACK) {
                    digipenKit.digipenKitFSM.actualState.on_shutDown(command);
                } else {
                    sendSettingsChangeError(command, "",R.string.error_turn_off);
                }
                break;
            case GET_ODR:
                if(transaction.getResp_id() == Transaction.RESPOND_ACK) {
                    digipenKit.digipenKitFSM.actualState.on_getOdr(command, payload);
                } else {
                    sendSettingsChangeError(command, "",R.string.error_get_sample_rate);
                }
                break;
            case SET_ODR:
                if(transaction.getResp_id() == Transaction.RESPOND_ACK) {
                    digipenKit.digipenKitFSM.actualState.on_setOdr(command);
                } else {
                    sendSettingsChangeError(command, "",R.string.error_set_sample_rate);
                }
                break;
            case ENTER_FIRMWARE_UPGRADE:
                if(transaction.getResp_id() == Transaction.RESPOND_ACK) {
                    digipenKit.digipenKitFSM.actualState.on_enterFirmwareUpgrade();
                } else {
                    sendSettingsChangeError(command, "",R.string.error_enter_firmware_upgrade);
                }
                break;
            case SEND_FIRMWARE_PACKAGE:
                if(transaction.getResp_id() == Transaction.RESPOND_ACK) {
                    digipenKit.digipenKitFSM.actualState.on_sendFirmwarePackage();
                } else {
                    // For a rejected firmware package, the numeric response code is passed on as
                    // the error data, e.g. "4" for RESPOND_ERR_FALSE_CRC.
                    sendSettingsChangeError(command, String.valueOf(transaction.getResp_id()),R.string.error_send_firmware_package);
                }
                break;
            case LEAVE_FIRMWARE_UPGRADE:
                if(transaction.getResp_id() == Transaction.RESPOND_ACK) {
                    digipenKit.digipenKitFSM.actualState.on_leaveFirmwareUpgrade();
                } else {
                    sendSettingsChangeError(command, "",R.string.error_leave_firmware_upgrade);
                }
                break;
            case GET_LOG:
                if(transaction.getResp_id() == Transaction.RESPOND_ACK) {
                    digipenKit.digipenKitFSM.actualState.on_getDigipenLog(command, payload);
                } else {
                    sendSettingsChangeError(command, "",R.string.error_get_log);
                }
                break;
            case GET_CONTROL:
                if(transaction.getResp_id() == Transaction.RESPOND_ACK) {
                    digipenKit.digipenKitFSM.actualState.on_getControl(command, payload);
                } else {
                    sendSettingsChangeError(command, "",R.string.error_get_control);
                }
                break;
            case SET_CONTROL:
                if(transaction.getResp_id() == Transaction.RESPOND_ACK) {
                    digipenKit.digipenKitFSM.actualState.on_setControl(command);
                } else {
                    sendSettingsChangeError(command, "",R.string.error_set_control);
                }
                break;
            default:
                // Reported under NO_IMPLEMENTATION_FOUND (-1) rather than under the command's own
                // id.
                sendSettingsChangeError(NO_IMPLEMENTATION_FOUND, "",R.string.error_no_impl);
                break;
        }
    }

    /* Key Concept
     * Send an error and set it to the actual state for the future prozess. */
    void sendSettingsChangeError(int command, String data, int state) {
        // The state argument is a string resource id. The data-transfer listener is told first,
        // with success false; then the current state's errorCallback gets the resolved text; last,
        // the same text and data are logged.
        digipenKit.digipenDataTransfer.onDigipenSettingsChange(command, false, data);
        digipenKit.digipenKitFSM.actualState.errorCallback(null,
                digipenKit.context.getString(state));
        Logger.log(false, "[callback] " + digipenKit.context.getString(state)
                + " [Data: " + data + "]");
    }

    /* Key Concept
     * Only get the payload from whole message */
    private byte[] getPayload(byte[] setting) {
        // An answer has the same layout as a request: four header bytes, the payload and one
        // checksum byte. So length - 5 bytes are copied starting at index 4; a 7-byte answer gives
        // the bytes at indexes 4 and 5 and drops the checksum at index 6. The length byte at index
        // 3 is not read.
        int length = setting.length;
        byte[] mPayload = new byte[length-5];
        System.arraycopy(setting, 4, mPayload, 0, length - 1 - 4);
        return mPayload;
    }

    int getValueRate() {
        // Equals maskValues, which is 0 before any saveMask.
        int value = 0;
        if(this.maskValues != 0) {
            value = this.maskValues;
        }
        return value;
    }

    /**
     * Record of one sent frame, kept in digipenKit.transactions under its id. resp_id starts at 0
     * and is filled in when the answer arrives.
     */
    class Transaction {

        /**
         * Response codes read from byte 2 of an answer. Only RESPOND_ACK counts as success, both
         * in checkDigipenSettingRequest and in the firmware update state.
         */
        static final int RESPOND_ACK =                  0x01;     // ACK
        static final int RESPOND_ERR_FALSE_PRE =        0x02;     // error, false preamble
        static final int RESPOND_ERR_FALSE_LEN =        0x03;     // error, false length
        static final int RESPOND_ERR_FALSE_CRC =        0x04;     // error, false CRC
        static final int RESPOND_ERR_FALSE_CMD =        0x05;     // error, false command
        static final int RESPOND_ERR_VAL_OUR =          0x06;     // error, values out of range
        static final int RESPOND_ERR_SIZE_OUR =         0x07;     // error, size out of range
        static final int RESPOND_ERR_UNKNOWN =          0x08;     // unknown error

        byte pre;           // Header describing the start of the frame
        byte trans_id;      // Transaction ID to discern answers from that client.
        byte cmd_id;        // Byte containing the ID of the action desired.
        byte resp_id;       // Response ID is a byte that assists in serial communications.
        byte len;           // Byte representing payload length up to 253 Bytes.
        /**
         * Payload bytes placed after the four header bytes, without the checksum.
         */
        byte[] payload;
        /**
         * Checksum byte exactly as written at the end of the frame.
         */
        byte crc;

        Transaction(byte pre, byte trans_id, byte cmd_id, byte resp_id, byte len, byte[] payload, byte crc) {
            this.pre = pre;
            this.trans_id = trans_id;
            this.cmd_id = cmd_id;
            this.resp_id = resp_id;
            this.len = len;
            this.payload = payload;
            this.crc = crc;
        }

        byte getPre() {
            return pre;
        }

        byte getTrans_id() {
            return trans_id;
        }

        byte getCmd_id() {
            return cmd_id;
        }

        byte getResp_id() {
            return resp_id;
        }

        /**
         * Set by checkDigipenSettingRequest from the answer just before its switch reads it back
         * through getResp_id.
         */
        void setResp_id(byte resp_id) {
            this.resp_id = resp_id;
        }

        byte getLen() {
            return len;
        }

        byte[] getPayload() {
            return payload;
        }

        byte getCrc() {
            return crc;
        }

    }

}
