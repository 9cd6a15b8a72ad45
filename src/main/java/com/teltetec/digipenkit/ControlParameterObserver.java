package com.teltetec.digipenkit;

import android.os.FileObserver;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * Watches the Control directory for MODIFY events. When controlParameter.csv changes, it parses
 * the file, sends the values to the pen, and writes a timestamped copy into a log subfolder.
 */
public class ControlParameterObserver extends FileObserver {

    /**
     * Only one observer exists per process. It keeps the path of the first caller and sends
     * through the DigipenData of the latest one.
     */
    private static ControlParameterObserver INSTANCE = null;
    private boolean isWatching = false;
    String fileToObserve = "controlParameter.csv";
    String fullPathToFile = null;
    private boolean processed = false;

    private DigipenData digipenData;

    private ControlParameterObserver(DigipenData digipenData, String path) {
        // The directory is observed, not the file, so onEvent receives names relative to it and
        // must filter for fileToObserve itself.
        super(path, FileObserver.MODIFY); // set up a file observer to watch this directory on sd card

        this.digipenData = digipenData;

        DigipenKitLog.log(DigipenKitLogLevel.INFO, new DigipenKitLogMessage(getClass(), "CONSTRUCTOR"));

        try {
            // The trailing separator lets fullPathToFile + path in onEvent form a complete path.
            fullPathToFile = (path.concat(File.separator));
            File cp = new File(path);
            File cpFileToObserve = new File(cp, fileToObserve);
            // check if control parameter is available. Otherwise create it with default values
            if(!cp.exists() || !cpFileToObserve.exists()) {
                // create folder + file for control parameter
                cp.mkdir();
                // The default file is written only when the folder or file is missing; an existing
                // file keeps its contents. DigipenKit calls startWatching only after this
                // constructor returns, so this write raises no event.
                FileWriter fw = new FileWriter(cpFileToObserve);
                fw.append(ControlParameter.getDefault().asCSV());
                fw.flush();
                fw.close();
            }
        }
        catch(IOException ex) {
            DigipenKitLog.log(DigipenKitLogLevel.ERROR, new DigipenKitLogMessage(getClass(), "Failed to observe file in path " + fullPathToFile ));
            DigipenKitLog.log(DigipenKitLogLevel.ERROR, new DigipenKitLogMessage(getClass(), ex.getMessage()));
        }
    }

    public static ControlParameterObserver getInstance(DigipenData digipenData, String path) {
        if(INSTANCE == null) {
            INSTANCE = new ControlParameterObserver(digipenData, path);
        }
        INSTANCE.digipenData = digipenData;
        return INSTANCE;
    }

    @Override
    public void startWatching() {
        // Repeated calls, such as from every new DigipenKit sharing this instance, start the
        // underlying observer only once.
        if(INSTANCE != null && !isWatching) {
            super.startWatching();
            DigipenKitLog.log(DigipenKitLogLevel.INFO, new DigipenKitLogMessage(getClass(), ".startWatching()"));
            isWatching = true;
        }
    }

    @Override
    public void onEvent(int event, String path) {

        // The name match ignores case, so "ControlParameter.CSV" also triggers.
        if (FileObserver.MODIFY == event && path != null && path.equalsIgnoreCase(fileToObserve)) {
            DigipenKitLog.log(DigipenKitLogLevel.INFO, new DigipenKitLogMessage(getClass(), "Control Parameter changed. File in path '" + fullPathToFile + path + "' was modified."));

            try {
                // only every other modify event is processed:
                // if the previous event was not processed, read and send the control parameter
                // and mark it as processed; the following event only resets the flag
                if (!processed) {
                    saveControlParameter();
                    // This line is not reached when saveControlParameter throws, so after a failed
                    // save the next modify event tries again.
                    processed = true;
                } else {
                    processed = false;
                }
            } catch (IOException | NullPointerException | NumberFormatException | NoSuchElementException ex) {
                // An unreadable file or a missing or faulty value is not sent.
                ex.printStackTrace();
                DigipenKitLog.log(DigipenKitLogLevel.ERROR, new DigipenKitLogMessage(getClass(), "Control parameter not sent: " + ex));
            }
        }
    }

    private void saveControlParameter() throws IOException {
        // save a backup of control parameter
        Calendar c = Calendar.getInstance();
        // The timestamp has minute resolution, so two saves within the same minute write to the
        // same export file name.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm");
        String strDate = sdf.format(c.getTime());
        String exportFile = "export_DigipenControlParameter_" + strDate + ".csv";
        // read the file
        File fullPath =  new File(fullPathToFile);
        File file = new File(fullPathToFile,fileToObserve);
        FileReader fr = new FileReader(file);
        BufferedReader br = new BufferedReader(fr);
        // Only the first two lines are used: a ';'-separated header line and a single
        // ';'-separated values line. Any further lines are ignored.
        String header = br.readLine();
        String values = br.readLine();
        br.close();

        // parse the new control parameter from the file
        ControlParameter controlParameter = parseCSV(header, values);

        // send the control parameter to the pen
        Settings.SettingsReturn settingsReturn = digipenData.settings.sendSettingsTransaction(Settings.SET_CONTROL, controlParameter.getControlParameterWithoutPenNr());
        DigipenKitLog.log(DigipenKitLogLevel.INFO, new DigipenKitLogMessage(getClass(), "Result of transmission of new control parameter: " + settingsReturn.toString()));
        DigipenKitLog.log(DigipenKitLogLevel.INFO, new DigipenKitLogMessage(getClass(), "Old values: values " + digipenData.controlParameter.asCSV()));
        DigipenKitLog.log(DigipenKitLogLevel.INFO, new DigipenKitLogMessage(getClass(), "New values: header " + header));
        DigipenKitLog.log(DigipenKitLogLevel.INFO, new DigipenKitLogMessage(getClass(), "New values: values " + values));

        // check if the log folder exists, otherwise create it
        File logFolder = new File(fullPathToFile.concat(File.separator.concat("log")));
        if(!logFolder.exists()) {
            logFolder.mkdir(); // creates folder if missing
        }

        // create export file inside the log folder
        File exportFileInFolder = new File(logFolder,exportFile);
        FileWriter fw = new FileWriter(exportFileInFolder);
        BufferedWriter writer = new BufferedWriter(fw);

        // The export holds the header, the values, and then the same minute timestamp that appears
        // in its file name. The file is closed even when a write fails.
        try {
            writer.write(header);
            writer.newLine();
            writer.write(values);
            writer.newLine();
            writer.write(strDate);
        } finally {
            writer.close();
        }
    }

    /**
     * Header names are compared in lower case, and values are consumed in order only for the known
     * names. An unknown name is logged and takes no value token, and extra value tokens are
     * ignored. A known name that is missing keeps its default value.
     */
    private ControlParameter parseCSV(String header, String values) {
        StringTokenizer headerST = new StringTokenizer(header, ";");
        StringTokenizer valuesST = new StringTokenizer(values, ";");

        ControlParameter ret = ControlParameter.getDefault();

        while(headerST.hasMoreTokens()) {
            String t = headerST.nextToken().toLowerCase();
            switch (t) {
                case "beta": ret.setBeta(Float.parseFloat(valuesST.nextToken())); break;
                case "q_a": ret.setQ_a(Float.parseFloat(valuesST.nextToken())); break;
                case "q_v": ret.setQ_v(Float.parseFloat(valuesST.nextToken())); break;
                case "q_p": ret.setQ_p(Float.parseFloat(valuesST.nextToken())); break;
                case "r_a": ret.setR_a(Float.parseFloat(valuesST.nextToken())); break;
                case "r_v": ret.setR_v(Float.parseFloat(valuesST.nextToken())); break;
                case "r_p": ret.setR_p(Float.parseFloat(valuesST.nextToken())); break;
                case "gf": ret.setGf(Float.parseFloat(valuesST.nextToken())); break;
                default:
                    DigipenKitLog.log(DigipenKitLogLevel.WARNING, new DigipenKitLogMessage(getClass(), "Unknown token '" + t + "'."));
                    break;
            }
        }

        return ret;
    }
}
