// Stand-in for the device: runs the app in Robolectric. Copies a folder into the app's files dir,
// grants the permissions asked for, starts MainActivity with the given intent, runs the main
// looper a while, then prints the screen (views, dialogs, notifications) and the core log.
//
//   standin.Device [--files DIR] [--grant PERMISSION[,...]] [-a ACTION] [-d URI]
//                  [-e KEY=VALUE]... [--seconds N]
package standin;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import calritec.MainActivity;
import calritec.ToNative;

import com.eltator.pyramidui.PRLabel;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
public class Device {
    private static final String PREFIX = "device.";

    public static void main(String[] args) {
        int extras = 0;
        for (int i = 0; i + 1 < args.length; i += 2) {
            String key;
            switch (args[i]) {
                case "--files": key = "files"; break;
                case "--grant": key = "grant"; break;
                case "-a": key = "action"; break;
                case "-d": key = "data"; break;
                case "--seconds": key = "seconds"; break;
                case "-e": key = "extra." + extras++; break;
                default: System.err.println("unknown option " + args[i]); System.exit(2); return;
            }
            System.setProperty(PREFIX + key, args[i + 1]);
        }
        Result result = JUnitCore.runClasses(Device.class);
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AndroidKeyStoreProvider.install();
        PlayStore.install(app);
        // Every run gets this same fixed Android ID, while a real device reports its own ID, so
        // anything the app derives from it will match from run to run.
        android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "5e3f1c2a9b7d4e60");
        String files = System.getProperty(PREFIX + "files");
        if (files != null) copy(new File(files).toPath(), app.getFilesDir().toPath());
        String grant = System.getProperty(PREFIX + "grant");
        if (grant != null) Shadows.shadowOf(app).grantPermissions(grant.split(","));

        Intent intent = new Intent(app, MainActivity.class);
        intent.setAction(System.getProperty(PREFIX + "action", Intent.ACTION_MAIN));
        String data = System.getProperty(PREFIX + "data");
        if (data != null) intent.setData(Uri.parse(data));
        for (int i = 0; System.getProperty(PREFIX + "extra." + i) != null; ++i) {
            String[] kv = System.getProperty(PREFIX + "extra." + i).split("=", 2);
            intent.putExtra(kv[0], kv.length > 1 ? kv[1] : "");
        }

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // The main looper's clock is moved forward by the given seconds (3 by default) in
        // simulated time, running at once each task due by then. A real device would take that
        // long in wall-clock time, and its other threads keep running meanwhile.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(System.getProperty(PREFIX + "seconds", "3"))));

        System.out.println("== Screen");
        print(activity.getWindow().getDecorView(), "");
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (!d.isShowing()) continue;
            System.out.println("== Dialog");
            print(d.getWindow().getDecorView(), "");
        }
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : Shadows.shadowOf(nm).getAllNotifications()) {
            System.out.println("== Notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        System.out.println("== Core log");
        System.out.print(ToNative.LogFileContent());
    }

    private static void print(View v, String indent) {
        if (v.getVisibility() == View.GONE) return;
        StringBuilder line = new StringBuilder(indent).append(v.getClass().getName())
                .append(" [").append(v.getLeft()).append(',').append(v.getTop()).append(' ')
                .append(v.getWidth()).append('x').append(v.getHeight()).append(']');
        if (v.getVisibility() != View.VISIBLE) line.append(" (invisible)");
        CharSequence text = v instanceof TextView ? ((TextView) v).getText()
                : v instanceof PRLabel ? ((PRLabel) v).getText() : null;
        if (text != null && text.length() > 0) line.append(" \"").append(text).append('"');
        System.out.println(line);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); ++i) print(g.getChildAt(i), indent + "  ");
        }
    }

    private static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(target);
                else Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
