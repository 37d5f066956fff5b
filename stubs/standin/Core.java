// Stand-in for the app's native core (libraries calritec, freeathomewidget and
// fhgeofencingservice): the record the core keeps of each call the app makes into it, its
// settings.conf and the SysAP data (sysap.json) it would get from the System Access Point.
package standin;

import calritec.geofencing.FHGeoLocation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class Core {
    private static final List<String> sLog = new ArrayList<>();
    /** The app's files dir, as CfgInit or a controller is given it. */
    static File sFilesDir;

    static void log(String name, Object... values) {
        StringBuilder line = new StringBuilder(name).append('(');
        for (int i = 0; i < values.length; ++i) {
            if (i > 0) line.append(", ");
            Object v = values[i];
            line.append(v instanceof byte[] ? str((byte[]) v) : String.valueOf(v));
        }
        synchronized (sLog) {
            sLog.add(line.append(')').toString());
        }
    }

    static String content() {
        synchronized (sLog) {
            return String.join("\n", sLog) + (sLog.isEmpty() ? "" : "\n");
        }
    }

    static String str(byte[] bytes) {
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    static byte[] bytes(String s) {
        return s == null ? null : s.getBytes(StandardCharsets.UTF_8);
    }

    /** Zero-separated strings, as Utils.stringArrayToByteArray makes them. */
    static List<String> strings(byte[] bytes) {
        List<String> ret = new ArrayList<>();
        if (bytes == null) return ret;
        int start = 0;
        for (int i = 0; i < bytes.length; ++i) {
            if (bytes[i] == 0) {
                if (i == start && i == bytes.length - 1) break;
                ret.add(new String(bytes, start, i - start, StandardCharsets.UTF_8));
                start = i + 1;
            }
        }
        return ret;
    }

    static JSONObject readJson(File file) {
        try {
            return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            return new JSONObject();
        }
    }

    static void writeFile(File file, String text, boolean append) {
        try (FileWriter w = new FileWriter(file, StandardCharsets.UTF_8, append)) {
            w.write(text);
        } catch (IOException e) {
            log("writeFailed", file, e);
        }
    }

    /** The SysAP's data: name, favorites, locations. */
    static JSONObject sysap(File filesDir) {
        return filesDir == null ? new JSONObject() : readJson(new File(filesDir, "sysap.json"));
    }

    static JSONArray locations(File filesDir) {
        JSONArray a = sysap(filesDir).optJSONArray("locations");
        return a != null ? a : new JSONArray();
    }

    static FHGeoLocation location(File filesDir, int index) {
        JSONObject l = locations(filesDir).optJSONObject(index);
        return l == null ? null : new FHGeoLocation(l.optDouble("latitude"), l.optDouble("longitude"),
                l.optDouble("radius"), bytes(l.optString("uid")), bytes(l.optString("name")));
    }

    /** The app's string resource of that name, else the name, as the core's language table. */
    static String langString(String name) {
        android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
        int id = name == null ? 0 : app.getResources().getIdentifier(name, "string", app.getPackageName());
        return id != 0 ? app.getString(id) : name;
    }
}
