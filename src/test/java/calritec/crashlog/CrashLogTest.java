/*
 * Checks the crash logging that app start sets up from settings.conf: ACRA initialisation, native
 * crash reporting into fh_native_crash_logs, the dialog offered for dumps left by an earlier
 * session, and the log files attached to reports. Dump files are written before start. The
 * dialog's buttons send, keep or delete them, and sent reports are read back from the
 * ACRA-approved directory.
 */
package calritec.crashlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;

import calritec.AppTest;

import org.acra.ACRA;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

/** Crash logging through ACRA, set up by the app's start. */
@RunWith(RobolectricTestRunner.class)
public class CrashLogTest extends AppTest {
    /**
     * Captured when the test object is built; restoreHandler puts it back after each test so that
     * a handler installed during start does not carry into later tests.
     */
    private final Thread.UncaughtExceptionHandler mHandler = Thread.getDefaultUncaughtExceptionHandler();

    @After
    public void restoreHandler() {
        Thread.setDefaultUncaughtExceptionHandler(mHandler);
    }

    private File dumps() {
        return new File(app.getFilesDir(), "fh_native_crash_logs");
    }

    /**
     * Creates the dump directory if needed and writes the content as UTF-8 under the given name.
     */
    private File dump(String name, String content) throws Exception {
        dumps().mkdirs();
        File f = new File(dumps(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
        return f;
    }

    private String storedReports() throws Exception {
        StringBuilder b = new StringBuilder();
        // Polls up to 300 times with 10 ms pauses, about 3 s in all, and stops as soon as any
        // report text has been read, because the report can be stored after the click returns; a
        // missing directory counts as no reports.
        for (int i = 0; i < 300 && b.length() == 0; ++i) {
            File[] reports = app.getDir("ACRA-approved", 0).listFiles();
            for (File r : reports == null ? new File[0] : reports) b.append(new String(Files.readAllBytes(r.toPath()), StandardCharsets.UTF_8));
            if (b.length() == 0) Thread.sleep(10);
        }
        return b.toString();
    }

    @Test
    public void offWithoutTheFlag() throws Exception {
        // A missing flag, a false flag and unparsable settings all leave native crash reports off,
        // and no dump directory is created.
        for (String settings : new String[] {"{\"GeoFencingEnabled\": false}", "{\"EnableAndroidCrashlogs\": false}", "not json"}) {
            setUpApp(settings, "{}");
            start(null);
            assertFalse(settings, log().contains("enableNativeCrashReports"));
        }
        assertFalse(dumps().exists());
    }

    @Test
    public void sendPutsTheDumpsIntoAnAcraReportAndDeletesThem() throws Exception {
        setUpApp("{\"GeoFencingEnabled\": false, \"EnableAndroidCrashlogs\": true}", "{}");
        File dmp = dump("first.dmp", "minidump bytes");
        dump("notes.txt", "kept");
        start(null);
        assertTrue(ACRA.isInitialised());
        // Native crash reports are pointed at the absolute path of the dump directory.
        assertTrue(log(), log().contains("enableNativeCrashReports(" + dumps().getAbsolutePath() + ")"));
        Dialog dialog = dialogWith("The app crashed during the previous session. Send the crash report?");
        assertNotNull(dialog);
        String texts = texts(dialog.getWindow().getDecorView());
        assertTrue(texts, texts.contains("Send log") && texts.contains("Cancel") && texts.contains("Delete"));
        // Sending removes only the .dmp file and leaves notes.txt in place; the report holds each
        // dump under the key native_crash_log- plus its file name.
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertFalse(dmp.exists());
        assertTrue(new File(dumps(), "notes.txt").exists());
        String report = storedReports();
        assertTrue(report, report.contains("\"native_crash_log-first.dmp\":\"bWluaWR1bXAgYnl0ZXM=\\n\""));
        assertTrue(report, report.startsWith("{"));
    }

    @Test
    public void deleteRemovesTheDumpsAndAbortKeepsThem() throws Exception {
        setUpApp("{\"GeoFencingEnabled\": false, \"EnableAndroidCrashlogs\": true}", "{}");
        File dmp = dump("a.dmp", "x");
        start(null);
        // The negative button keeps the dump, so the next start asks again; the neutral button
        // deletes it, so the start after that shows no dialog.
        click(dialogWith("The app crashed during the previous session. Send the crash report?"), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(dmp.exists());
        org.robolectric.shadows.ShadowDialog.reset();
        start(null);
        click(dialogWith("The app crashed during the previous session. Send the crash report?"), DialogInterface.BUTTON_NEUTRAL);
        assertFalse(dmp.exists());
        org.robolectric.shadows.ShadowDialog.reset();
        start(null);
        assertNull(dialogWith("The app crashed during the previous session. Send the crash report?"));
    }

    @Test
    public void attachmentsAreTheLogsThatExist() throws Exception {
        setUpApp("{}", "{}");
        // With neither log present the attachment list is empty; otherwise it lists the logs that
        // exist, widget.log first.
        assertEquals(Collections.emptyList(), new AcraAttachmentUriProvider().getAttachments(app, null));
        write("widget.log", "w");
        write("geofencing_service.log", "g");
        List<Uri> list = new AcraAttachmentUriProvider().getAttachments(app, null);
        assertEquals(2, list.size());
        assertEquals("widget.log", list.get(0).getLastPathSegment());
        assertEquals("geofencing_service.log", list.get(1).getLastPathSegment());
    }
}
