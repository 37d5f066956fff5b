/*
 * Lets Java call into a native library through static native methods, and wraps several of them so
 * callers can pass Strings and enum constants. Strings become byte arrays through
 * Utils.stringToByteArray, and returned byte arrays become Strings through
 * Utils.byteArrayToString. Config reads and writes send an FHConfigIndex constant's ordinal as the
 * index. The log helpers walk the current stack to attach the calling file and line before handing
 * the message to LogFunc.
 */
package calritec;

import android.view.View;

import calritec.geofencing.FHGeoLocation;

public class ToNative {
    /**
     * Each constant is sent to the config natives by its ordinal, so FH_CI_CLOUDUSER goes as 0,
     * FH_CI_DEBUGMODE as 1 and FH_CI_PUSHID as 2. Inserting, removing or reordering a constant
     * changes the integer sent for every constant after it.
     */
    public enum FHConfigIndex {
        FH_CI_CLOUDUSER                     ,
        FH_CI_DEBUGMODE                     ,
        FH_CI_PUSHID                        ,
        FH_CI_PUSHIDDIRTY                   ,
        FH_CI_WEBVIEWCACHESEQUENCE          ,
        FH_CI_INSTALLEDSPEECHPACKETCODE     ,
        FH_CI_TRIALSTARTTIME                ,
        FH_CI_APPVERSION                    ,
        FH_CI_CLOUDDOMAIN                   ,
        FH_CI_INSTALLEDSPEECHPACKETVERSION  ,
        FH_CI_WIDESTSTRINGMODE              ,
        FH_CI_WIDGETPROFILEID               ,
        FH_CI_WIDGETUSER                    ,
        FH_CI_PREVIEWNEXTGEN                ,
        FH_CI_GEOFENCINGENABLED             ,
        FH_CI_GEOFENCINGLOG                 ,
        FH_CI_APPINSTALLDATE                ,
        FH_CI_APPSTARTCOUNT                 ,
        FH_CI_CLOUDSUBSCRIPTIONDAYSLEFT     ,
        FH_CI_CLOUDFORCEPROTO1              ,
        FH_CI_LASTUSEDFRONTENDVERSIONINWEBVIEW,
        FH_CI_APPINSTANCEID,
        FH_CI_ENABLE_ANDROID_CRASHLOGS
    }

    
    public static native void FH_InitJNI();
    public static native void FH_Init(long fhType, byte[] cloudDomain, byte[] hwId, byte[] appVersion, int androidVersion);
    public static native void AppWillEnterForeground(byte[] url);
    public static native void AppDidEnterBackground();
    public static native void AppDisconnectedInBackground();
    public static native void AbortClicked();
    public static native void geoFencingLog(byte[] msg);
    public static native int geoLocationCount();
    public static native FHGeoLocation geoLocationByIndex(int index);
    /**
     * Overload resolution picks this method for a String argument. It encodes the message and
     * forwards it to the byte[] native of the same name.
     */
    public static void geoFencingLog(String msg) {
        geoFencingLog(Utils.stringToByteArray(msg));
    }
    public static native void TimerProc(long timerId, long context);
    public static native void AlertViewCallback(long alertViewId, int buttonIndex);
    public static native void singleShotTimerTimeout(long singleShotTimerId, long userData);
    public static native void LogFunc(int logLevel, byte[] msg, byte[] filename, int linenr);

    public static native void CfgSave();
    
    private static native boolean CfgGetBoolI(int index);
    private static native void CfgSetBoolI(int index, boolean value);
    private static native byte[] CfgGetStringI(int index);
    private static native void CfgSetStringI(int index, byte[] value);
    private static native int CfgGetIntI(int index);
    private static native int CfgGetIntDefI(int index, int def);
    private static native void CfgSetIntI(int index, int value);
    private static native void SetPushIDI(byte[] pushId);

    public static native byte[] AppVersionStringI();
    public static native void CfgInit(byte[] appVersion);
    public static native void Logout();
    public static native boolean HaveValidCloudCertificate();
    public static native boolean IsDebugMode();
    public static native boolean IsSuspended();
    public static native void FontendHasSuspended();
    public static native void FrontendDisconnectedWithError();
    public static native void emitBarcode(byte[] barcode);
    public static native void setWidgetSettingsIsShowing();
    public static native byte[] LogFileContentI();
    
    public static native  View createNavigationManagerView(long iosWebRequestDelegate);
    
    public static native  int getHeaderHeight();

    public static native  void menuItemClicked(byte[] menuItemName);
    public static native  void closeMainMenu(boolean shouldOpenNewPage);
    
    public static native  void FH_InitLangTable(byte[] languageTable, int length);

    public static native  void WebViewDidFinishLoading();
    
    private static native byte[] LangStringByNameI(byte[] name);
    
    public static native  void resetWidget();

    public static native  void enableNativeCrashReports(byte[] jFrontendVersion);
    
    public static native void cloudAuthBarcodeScannerViewCreated(View barcodeScannerView);

    public static native void emitComBarcode(byte[] barcode, long iosComBridge);

    /**
     * This native is public as well, so code may call it directly instead of going through
     * NetworkChanged.
     */
    public static native void NetworkChangedI(int ipAddress, int netMask, boolean vpnActive);

    public static native void showWidgetSettingsView();
    
    public static native void SlideMenuGestureDetected();
    
    public static native boolean onBackPressed();

    /**
     * index.ordinal() throws NullPointerException when index is null, before anything reaches the
     * native side; the same holds for every config wrapper below.
     */
    public static void CfgSetString(FHConfigIndex index, String s) {
        CfgSetStringI(index.ordinal(), Utils.stringToByteArray(s));
    }
    public static String CfgGetString(FHConfigIndex index) {
        return Utils.byteArrayToString(CfgGetStringI(index.ordinal()));
    }
    public static void CfgSetBool(FHConfigIndex index, boolean value) {
        CfgSetBoolI(index.ordinal(), value);
    }
    public static boolean CfgGetBool(FHConfigIndex index) {
        return CfgGetBoolI(index.ordinal());
    }
    public static void CfgSetInt(FHConfigIndex index, int value) {
        CfgSetIntI(index.ordinal(), value);
    }
    public static int CfgGetInt(FHConfigIndex index) {
        return CfgGetIntI(index.ordinal());
    }
    public static int CfgGetIntDef(FHConfigIndex index, int def) {
        return CfgGetIntDefI(index.ordinal(), def);
    }
    public static String LogFileContent() {
        return Utils.byteArrayToString(LogFileContentI());
    }
    
    /**
     * Package-private. A null or empty id returns early, so a blank push id is never sent to
     * SetPushIDI.
     */
    static void SetPushID(String pushId) {
        if(pushId == null || pushId.isEmpty()) {
            return;
        }
        SetPushIDI(Utils.stringToByteArray(pushId));
    }
    
    /**
     * Makes a full round trip: the name is encoded to bytes, looked up natively, and the returned
     * bytes are decoded back into a String.
     */
    public static String LangStringByName(String name) {
        return Utils.byteArrayToString(LangStringByNameI(Utils.stringToByteArray(name)));
    }
    
    /**
     * Forwards its arguments unchanged, so any byte-order conversion is the caller's job, as the
     * network listener does with Integer.reverseBytes.
     */
    public static void NetworkChanged(int ipAddress, int netMask, boolean vpnActive) {
        NetworkChangedI(ipAddress, netMask, vpnActive);
    }
    
    // Returns the text unchanged
    public static String TextNotTranslated(String engText) {
        return engText;
    }

    /**
     * Each level's ordinal is sent as LogFunc's logLevel, running from DEBUG as 0 to FATALERROR as
     * 4, so the order of these constants matters.
     */
    public enum ELogLevel {
        DEBUG,
        INFO,
        WARN,
        ERROR,
        FATALERROR
    }
    // The log helper's caller. The stack starts with this class's own frames: one per method on
    // the device, more where a test host wraps each method.
    private static StackTraceElement callerFrame() {
        // Index 0 holds the innermost frame, which is callerFrame itself, followed by the log
        // helper and then whoever called that helper.
        StackTraceElement[] stack = new Throwable().getStackTrace();
        int i = 0;
        // Skips every frame whose class is ToNative. For the stack [callerFrame, LogD, Foo.bar], i
        // moves from 0 to 2 and Foo.bar is returned. The stack.length - 1 bound stops the loop at
        // the last frame, so the index stays in range even if every frame belongs to this class.
        while (i < stack.length - 1 && ToNative.class.getName().equals(stack[i].getClassName())) {
            ++i;
        }
        return stack[i];
    }
    /**
     * The file and line come from the first stack frame outside this class. Wrapping these methods
     * in another helper shifts which frame is reported. getFileName returns null when the class
     * carries no source information, so a placeholder name is used instead.
     */
    public static void LogD(String msg) {
        StackTraceElement caller = callerFrame();
        String sourceFile = caller.getFileName();
        if(sourceFile == null) {
            sourceFile = "unknown_file.javaxyz";
        }
        // StackTraceElement reports a negative number when line information is absent, and that
        // value is passed on as is.
        int lineNr = caller.getLineNumber();
        LogFunc(ELogLevel.DEBUG.ordinal(), Utils.stringToByteArray(msg), Utils.stringToByteArray(sourceFile), lineNr);
    }
    /**
     * Works the same way as LogD, but sends INFO, whose ordinal is 1.
     */
    public static void LogI(String msg) {
        StackTraceElement caller = callerFrame();
        String sourceFile = caller.getFileName();
        if(sourceFile == null) {
            sourceFile = "unknown_file.javaxyz";
        }
        int lineNr = caller.getLineNumber();
        LogFunc(ELogLevel.INFO.ordinal(), Utils.stringToByteArray(msg), Utils.stringToByteArray(sourceFile), lineNr);
    }
    /**
     * Works the same way as LogD, but sends WARN, whose ordinal is 2.
     */
    public static void LogW(String msg) {
        StackTraceElement caller = callerFrame();
        String sourceFile = caller.getFileName();
        if(sourceFile == null) {
            sourceFile = "unknown_file.javaxyz";
        }
        int lineNr = caller.getLineNumber();
        LogFunc(ELogLevel.WARN.ordinal(), Utils.stringToByteArray(msg), Utils.stringToByteArray(sourceFile), lineNr);
    }
    /**
     * Works the same way as LogD, but sends ERROR, whose ordinal is 3.
     */
    public static void LogE(String msg) {
        StackTraceElement caller = callerFrame();
        String sourceFile = caller.getFileName();
        if(sourceFile == null) {
            sourceFile = "unknown_file.javaxyz";
        }
        int lineNr = caller.getLineNumber();
        LogFunc(ELogLevel.ERROR.ordinal(), Utils.stringToByteArray(msg), Utils.stringToByteArray(sourceFile), lineNr);
    }
    /**
     * Works the same way as LogD, but sends FATALERROR, whose ordinal is 4.
     */
    public static void LogFatal(String msg) {
        StackTraceElement caller = callerFrame();
        String sourceFile = caller.getFileName();
        if(sourceFile == null) {
            sourceFile = "unknown_file.javaxyz";
        }
        int lineNr = caller.getLineNumber();
        LogFunc(ELogLevel.FATALERROR.ordinal(), Utils.stringToByteArray(msg), Utils.stringToByteArray(sourceFile), lineNr);
    }
}
