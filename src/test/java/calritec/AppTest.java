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
        if (sysap != null) write("sysap.json", sysap);
        setStatic(NetworkChangeListener.class, "m_Initialized", false);
        markLog();
    }

    /** App statics outlive one test in Robolectric's sandbox; a new process starts without them. */
    protected static void setStatic(Class<?> c, String field, Object value) {
        try {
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
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return c;
    }

    protected static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(long millis) {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected void markLog() {
        mLogMark = ToNative.LogFileContent().length();
    }

    /** The core log since the last mark. */
    protected String log() {
        return ToNative.LogFileContent().substring(mLogMark);
    }
}
