/*
 * Runs as one state of the kit's state machine while the pen log is downloaded. The start response
 * switches streaming on, and each stream notification adds one chunk. The final chunk triggers
 * reassembly, parsing through DigipenLog and saving through Logger. actualPackageName names the
 * timer currently armed, so each callback clears the timeout it was waiting for before arming the
 * next one.
 */
package com.teltetec.digipenkit;

import android.bluetooth.BluetoothGatt;

import java.util.ArrayList;

/**
 * Requests the pen log with settings command GET_LOG and collects streamed chunks until the last index
 * arrives. Then it leaves through LeaveDigipenLogTransfer, on success or timeout.
 */
class DigipenLogTransfer extends DigipenKitState implements Logger.TimeOutChecker.LoggerCallback{
    private final String START_DIGIPEN_LOG = "startDigipenLog";
    private final String DIGIPEN_LOG_MESSAGE = "digipenLogMessage";

    /**
     * Chunks are kept in arrival order, and completeDataPackageSize is the running total of their
     * lengths.
     */
    private ArrayList<byte[]> digipenLogData = new ArrayList<>();
    private boolean digipenLogStreamIsOn = false;
    private String actualPackageName;
    private int completeDataPackageSize = 0;
    private Logger.TimeOutChecker timeOutChecker =  new Logger.TimeOutChecker(this);

    @Override
    void do_onEntry(){
        Logger.log(false, "onEntry: " + this.getClass().getSimpleName());
        DigipenKitLog.log(DigipenKitLogLevel.INFO, this.getClass(), "onEntry");
        digipenData.settings.sendSettingsTransaction(Settings.GET_LOG);
        // Result is on callback ==> do_on_getDigipenLog
        actualPackageName = START_DIGIPEN_LOG;
        timeOutChecker.check(actualPackageName, 1000);

    }

    @Override
    void do_onExit(){
        Logger.log(false, "onExit: " + this.getClass().getSimpleName());
        DigipenKitLog.log(DigipenKitLogLevel.INFO, this.getClass(), "onExit");
    }

    @Override
    void do_on_getDigipenLog(int cmd_id, byte[] payload){
        timeOutChecker.itIsDone(actualPackageName);

        Logger.log(false, "DigipenLog: Data transmission started");
        DigipenKitLog.log(DigipenKitLogLevel.INFO, this.getClass(), "DigipenLog: data transmission started.");
        digipenLogStreamIsOn = true;
        actualPackageName = DIGIPEN_LOG_MESSAGE;
        timeOutChecker.check(actualPackageName, 1000);
    }

    @Override
    void do_on_streamDataChanged(byte[] byteArray, BluetoothGatt gatt){
        // A notification holds the total index in bytes 0-1, the current index in bytes 2-3, the
        // payload length in byte 4 and the payload from byte 5. The length must fit the remaining
        // bytes: a 25-byte notification passes with a length of 20 and is dropped with 21. A
        // dropped notification does not touch the pending timer.
        if (byteArray == null || byteArray.length < 5 || (byteArray[4] & 0xFF) > byteArray.length - 5) {
            Logger.log(false, "DigipenLog: Ignoring malformed package");
            DigipenKitLog.log(DigipenKitLogLevel.INFO, this.getClass(), "DigipenLog: Ignoring malformed package.");
            return;
        }

        timeOutChecker.itIsDone(actualPackageName);

        byte[] total = {byteArray[1], byteArray[0]};
        int totalSize = LogMessage.byteArrayTo2ByteInt(total);

        byte[] current = {byteArray[3], byteArray[2]};
        int currentPos = LogMessage.byteArrayTo2ByteInt(current);

        int size = byteArray[4] & 0xFF;

        Logger.log(false,"DigipenLog: Received package " + currentPos + " of " + totalSize);
        DigipenKitLog.log(DigipenKitLogLevel.INFO, this.getClass(), "DigipenLog: Received package " + currentPos + " of " + totalSize);

        // Chunks that arrive before the start response sets the flag are logged and clear the
        // timer, but they are not stored.
        if (digipenLogStreamIsOn) {

            byte[] cuttedData = new byte[size];

            System.arraycopy(byteArray, 5, cuttedData, 0, size);
            digipenLogData.add(cuttedData);
            completeDataPackageSize += size;

            // The transfer ends when the current index equals the total, with no check that every
            // earlier index arrived or came in order.
            if (currentPos == totalSize){
                digipenLogTransmissionFinished();

            } else {
                // Each later chunk arms its own five-second timer, named for example
                // digipenLogMessage3 after chunk 3.
                actualPackageName = DIGIPEN_LOG_MESSAGE + currentPos;
                timeOutChecker.check(actualPackageName, 5000);
            }
        }
    }

    private void digipenLogTransmissionFinished(){
        Logger.log(false, "DigipenLog: Data transmission finished. Size of whole package is: " + completeDataPackageSize + " byte");
        DigipenKitLog.log(DigipenKitLogLevel.INFO, this.getClass(), "DigipenLog: data transmission finished. Size of the whole package is: " + completeDataPackageSize + " byte.");
        digipenLogStreamIsOn = false;

        // The buffer is sized by the running total, so copying every chunk in order fills it
        // exactly.
        byte[] finishedData = new byte[completeDataPackageSize];

        int pos = 0;
        for (byte[] bytes : digipenLogData) {
           System.arraycopy(bytes, 0, finishedData, pos, bytes.length);
           pos += bytes.length;
        }

        // The entry table is reloaded for the connected firmware before the joined bytes are split
        // and saved. Success is reported before the state is left.
        digipenData.digipenLog.setActualFirmware(digipenData.deviceInformation.firmwareRevision);
        Logger.saveDigipenLog(digipenData.digipenLog.splitData(finishedData));
        digipenKit.digipenDataTransfer.onDigipenSettingsChange(Settings.GET_LOG, true, "");
        mContext.setState(new LeaveDigipenLogTransfer());
    }

    @Override
    public void onTimeOut(String checkerName, int timeInMilliseconds, int timeOutCounter) {
        Logger.log(false, "DigipenLog receiving timed out: " + checkerName + " / " + timeInMilliseconds);
        DigipenKitLog.log(DigipenKitLogLevel.INFO, this.getClass(), "DigipenLog receiving timed out: " + checkerName + " / " + timeInMilliseconds);
        // Reports GET_LOG as failed before leaving the state.
        digipenKit.digipenDataTransfer.onDigipenSettingsChange(Settings.GET_LOG,false, null);
        mContext.setState(new LeaveDigipenLogTransfer());
    }
}
