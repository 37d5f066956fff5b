/*
 * Bridge between Java and a native controller. The static native methods operate on a controller
 * addressed by the long handle that createController returns. The non-native static methods take
 * byte arrays, convert them with Utils and forward the values to static members of
 * FHAppWidgetService. langStringByName wraps the private native lookup so callers can work with
 * Strings.
 */
package calritec.widget;

import calritec.MyLog;
import calritec.Utils;

public class CalritecJNI {

    /* connection states */
    public final static int FH_CONNECTION_STATE_INITIAL = 0;
    public final static int FH_CONNECTION_STATE_CONNECT_TIMER = 1;
    public final static int FH_CONNECTION_STATE_CONNECTING_LOCAL = 2;
    public final static int FH_CONNECTION_STATE_CONNECTING_CLOUD = 3;
    public final static int FH_CONNECTION_STATE_CONNECTED = 4;
    public final static int FH_CONNECTION_STATE_READY = 5;
    public final static int FH_CONNECTION_STATE_ERROR = 6;
    public final static int FH_CONNECTION_STATE_NO_PROFILE =7;

    /**
     * Returns the long handle that the controller methods below expect as their first argument.
     */
    public static native long createController(byte[] serialNumber, byte[] profile);

    public static native void destroyController(long controller);

    public static native void enableNativeCrashReports(byte[] startupURL);

    public static native void connect(long controller);

    public static native void disconnect(long controller);

    public static native void setConnectivityInfo(long controller, boolean haveWifiOrEthernet, boolean haveMobile, byte[] ssid, byte[] bssid, boolean isVpnActive);

    public static native void requestState(long controller);

    public static native boolean widgetBubbleClicked(long controller, byte[] channelSerial);

    public static native void setDimmingValue(long controller, byte[] channelSerial, int dimmingValue);

    public static native void timerTick(long controller);

    public static native void serializeState(long controller);

    public static native void deserializeState(long controller);

    /**
     * Private; callers go through langStringByName, which handles the byte conversion in both
     * directions.
     */
    private static native byte[] langStringByNameI(byte[] langStringName);

    public static void pushStateToUI(ControlState[] controlStates) {
        FHAppWidgetService.pushStateToUIFromWorkerThread(controlStates);
    }

    public static void setConnectionState(int connectionState, byte[] detailState, byte[] appIntentParam) {
        FHAppWidgetService.setConnectionState(connectionState, Utils.byteArrayToString(detailState), Utils.byteArrayToString(appIntentParam));
    }

    public static void setSysAPName(byte[] sysApName) {
        FHAppWidgetService.setSysAPName(Utils.byteArrayToString(sysApName));
    }

    public static void requestSerializeTimer(int timeoutSeconds) {
        // The service timer expects milliseconds, so seconds are multiplied by 1000, for example
        // 30 becomes 30000.
        FHAppWidgetService.requestSerializeTimer(timeoutSeconds * 1000);
    }

    public static void cancelSerializeTimer() {
        FHAppWidgetService.cancelSerializeTimer();
    }

    /**
     * Reads a stored password for a serial number or username through the running service's
     * Context. Returns null when no service instance exists; otherwise returns the password
     * converted back to bytes.
     */
    public static byte[] FHKeyChain_ReadPassword(byte[] serialNumber) {
        FHAppWidgetService appWidgetService = FHAppWidgetService.getInstance();
        if (appWidgetService == null) {
            MyLog.e("FHAppWidgetService not running");
            return null;
        }
        String serialOrUsername = Utils.byteArrayToString(serialNumber);
        String password = Utils.readPassword(appWidgetService, serialOrUsername, false);
        return Utils.stringToByteArray(password);
    }

    /**
     * Encodes the name to bytes, looks up the translation natively and decodes the result back to
     * a String.
     */
    public static String langStringByName(String langStringName) {
        byte[] nameBytes = Utils.stringToByteArray(langStringName);
        byte[] translatedBytes = langStringByNameI(nameBytes);
        return Utils.byteArrayToString(translatedBytes);
    }

}
