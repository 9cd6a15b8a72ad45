/*
 * Runs whole-kit scenarios against the pen. They cover reading the pen's log into a CSV file,
 * reading control parameters and sending an edited control file, keeping device information when a
 * second kit is built, settings commands, pausing the stream, and a pen that never answers. Most
 * tests start from connectedKit in KitTest, send commands through the kit, and then wait until
 * App's lists or the pen's own state show the result. App's settings entries have the form "code
 * ok value", and the assertions match them as strings.
 */
package com.teltetec.digipenkit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DigipenKitTest extends KitTest {

    @Test
    public void getLogSavesThePensLogAsCsv() throws IOException {
        connectedKit();
        File logFolder = android.storage("Digipen/Log");
        // Old logs are removed so that exactly one file matches afterwards.
        for (File file : logFolder.listFiles()) {
            assertTrue(file.delete());
        }
        // The battery level 55 must appear in one of the log rows checked below.
        pen.setBattery(55);

        kit.getLog();

        android.waitFor("the log", () -> app.settings.contains("19 true "));
        // The log file name carries a date written as yyyy_MM_dd.
        File[] saved = logFolder.listFiles((dir, name) -> name.matches("DigipenPenLog_\\d{4}_\\d\\d_\\d\\d\\.csv"));
        assertEquals(1, saved.length);
        List<String> rows = Files.readAllLines(saved[0].toPath());
        // Rows are semicolon separated; the pen's start message and the battery message must both
        // appear, in any order.
        assertTrue(rows.toString(), rows.stream().anyMatch(row -> row.matches("[\\d_]+;INFO;\\d+;Pen started;main\\.c;12;1")));
        assertTrue(rows.toString(), rows.stream().anyMatch(row -> row.matches("[\\d_]+;INFO;\\d+;Battery level 55;power\\.c;48;2")));
        // Reading the log leaves the Connected state, so the test waits until the kit returns to
        // it.
        android.waitFor("the kit connected again", () -> kit.digipenKitFSM.actualState instanceof Connected);
    }

    @Test
    public void controlParametersAreReadAndAChangedFileIsSentToThePen() throws IOException {
        // The revision is set before connecting, so the pen reports it during set-up.
        pen.firmwareRevision = "2.7.0";
        kit = new DigipenKit(app, android.app, PRESSURE_MASK);
        kit.connect(pen.device());
        // The answer carries the read parameters as CSV with a pen field at the end, and the gf
        // value also reaches ControlParameter.
        android.waitFor("the control parameters", () -> app.settings.contains(
                "27 true gf;q_a;q_v;q_p;r_a;r_v;r_p;beta;pen;\n9.81;1.0;1.0;1.0;0.1;0.1;0.1;0.01; -0042;"));
        assertEquals(9.81f, kit.digipenData.controlParameter.getGf(), 0f);
        android.waitFor("the kit's set-up", () -> kit.digipenKitFSM.actualState instanceof Connected);

        // another program edits the file; the header's order and case are its own
        android.editInPlace("Digipen/Control/controlParameter.csv", "BETA;gf;Q_A;q_v;q_p;r_a;r_v;r_p;comment\n0.02;9.7;2.5;1.5;1.25;0.25;0.5;0.75;x\n");

        // Values are matched by header name rather than by column, so gf is 9.7 although BETA
        // comes first, and the pen receives them in its own order.
        android.waitFor("the new values on the pen", () -> pen.controlParameters()[0] == 9.7f);
        assertArrayEquals(new float[]{9.7f, 2.5f, 1.5f, 1.25f, 0.25f, 0.5f, 0.75f, 0.02f}, pen.controlParameters(), 0f);
        // The accepted file is saved unchanged in the log folder, keeping its header and its extra
        // comment column.
        File[] exports = android.storage("Digipen/Control/log").listFiles();
        assertEquals(1, exports.length);
        List<String> export = Files.readAllLines(exports[0].toPath());
        assertEquals("BETA;gf;Q_A;q_v;q_p;r_a;r_v;r_p;comment", export.get(0));
        assertEquals("0.02;9.7;2.5;1.5;1.25;0.25;0.5;0.75;x", export.get(1));

        // a value that is no number is not sent, and the observer takes the next edit (it reads
        // every other modification, so the faulty file is saved twice)
        List<String> seen = new CopyOnWriteArrayList<>();
        // A log listener counts the kit's messages about changed parameters, to tell how many
        // edits it noticed.
        new DigipenKitLog((level, message) -> {
            if (message.getMessage().startsWith("Control Parameter changed")) {
                seen.add(message.getMessage());
            }
        });
        for (int edits = 1; edits <= 2; edits++) {
            android.editInPlace("Digipen/Control/controlParameter.csv", "gf\nnine\n");
            // count is an effectively final copy of edits, so the lambda can use it.
            int count = edits;
            android.waitFor("the edit seen", () -> seen.size() == count);
        }
        // A good file after the faulty ones is still picked up and sent.
        android.editInPlace("Digipen/Control/controlParameter.csv", "gf;q_a;q_v;q_p;r_a;r_v;r_p;beta\n9.5;2.5;1.5;1.25;0.25;0.5;0.75;0.02\n");
        android.waitFor("the next values on the pen", () -> pen.controlParameters()[0] == 9.5f);
    }

    @Test
    public void aSecondKitLeavesTheFirstKitsPenInformation() {
        connectedKit();

        // The second kit gets a new App and never connects.
        new DigipenKit(new App(), android.app);

        assertEquals("2.6.2", kit.digipenData.deviceInformation.firmwareRevision);
        assertEquals(87, kit.digipenData.deviceInformation.batteryLevel);
        // The first kit still holds the pen's calibration date.
        assertEquals(new Date(1700000000000L), kit.digipenData.digipenCalibration.calibrationData.lastUpdateDate);
    }

    @Test
    public void calibrationEntryThatCannotWriteTheMaskWaitsForItsRetry() {
        // a kit whose pen is out of reach: no settings frame can be written
        kit = new DigipenKit(app, android.app, PRESSURE_MASK);
        // With no pen in reach, entering calibration cannot write the calibration mask.
        kit.digipenKitFSM.actualState.on_enterCalibration();

        // on_changeMask returning false shows that the state is still waiting for its retry and
        // takes no new mask.
        assertFalse(kit.digipenKitFSM.actualState.on_changeMask(PRESSURE_MASK));
    }

    @Test
    public void settingsCommandsReachThePenAndTheirAnswersTheApp() {
        connectedKit();
        Settings settings = kit.digipenData.settings;

        settings.sendSettingsTransaction(Settings.EN_LD_MODE);
        settings.sendSettingsTransaction(Settings.EN_DS_MODE);
        settings.sendSettingsTransaction(Settings.GET_ODR);
        // The three answers arrive in send order: codes 7 and 9, then 14 with value 12.
        android.waitFor("three answers", () -> app.settings.size() == 3);
        assertEquals("[7 true , 9 true , 14 true 12]", app.settings.toString());
        assertTrue(pen.lowDistractionMode && pen.deepSleepMode);

        settings.sendSettingsTransaction(Settings.DIS_LD_MODE);
        settings.sendSettingsTransaction(Settings.DIS_DS_MODE);
        android.waitFor("two answers", () -> app.settings.size() == 5);
        assertFalse(pen.lowDistractionMode || pen.deepSleepMode);

        // one channel in the mask: the pen sends 12 samples a package, and 6 does not match
        assertEquals(Settings.SettingsReturn.ODR_MASK_MATCH_ERROR, settings.sendSettingsTransaction(Settings.SET_ODR, (byte) 6));
        // The refused rate is reported to App at once, as the sixth entry, with ok false.
        assertEquals("15 false ", app.settings.get(5));
        assertEquals(Settings.SettingsReturn.OK, settings.sendSettingsTransaction(Settings.SET_ODR, (byte) 12));
        android.waitFor("the sample rate set", () -> app.settings.contains("15 true "));

        settings.sendSettingsTransaction(Settings.SHUT_DOWN);
        // Shutting down ends in Disconnected, and the answer still reaches App.
        android.waitFor("the pen off", () -> kit.digipenKitFSM.actualState instanceof Disconnected);
        assertTrue(app.settings.contains("13 true "));
        assertFalse(pen.isPoweredOn());
    }

    @Test
    public void pausedStreamReachesTheAppOnlyAfterResume() {
        connectedKit();
        kit.digipenData.settings.sendSettingsTransaction(Settings.START_STREAM);
        android.waitFor("samples", () -> app.samples > 10);

        // After pausing, the pen keeps sending packages, but App's sample count stays where it
        // was.
        kit.pauseStream();
        int samples = app.samples;
        int packages = pen.streamPackagesSent;
        // Ten more packages from the pen show that the stream runs on while paused.
        android.waitFor("more packages from the pen", () -> pen.streamPackagesSent > packages + 10);
        assertEquals(samples, app.samples);

        kit.resumeStream();
        android.waitFor("samples again", () -> app.samples > samples);
        assertTrue(app.settings.contains("11 true "));
    }

    @Test
    public void penThatDoesNotAnswerLeavesTheKitDisconnected() {
        // The pen is off before connect, so Android's connection attempt gives up.
        pen.powerOff();
        kit = new DigipenKit(app, android.app, PRESSURE_MASK);

        DigipenKitState waiting = kit.digipenKitFSM.actualState;

        // connect only reports that the attempt started; the failure arrives later as a state
        // change.
        assertTrue(kit.connect(pen.device()));

        android.waitFor("Android to give up", () -> kit.digipenKitFSM.actualState != waiting);
        assertTrue(kit.digipenKitFSM.actualState instanceof Disconnected);
        assertFalse(kit.digipenData.deviceInformation.isConnected);
    }
}
