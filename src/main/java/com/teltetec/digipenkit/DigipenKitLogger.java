package com.teltetec.digipenkit;

/**
 * Implemented by the app to receive the kit's log events; register it by creating a DigipenKitLog.
 */
public interface DigipenKitLogger {

    void onDigipenKitLogEvent(DigipenKitLogLevel level, DigipenKitLogMessage message);
}
