/*
 * Base class for the Robolectric tests. setUpApp writes the config files into the app's files
 * directory, resets statics left over from earlier tests, and marks the core log; start then
 * launches MainActivity and drains the main looper. The dialog helpers walk view trees to find
 * text and edit fields. log() returns only core-log text written since the last markLog, so each
 * check sees just its own calls.
 */
package calritec;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.Duration;

/** Starts the app as the device would, and reads what reached the core stand-in. */
public class AppTest {
    protected Application app;
    private int mLogMark;

    protected void setUpApp(String settings, String sysap) throws IOException {
        app = RuntimeEnvironment.getApplication();
        write("settings.conf", settings);
        // Both files are written before start() builds the activity; sysap.json is skipped when
        // null.
        if (sysap != null) write("sysap.json", sysap);
        setStatic(NetworkChangeListener.class, "m_Initialized", false);
        setStatic(MainActivity.class, "s_Instance", null);
        setStatic(com.eltator.pyramidui.PyramidUIContext.class, "mApplication", null);
        ((java.util.Map<?, ?>) org.robolectric.util.ReflectionHelpers.getStaticField(
                android.support.v4.content.FileProvider.class, "sCache")).clear();
        // Marking here keeps lines written during preparation out of log().
        markLog();
    }

    /** App statics outlive one test in Robolectric's sandbox; a new process starts without them. */
    protected static void setStatic(Class<?> c, String field, Object value) {
        try {
            // getDeclaredField finds fields declared on that class only, not inherited ones; a
            // wrong name fails the test as an AssertionError.
            java.lang.reflect.Field f = c.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    protected void write(String name, String text) throws IOException {
        try (FileWriter w = new FileWriter(new File(app.getFilesDir(), name))) {
            w.write(text);
        }
    }

    protected ActivityController<MainActivity> start(Intent intent) {
        // setup() drives the activity through create, start and resume; idle() then runs whatever
        // those steps posted to the main looper.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return c;
    }

    /** The shown dialog whose texts include the given one. */
    protected static android.app.Dialog dialogWith(String text) {
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            // Only dialogs that are still showing count. The first match is returned, or null when
            // none matches.
            if (d.isShowing() && texts(d.getWindow().getDecorView()).contains(text)) return d;
        }
        return null;
    }

    protected static String texts(android.view.View v) {
        StringBuilder b = new StringBuilder();
        // Depth-first: a view's own text comes before its children's, each followed by a newline.
        if (v instanceof android.widget.TextView) b.append(((android.widget.TextView) v).getText()).append('\n');
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); ++i) b.append(texts(g.getChildAt(i)));
        }
        return b.toString();
    }

    protected static android.widget.EditText editText(android.view.View v) {
        if (v instanceof android.widget.EditText) return (android.widget.EditText) v;
        // Returns the first EditText found depth-first, or null.
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); ++i) {
            android.widget.EditText e = editText(((android.view.ViewGroup) v).getChildAt(i));
            if (e != null) return e;
        }
        return null;
    }

    protected static void click(android.app.Dialog dialog, int which) {
        // Handles both platform and support-library alert dialogs; any other dialog type fails
        // with a ClassCastException.
        if (dialog instanceof android.app.AlertDialog) ((android.app.AlertDialog) dialog).getButton(which).performClick();
        else ((android.support.v7.app.AlertDialog) dialog).getButton(which).performClick();
        idle();
    }

    protected static void idle() {
        // Runs only tasks that are already due; delayed ones need idleFor, which advances the
        // looper's clock.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(long millis) {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected void markLog() {
        // Stores the current log length as the offset log() cuts from, so the log must only grow
        // between the mark and the read.
        mLogMark = ToNative.LogFileContent().length();
    }

    /** The core log since the last mark. */
    protected String log() {
        return ToNative.LogFileContent().substring(mLogMark);
    }
}
