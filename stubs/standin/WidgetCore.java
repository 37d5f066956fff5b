// Stand-in for the native library freeathomewidget (the widget's controller): Robolectric runs
// these in place of calritec.widget.CalritecJNI's native methods. The SysAP's favourites come from
// <filesDir>/sysap.json, their states are kept in <filesDir>/widget_state.json, and each call is
// written to <filesDir>/widget.log.
package standin;

import android.os.Handler;
import android.os.Looper;

import calritec.widget.CalritecJNI;
import calritec.widget.ControlState;
import calritec.widget.FHAppWidgetService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

@Implements(value = CalritecJNI.class, isInAndroidSdk = false)
public class WidgetCore {
    private static File sFilesDir;
    private static long sController;
    private static int sState;
    private static boolean sHaveWifiOrEthernet;
    private static JSONObject sSysap = new JSONObject();
    private static JSONObject sOn = new JSONObject();

    private static void log(String line) {
        if (sFilesDir != null) Core.writeFile(new File(sFilesDir, "widget.log"), line + "\n", true);
    }

    private static void state(int state) {
        sState = state;
        log("state " + state);
        CalritecJNI.setConnectionState(state, null, null);
    }

    private static JSONArray favorites() {
        JSONArray a = sSysap.optJSONArray("favorites");
        return a != null ? a : new JSONArray();
    }

    /** One ControlState per favourite: on/off shows in icon colour, glow and the next value. */
    private static void pushStates() {
        JSONArray favs = favorites();
        ControlState[] states = new ControlState[favs.length()];
        for (int i = 0; i < states.length; ++i) {
            JSONObject f = favs.optJSONObject(i);
            String serial = f.optString("serial", null);
            boolean on = sOn.optBoolean(serial, f.optBoolean("on"));
            states[i] = new ControlState(f.optBoolean("enabled", true), Core.bytes(serial), f.optBoolean("stateless"),
                    Core.bytes(f.optString("name")), Core.bytes(f.optString("icon")), on ? 0xffffb000 : 0xff9e9e9e,
                    null, 0, 0, on ? 1f : 0f, Core.bytes("odp0000"), Core.bytes(on ? "0" : "1"));
        }
        log("pushStateToUI " + states.length);
        CalritecJNI.pushStateToUI(states);
        FHAppWidgetService.notifyUpdateFromModel();
    }

    @Implementation
    protected static long createController(byte[] language, byte[] filesDir) {
        sFilesDir = new File(Core.str(filesDir));
        sSysap = Core.sysap(sFilesDir);
        sOn = new JSONObject();
        sState = 0;
        log("createController " + Core.str(language));
        return sController = PyramidUICore.newHandle();
    }

    @Implementation
    protected static void destroyController(long controller) {
        log("destroyController");
        sController = 0;
    }

    @Implementation
    protected static void enableNativeCrashReports(byte[] dir) {
        log("enableNativeCrashReports " + Core.str(dir));
    }

    @Implementation
    protected static void connect(long controller) {
        log("connect");
        state(sHaveWifiOrEthernet ? CalritecJNI.FH_CONNECTION_STATE_CONNECTING_LOCAL : CalritecJNI.FH_CONNECTION_STATE_CONNECTING_CLOUD);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (controller != sController) return;
            if (!new File(sFilesDir, "sysap.json").isFile()) {
                state(CalritecJNI.FH_CONNECTION_STATE_NO_PROFILE);
                return;
            }
            CalritecJNI.setSysAPName(Core.bytes(sSysap.optString("name")));
            state(CalritecJNI.FH_CONNECTION_STATE_READY);
            pushStates();
        });
    }

    @Implementation
    protected static void disconnect(long controller) {
        log("disconnect");
        state(CalritecJNI.FH_CONNECTION_STATE_INITIAL);
    }

    @Implementation
    protected static void setConnectivityInfo(long controller, boolean haveWifiOrEthernet, boolean haveMobile, byte[] ssid, byte[] bssid, boolean vpn) {
        sHaveWifiOrEthernet = haveWifiOrEthernet;
        log("setConnectivityInfo wifiOrEthernet=" + haveWifiOrEthernet + " mobile=" + haveMobile + " vpn=" + vpn);
    }

    @Implementation
    protected static void requestState(long controller) {
        if (sState == CalritecJNI.FH_CONNECTION_STATE_READY) pushStates();
    }

    @Implementation
    protected static boolean widgetBubbleClicked(long controller, byte[] channelSerial) {
        String serial = Core.str(channelSerial);
        log("widgetBubbleClicked " + serial + " state " + sState);
        if (sState != CalritecJNI.FH_CONNECTION_STATE_READY) return false;
        for (int i = 0; i < favorites().length(); ++i) {
            JSONObject f = favorites().optJSONObject(i);
            if (serial.equals(f.optString("serial")) && !f.optBoolean("stateless")) {
                try {
                    sOn.put(serial, !sOn.optBoolean(serial, f.optBoolean("on")));
                } catch (org.json.JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        pushStates();
        return true;
    }

    @Implementation
    protected static void setDimmingValue(long controller, byte[] channelSerial, int value) {
        log("setDimmingValue " + Core.str(channelSerial) + " " + value);
    }

    @Implementation
    protected static void timerTick(long controller) {
    }

    @Implementation
    protected static void serializeState(long controller) {
        log("serializeState");
        Core.writeFile(new File(sFilesDir, "widget_state.json"), sOn.toString(), false);
    }

    @Implementation
    protected static void deserializeState(long controller) {
        sOn = Core.readJson(new File(sFilesDir, "widget_state.json"));
        log("deserializeState " + sOn);
    }

    @Implementation
    protected static byte[] langStringByNameI(byte[] name) {
        return Core.bytes(Core.langString(Core.str(name)));
    }
}
