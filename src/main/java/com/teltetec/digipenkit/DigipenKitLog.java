/*
 * Sends log events to one logger held statically by the constructor, so each new instance replaces
 * it for all callers. With no logger set, an Android error is written instead and the event is
 * dropped.
 */
package com.teltetec.digipenkit;

import android.util.Log;

public class DigipenKitLog {
    private static DigipenKitLogger logger;

    public DigipenKitLog(DigipenKitLogger logger) {
        DigipenKitLog.logger = logger;
    }

    public static void log(DigipenKitLogLevel level, DigipenKitLogMessage message){
        if(logger != null) {
            logger.onDigipenKitLogEvent(level, message);
        } else {
            Log.e("DIGIPENLOGGER", "NO logger available");
        }
    }

    public static void log(DigipenKitLogLevel level, Class source, String message) {
        log(level, new DigipenKitLogMessage(source, message));
    }
}
