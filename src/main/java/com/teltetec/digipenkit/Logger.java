/*
 * Writes diagnostics to the Android log and appends CSV rows to daily files under Digipen/Log on
 * external storage, deleting files there last modified over 200 days ago. Exceptions from writing
 * files are caught and dropped. TimeOutChecker starts one background thread per check: check
 * records a name as pending and starts a timer, itIsDone marks it answered, and when the time ends
 * without that mark the callback's onTimeOut runs on the timer thread with how many checks that
 * name has had.
 */
package com.teltetec.digipenkit;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

class Logger {
    private final static String DEBUG_TAG = "digipenDebug";
    /**
     * Resolved once, when the class is first used.
     */
    private final static File logFolder = new File(Environment.getExternalStorageDirectory() + "/Digipen/", "Log");
    private static final int DAYS_UNTIL_FILE_WILL_BE_DELETED = 200;

    /**
     * error selects Log.e, otherwise Log.i, both under DEBUG_TAG; nothing is written to a file.
     */
    public static void log(boolean error, String message) {
        if (error) Log.e(DEBUG_TAG, message);
        else {
            Log.i(DEBUG_TAG, message);
        }
    }

    /**
     * Appends one "yyyy_MM_dd_HH_mm_ss;message" row to DigipenLog_<day>.csv, so all calls on one
     * day share a file; any failure is dropped.
     */
    private static void logInCSVFile(String message) {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd");
        String strDate = sdf.format(cal.getTime());
        String filename = "DigipenLog_" + strDate;

        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
        strDate = sdf2.format(cal.getTime());
        String data = strDate + ";" + message + "\n";

        try {createLogFile(logFolder, filename, data);} catch (Exception e) {}

    }

    /**
     * Appends one row per message to DigipenPenLog_<day>.csv as
     * time;verbosity;timestamp;text;file;line;id, all rows using the time of this call; the
     * variable named size holds the timestamp. Without a table entry the text is the raw argument
     * words joined, e.g. "[1, 0, 0, 0][2, 0, 0, 0]", and verbosity, file and line are "null". A
     * null list writes nothing.
     */
    static void saveDigipenLog(ArrayList<LogMessage> logMessages) {
        if(logMessages != null) {
            Calendar cal = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd");
            String strDate = sdf.format(cal.getTime());
            String filename = "DigipenPenLog_" + strDate + "";

            SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
            strDate = sdf2.format(cal.getTime());

            String data = "";
            for (LogMessage logMessage : logMessages) {
                StringBuilder text;
                String verbosity, size, file, line, id;

                if (logMessage.logEntry != null) {
                    verbosity = logMessage.logEntry.verbosity;
                    size = String.valueOf(logMessage.timestamp);
                    text = new StringBuilder(logMessage.logEntry.text);
                    file = logMessage.logEntry.file;
                    line = String.valueOf(logMessage.logEntry.line);
                    id = String.valueOf(logMessage.logEntry.id);
                } else {
                    verbosity = "null";
                    if (logMessage.args.size() > 0) {
                        text = new StringBuilder();
                        for (byte[] arg : logMessage.args) {
                            text.append(Arrays.toString(arg));
                        }
                    } else {
                        text = new StringBuilder("null");
                    }
                    size = String.valueOf(logMessage.timestamp);
                    file = "null";
                    line = "null";
                    id = String.valueOf(logMessage.id);
                }
                data = data + strDate + ";" + verbosity + ";" + size + ";" + text + ";" + file + ";" + line + ";" + id + "\n";
            }
            try {
                createLogFile(logFolder, filename, data);
            } catch (Exception e) {
            }
        }
    }

    /**
     * mkdirs makes Digipen/Log on first use; FileWriter opens in append mode, so repeated calls
     * add to the day's file.
     */
    private static void createLogFile(File logFolder, String filename, String data) throws Exception {
        logFolder.mkdirs();
        FileWriter fw = new FileWriter(logFolder.toString() + "/" + filename + ".csv", true); // The true will append the new data
        PrintWriter pw = new PrintWriter(fw);
        pw.append(data); //write the new string with the appended string
        pw.close();
    }

    /**
     * Only plain files directly in logFolder are checked; listFiles returns null when the folder
     * is missing or unreadable, and then nothing happens. A file last modified on day X is removed
     * on the first call after X plus 200 days.
     */
    static void deleteOldFiles() {
        File[] files = logFolder.listFiles();
        if(files != null) {
            for (File file : files) {
                if (!file.isDirectory()) {
                    Date lastModified = new Date(file.lastModified());
                    Date deleteDate = calcDeleteDate(lastModified);
                    if (fileMustBeDeleted(deleteDate)) {
                        if (file.delete()) {
                            Logger.log(false, "Logger: " + file.getName() + " (last modified on: " + lastModified + ") has been deleted");
                        } else {
                            Logger.log(false, "Logger: deletion not possible");
                        }
                    }
                }
            }
        }
    }

    /**
     * Calendar.add carries the 200 days across month and year ends.
     */
    private static Date calcDeleteDate(Date lastModifyDate) {
        Calendar c = Calendar.getInstance();
        c.setTime(lastModifyDate);
        c.add(Calendar.DAY_OF_YEAR, DAYS_UNTIL_FILE_WILL_BE_DELETED);
        return c.getTime();
    }

    /**
     * Strictly after, so a file is kept up to the exact delete time.
     */
    private static boolean fileMustBeDeleted(Date deleteDate) {
        Date date = new Date();
        if(deleteDate != null) {
            return date.after(deleteDate);
        } else return false;
    }

    static class TimeOutChecker {
        // Synchronized, since the caller's thread and the timer threads use them at once.
        Map<String, Boolean> checkMap = Collections.synchronizedMap(new HashMap<>());
        Map<String, Integer> counterMap = Collections.synchronizedMap(new HashMap<>());
        /**
         * Receives onTimeOut on the timer thread, not on the thread that called check.
         */
        LoggerCallback loggerCallback;

        interface LoggerCallback {
            void onTimeOut(String checkerName, int timeInMilliSeconds, int timeOutCounter);
        }

        TimeOutChecker(LoggerCallback loggerCallback) {
            this.loggerCallback = loggerCallback;
        }
        /**
         * The counter per name only grows, since nothing in this class resets it; e.g. the third
         * check of a name passes 3 to onTimeOut. Putting false replaces any earlier mark, so
         * itIsDone must come after the check it answers.
         */
        void check(String inputName, int timeInMilliseconds) {
            checkMap.put(inputName, false);
            Integer timeOutCounter = counterMap.get(inputName);
            if (timeOutCounter == null) counterMap.put(inputName, 1);
            else counterMap.put(inputName, ++timeOutCounter);
            // Each check gets its own thread sleeping for the given time; several threads for one
            // name share the same map entry.
            Thread thread = new Thread() {
                @Override
                public void run() {
                    try {
                        sleep(timeInMilliseconds);
                        // remove both reads and clears the mark, so each mark is seen by one timer
                        // thread; true means itIsDone came in time and nothing happens.
                        boolean itIsDone = checkMap.remove(inputName);
                        if (itIsDone) {
                            interrupt();
                        } else {
                            int timeOutCounter = counterMap.get(inputName);
                            loggerCallback.onTimeOut(inputName, timeInMilliseconds, timeOutCounter);
                            interrupt();
                        }
                    } catch (InterruptedException ignored) {
                    } catch (NullPointerException e) {
                        // the entry was already removed, e.g. by a second check with the same name
                        Logger.log(true, "TimeOutChecker: List of Processes is empty (double entry?) " + inputName + " not found.");
                    }
                }
            };

            thread.start();

        }
        /**
         * Only sets the mark; if no timer for the name is pending, the true entry stays until the
         * next check overwrites it.
         */
        void itIsDone(String inputName) {
            checkMap.put(inputName, true);
        }
    }
}
