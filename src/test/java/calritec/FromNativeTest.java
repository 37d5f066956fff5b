/*
 * Calls FromNative entry points directly, as the core would. setUp starts MainActivity with
 * geofencing off, a known cloud domain and a fixed ANDROID_ID. Effects are checked through the
 * core log, shared preferences, started intents and services, and Robolectric shadows. The log is
 * marked after startup, so expected strings cover only each test's own calls.
 */
package calritec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.util.Base64;

import calritec.geofencing.FHGeofenceService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import standin.AndroidKeyStoreProvider;

/** Core services, debug tools and network changes, called as the core calls them. */
@RunWith(RobolectricTestRunner.class)
public class FromNativeTest extends AppTest {
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Installed first, so the provider exists before MainActivity starts.
        AndroidKeyStoreProvider.install();
        setUpApp("{\"GeoFencingEnabled\": false, \"FH_CI_CLOUDDOMAIN\": \"old.example\"}", "{}");
        // App_DeviceUUID must later return exactly this id.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        activity = start(null).get();
        // Marked again, so lines from app startup are not in log().
        markLog();
    }

    private static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void timersFireWithTheirIdAndFreeIt() {
        // Ids are handed out from 1 upward. The third argument shows up in each TimerProc line
        // beside the timer id, and the fourth is what TimerUserData returns.
        assertEquals(1, FromNative.CreateTimer(0.1f, true, 900, 55));
        assertEquals(2, FromNative.CreateTimer(0.25f, false, 901, 56));
        assertEquals(55, FromNative.TimerUserData(1));
        idleFor(300);
        // Within 300 ms the 0.1 s repeating timer fires at 100, 200 and 300, and the 0.25 s
        // one-off timer at 250, which gives this order.
        assertEquals("TimerProc(900, 1)\nTimerProc(900, 1)\nTimerProc(901, 2)\nTimerProc(900, 1)\n", log());
        FromNative.DestroyTimer(1);
        // Once destroyed, the timer's user data reads 0 and it never fires again.
        assertEquals(0, FromNative.TimerUserData(1));
        markLog();
        idleFor(500);
        assertEquals("", log());
        // The destroyed id 1 is handed out again.
        assertEquals(1, FromNative.CreateTimer(1, false, 902, 57));
        FromNative.DestroyTimer(1);
        FromNative.DestroyTimer(2);
        // The delay is in milliseconds: nothing has happened at 199 ms, and the timeout fires at
        // exactly 200.
        FromNative.App_SingleShotTimer(200, 7, 8);
        idleFor(199);
        assertEquals("", log());
        idleFor(1);
        assertEquals("singleShotTimerTimeout(7, 8)\n", log());
    }

    @Test
    public void keychainPasswordsRoundTripAndTamperedOnesReadEmpty() {
        // Non-ASCII text round-trips as UTF-8 bytes.
        FromNative.FHKeyChain_StorePassword(utf8("cloud"), utf8("s3cret ä"));
        assertEquals("s3cret ä", new String(FromNative.FHKeyChain_ReadPassword(utf8("cloud")), StandardCharsets.UTF_8));
        String stored = app.getSharedPreferences("calritec.sp", 0).getString("cloud", "");
        // Values in the newer format are '!' followed by Base64. Flipping the last byte of the
        // sealed blob below makes decryption fail, and reading then yields an empty array rather
        // than an exception.
        assertTrue(stored.startsWith("!"));
        byte[] raw = Base64.decode(stored.substring(1), Base64.DEFAULT);
        raw[raw.length - 1] ^= 1;
        app.getSharedPreferences("calritec.sp", 0).edit().putString("cloud", "!" + Base64.encodeToString(raw, Base64.DEFAULT)).commit();
        assertEquals(0, FromNative.FHKeyChain_ReadPassword(utf8("cloud")).length);
        // Removing deletes the preference key itself, not just its value.
        FromNative.FHKeyChain_RemovePassword(utf8("cloud"));
        assertFalse(app.getSharedPreferences("calritec.sp", 0).contains("cloud"));
    }

    @Test
    public void oldAesFormatPasswordStillReads() throws Exception {
        // Key and IV come from Utils's private helpers, so the value is sealed as the older
        // AES-CBC format stored it: plain Base64 without the '!' prefix.
        byte[] key = ReflectionHelpers.callStaticMethod(Utils.class, "getCryptoKey", ClassParameter.from(Context.class, app));
        byte[] iv = ReflectionHelpers.callStaticMethod(Utils.class, "getCryptoIV");
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5PADDING");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        String old = Base64.encodeToString(c.doFinal(utf8("legacy pw")), Base64.DEFAULT);
        app.getSharedPreferences("calritec.sp", 0).edit().putString("local", old).commit();
        assertEquals("legacy pw", new String(FromNative.FHKeyChain_ReadPassword(utf8("local")), StandardCharsets.UTF_8));
    }

    @Test
    public void passwordSealedWithAShortDeviceIdBelowApi23StillReads() throws Exception {
        // A 15-character id. The blob is built by hand as two header bytes, the second holding the
        // IV length, then the IV, then the GCM output. With a 12-byte IV the sealed data starts at
        // offset 14, and the key is the first 16 bytes of the id's SHA-256.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "774d56d682e549c");
        byte[] key = java.util.Arrays.copyOf(java.security.MessageDigest.getInstance("SHA-256").digest(utf8("774d56d682e549c")), 16);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        byte[] sealed = c.doFinal(utf8("old phone pw"));
        byte[] blob = new byte[2 + c.getIV().length + sealed.length];
        blob[1] = (byte) c.getIV().length;
        System.arraycopy(c.getIV(), 0, blob, 2, blob[1]);
        System.arraycopy(sealed, 0, blob, 2 + blob[1], sealed.length);
        app.getSharedPreferences("calritec.sp", 0).edit().putString("cloud", "!" + Base64.encodeToString(blob, Base64.DEFAULT)).commit();
        assertEquals("old phone pw", new String(FromNative.FHKeyChain_ReadPassword(utf8("cloud")), StandardCharsets.UTF_8));
    }

    @Test
    public void deviceDateUrlDirectoriesLocksAndGeofencingTriggers() throws Exception {
        // The device name is Build.MODEL and the id is ANDROID_ID; the date comes out in short
        // numeric form for the test's default locale.
        assertEquals(android.os.Build.MODEL, new String(FromNative.App_DeviceName()));
        assertEquals("9774d56d682e549c", new String(FromNative.App_DeviceUUID()));
        assertEquals("3/5/24", new String(FromNative.App_FormatDateLocalized(2024, 3, 5)));

        // Opening a URL starts an ACTION_VIEW activity from the activity, which its shadow
        // records.
        FromNative.App_OpenURL(utf8("https://example.com/help"));
        Intent browser = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://example.com/help"), browser.getData());

        File dir = new File(app.getFilesDir(), "cache-dir");
        new File(dir, "sub").mkdirs();
        new File(dir, "sub/file").createNewFile();
        // With false, only the contents go, nested directories included; with true, the directory
        // itself goes as well.
        FromNative.App_DeleteDirRecursive(utf8(dir.getPath()), false);
        assertTrue(dir.isDirectory());
        assertEquals(0, dir.list().length);
        FromNative.App_DeleteDirRecursive(utf8(dir.getPath()), true);
        assertFalse(dir.exists());

        FromNative.App_AcquireMulticastLock();
        // The lock is read from FromNative's static field. Two acquires followed by one release
        // leave it not held, so a single release undoes both acquires.
        WifiManager.MulticastLock lock = ReflectionHelpers.getStaticField(FromNative.class, "m_MulticastLock");
        assertTrue(lock.isHeld());
        FromNative.App_AcquireMulticastLock();
        FromNative.App_ReleaseMulticastLock();
        assertFalse(lock.isHeld());

        FromNative.App_EnableDebugMode(true);
        assertTrue(MyLog.isDebugEnabled());
        FromNative.App_EnableDebugMode(false);
        assertTrue(FromNative.App_SupportsWidget());

        // Each geofencing call starts a service with its own action, and the forced fetch goes to
        // FHGeofenceService explicitly.
        FromNative.App_LocationsModified();
        assertEquals("geofence_locations_modified", Shadows.shadowOf(app).getNextStartedService().getAction());
        FromNative.App_FetchAndUpdateGeofencingLocations();
        Intent fetch = Shadows.shadowOf(app).getNextStartedService();
        assertEquals("geofence_force_fetch_and_update", fetch.getAction());
        assertEquals(FHGeofenceService.class.getName(), fetch.getComponent().getClassName());
    }

    @Test
    public void debugMailCarriesTheLogsThroughTheFileProvider() throws Exception {
        // Both extra log files exist, so they are attached; geofencing.log is not written and must
        // not appear.
        write("widget.log", "widget line\n");
        write("geofencing_service.log", "service line\n");
        FromNative.App_DebugSendMailWithLog();
        idle();
        // The toast shows at once; the chooser follows only after a delay, hence idleFor(100).
        assertEquals("Collecting data", ShadowToast.getTextOfLatestToast());
        idleFor(100);
        Intent chooser = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        ArrayList<String> names = new ArrayList<>();
        for (Uri u : streams) {
            // Every attachment is a content URI under the app's FileProvider authority, not a file
            // path.
            assertEquals("com.abb.calritec.fileprovider", u.getAuthority());
            names.add(u.getLastPathSegment());
        }
        assertTrue(names.toString(), names.contains("calritec_android.log") && names.contains("widget.log")
                && names.contains("geofencing_service.log") && !names.contains("geofencing.log"));
        // The core log is copied into the cache's logs directory and includes the init call.
        File coreLog = new File(app.getCacheDir(), "logs/calritec_android.log");
        assertTrue(new String(java.nio.file.Files.readAllBytes(coreLog.toPath())).contains("FH_Init("));
        // Lines written while collecting carry the Java file and line of their caller, Utils here,
        // not ToNative.
        assertTrue(log(), log().contains(", Utils.java:") && !log().contains("ToNative.java"));
    }

    @Test
    public void cloudDomainIsSavedOnOkOnly() {
        FromNative.App_DebugChangeCloudDomain();
        idle();
        // The dialog is found by the current domain it shows.
        android.app.Dialog dialog = dialogWith("old.example");
        assertNotNull(dialog);
        // Cancel leaves the config untouched.
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("old.example", ToNative.CfgGetString(ToNative.FHConfigIndex.FH_CI_CLOUDDOMAIN));
        FromNative.App_DebugChangeCloudDomain();
        idle();
        dialog = dialogWith("old.example");
        editText(dialog.getWindow().getDecorView()).setText("new.example");
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("new.example", ToNative.CfgGetString(ToNative.FHConfigIndex.FH_CI_CLOUDDOMAIN));
        // OK sets and then saves, as the last two core calls.
        assertTrue(log(), log().endsWith("CfgSetString(FH_CI_CLOUDDOMAIN, new.example)\nCfgSave()\n"));
    }

    @Test(expected = RuntimeException.class)
    public void debugCrashThrowsOnTheMainLooper() {
        // The exception is thrown from a task on the main looper, so it surfaces only when idle()
        // runs that task.
        FromNative.App_DebugCrashApp();
        idle();
    }

    @Test
    public void networkChangesReportAddressMaskAndVpnOnlyWhenChanged() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        Intent stateChange = new Intent("android.net.wifi.STATE_CHANGE");
        // A Wi-Fi broadcast with no connected network reports nothing.
        app.sendBroadcast(stateChange);
        idle();
        assertEquals("", log());

        Shadows.shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x6401a8c0; // 192.168.1.100, first octet in the lowest byte
        dhcp.netmask = 0x00ffffff;
        Shadows.shadowOf(wifi).setDhcpInfo(dhcp);
        app.sendBroadcast(stateChange);
        // The second identical broadcast adds no line, because only a change is reported.
        app.sendBroadcast(stateChange);
        idle();
        // The core gets the bytes reversed: 0x6401a8c0 becomes 0xc0a80164, and the mask 0x00ffffff
        // becomes 0xffffff00.
        assertEquals("NetworkChanged(0xc0a80164, 0xffffff00, false)\n", log());

        NetworkCapabilities vpn = ShadowNetworkCapabilities.newInstance();
        Shadows.shadowOf(vpn).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        Shadows.shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), vpn);
        markLog();
        // Called directly, UpdateNetworkState reports without idling; a VPN transport on the
        // active network turns the last flag true.
        FromNative.UpdateNetworkState();
        assertEquals("NetworkChanged(0xc0a80164, 0xffffff00, true)\n", log());

        DhcpInfo noMask = new DhcpInfo();
        noMask.ipAddress = 0x070200c0; // 192.0.2.7, an address no interface here holds
        Shadows.shadowOf(wifi).setDhcpInfo(noMask);
        Shadows.shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
        markLog();
        app.sendBroadcast(stateChange);
        idle();
        // With no interface holding the address the mask comes out 0, and removing the VPN
        // transport turns the flag back to false.
        assertEquals("NetworkChanged(0xc0000207, 0x0, false)\n", log());
    }
}
