package com.teltetec.digipenkit;

/**
 * Severity of a kit log event passed to the DigipenKitLogger.
 */
public enum DigipenKitLogLevel {
    INFO,
    WARNING,
    ERROR
}
