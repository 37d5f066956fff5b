// Stand-in for the native library calritec (the app's core): Robolectric runs these in place of
// ToNative's native methods. Settings live in <filesDir>/settings.conf, the SysAP's data in
// sysap.json; each call is recorded in the core log (ToNative.LogFileContent()).
package standin;

import android.app.Activity;
import android.view.View;

import calritec.BuildConfig;
import calritec.ToNative;
import calritec.geofencing.FHGeoLocation;

import com.eltator.pyramidui.PyramidUIJNI;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

@Implements(value = ToNative.class, isInAndroidSdk = false)
public class CalritecCore {
    private static JSONObject sConfig = new JSONObject();
    private static boolean sSuspended;

    private static String key(int index) {
        String name = ToNative.FHConfigIndex.values()[index].name();
        switch (name) {
            case "FH_CI_DEBUGMODE": return "DebugMode";
            case "FH_CI_GEOFENCINGENABLED": return "GeoFencingEnabled";
            case "FH_CI_ENABLE_ANDROID_CRASHLOGS": return "EnableAndroidCrashlogs";
            default: return name;
        }
    }

    @Implementation
    protected static void CfgInit(byte[] dir) {
        Core.sFilesDir = new File(Core.str(dir));
        sConfig = Core.readJson(new File(Core.sFilesDir, "settings.conf"));
        Core.log("CfgInit", dir);
    }

    @Implementation
    protected static void CfgSave() {
        if (Core.sFilesDir != null) Core.writeFile(new File(Core.sFilesDir, "settings.conf"), sConfig.toString(), false);
        Core.log("CfgSave");
    }

    @Implementation
    protected static boolean CfgGetBoolI(int index) {
        String key = key(index);
        return sConfig.optBoolean(key, key.equals("GeoFencingEnabled"));
    }

    @Implementation
    protected static byte[] CfgGetStringI(int index) {
        return Core.bytes(sConfig.optString(key(index), ""));
    }

    @Implementation
    protected static int CfgGetIntI(int index) {
        return sConfig.optInt(key(index), 0);
    }

    @Implementation
    protected static int CfgGetIntDefI(int index, int def) {
        return sConfig.optInt(key(index), def);
    }

    @Implementation
    protected static void CfgSetBoolI(int index, boolean value) throws Exception {
        sConfig.put(key(index), value);
        Core.log("CfgSetBool", key(index), value);
    }

    @Implementation
    protected static void CfgSetStringI(int index, byte[] value) throws Exception {
        sConfig.put(key(index), Core.str(value));
        Core.log("CfgSetString", key(index), value);
    }

    @Implementation
    protected static void CfgSetIntI(int index, int value) throws Exception {
        sConfig.put(key(index), value);
        Core.log("CfgSetInt", key(index), value);
    }

    @Implementation
    protected static boolean IsDebugMode() {
        return sConfig.optBoolean("DebugMode", false);
    }

    @Implementation
    protected static void FH_InitJNI() {
        Core.log("FH_InitJNI");
    }

    @Implementation
    protected static void FH_InitLangTable(byte[] languageTable, int flags) {
        Core.log("FH_InitLangTable", Core.strings(languageTable), "0x" + Integer.toHexString(flags));
    }

    @Implementation
    protected static void FH_Init(long uiContext, byte[] languages, byte[] libDir, byte[] sysId, int flags) {
        Core.log("FH_Init", uiContext, Core.strings(languages), libDir, sysId, "0x" + Integer.toHexString(flags));
    }

    @Implementation
    protected static byte[] AppVersionStringI() {
        return Core.bytes(BuildConfig.VERSION_NAME + "." + BuildConfig.VERSION_CODE);
    }

    @Implementation
    protected static void AppWillEnterForeground(byte[] sysapUuid) {
        sSuspended = false;
        Core.log("AppWillEnterForeground", sysapUuid);
    }

    @Implementation
    protected static void AppDidEnterBackground() {
        sSuspended = true;
        Core.log("AppDidEnterBackground");
    }

    @Implementation
    protected static boolean IsSuspended() {
        return sSuspended;
    }

    @Implementation
    protected static void LogFunc(int level, byte[] msg, byte[] file, int line) {
        Core.log("LogFunc", level, msg, Core.str(file) + ":" + line);
    }

    @Implementation
    protected static byte[] LogFileContentI() {
        return Core.bytes(Core.content());
    }

    @Implementation
    protected static byte[] LangStringByNameI(byte[] name) {
        return Core.bytes(Core.langString(Core.str(name)));
    }

    @Implementation
    protected static void SetPushIDI(byte[] pushId) {
        Core.log("SetPushID", pushId);
    }

    @Implementation
    protected static void geoFencingLog(byte[] msg) {
        if (Core.sFilesDir != null) Core.writeFile(new File(Core.sFilesDir, "geofencing.log"), Core.str(msg) + "\n", true);
    }

    @Implementation
    protected static int geoLocationCount() {
        return Core.locations(Core.sFilesDir).length();
    }

    @Implementation
    protected static FHGeoLocation geoLocationByIndex(int index) {
        return Core.location(Core.sFilesDir, index);
    }

    /** A view group with a label naming the SysAP from sysap.json, or saying none is set up. */
    @Implementation
    protected static View createNavigationManagerView(long uiContext) {
        Activity activity = PyramidUICore.sActivities.get(uiContext);
        long handle = PyramidUICore.newHandle();
        View group = PyramidUIJNI.viewCreate(1, activity, handle);
        View label = PyramidUIJNI.viewCreate(2, activity, PyramidUICore.newHandle());
        String name = Core.sysap(Core.sFilesDir).optString("name", "");
        PyramidUIJNI.viewSetText(label, Core.bytes(name.isEmpty() ? "No System Access Point set up" : "System Access Point: " + name));
        PyramidUIJNI.viewgroupInsertChildView(group, label, 0);
        PyramidUICore.sLaidOut.put(handle, label);
        Core.log("createNavigationManagerView", uiContext);
        return group;
    }

    @Implementation
    protected static int getHeaderHeight() {
        return 44;
    }

    @Implementation
    protected static boolean onBackPressed() {
        Core.log("onBackPressed");
        return false;
    }

    @Implementation
    protected static boolean HaveValidCloudCertificate() {
        return false;
    }

    @Implementation protected static void AppDisconnectedInBackground() { Core.log("AppDisconnectedInBackground"); }
    @Implementation protected static void AbortClicked() { Core.log("AbortClicked"); }
    @Implementation protected static void TimerProc(long id, long ctx) { Core.log("TimerProc", id, ctx); }
    @Implementation protected static void AlertViewCallback(long id, int button) { Core.log("AlertViewCallback", id, button); }
    @Implementation protected static void singleShotTimerTimeout(long id, long userData) { Core.log("singleShotTimerTimeout", id, userData); }
    @Implementation protected static void Logout() { Core.log("Logout"); }
    @Implementation protected static void FontendHasSuspended() { Core.log("FontendHasSuspended"); }
    @Implementation protected static void FrontendDisconnectedWithError() { Core.log("FrontendDisconnectedWithError"); }
    @Implementation protected static void emitBarcode(byte[] code) { Core.log("emitBarcode", code); }
    @Implementation protected static void emitComBarcode(byte[] code, long caller) { Core.log("emitComBarcode", code, caller); }
    @Implementation protected static void setWidgetSettingsIsShowing() { Core.log("setWidgetSettingsIsShowing"); }
    @Implementation protected static void menuItemClicked(byte[] name) { Core.log("menuItemClicked", name); }
    @Implementation protected static void closeMainMenu(boolean openNewPage) { Core.log("closeMainMenu", openNewPage); }
    @Implementation protected static void WebViewDidFinishLoading() { Core.log("WebViewDidFinishLoading"); }
    @Implementation protected static void resetWidget() { Core.log("resetWidget"); }
    @Implementation protected static void enableNativeCrashReports(byte[] dir) { Core.log("enableNativeCrashReports", dir); }
    @Implementation protected static void cloudAuthBarcodeScannerViewCreated(View view) { Core.log("cloudAuthBarcodeScannerViewCreated", view == null ? null : view.getClass().getSimpleName()); }
    @Implementation protected static void NetworkChangedI(int ip, int mask, boolean vpn) { Core.log("NetworkChanged", "0x" + Integer.toHexString(ip), "0x" + Integer.toHexString(mask), vpn); }
    @Implementation protected static void showWidgetSettingsView() { Core.log("showWidgetSettingsView"); }
    @Implementation protected static void SlideMenuGestureDetected() { Core.log("SlideMenuGestureDetected"); }
}
