package de.evmevan.calritec;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * JNI side to call native program functions.
 */
public class LibfreeathomeJNI
{
    static final String DEFAULT_LOG_TAG = "f@h";

    /** Log tag to use for android log. */
    static String LOG_TAG = DEFAULT_LOG_TAG;

    /**
     * Only the application context is stored, so this static is not tied to an Activity's
     * lifetime.
     */
    private static Context mApplicationContext= null;

    /**
     * Initializer.
     */
    public static void init(Context applicationContext, @Nullable String logTag)
    {
        mApplicationContext= applicationContext.getApplicationContext();
        // A later init() call replaces both the context and the tag.
        LOG_TAG= logTag;
    }

    public static void init(Context applicationContext)
    {
        init(applicationContext, DEFAULT_LOG_TAG);
    }

    /**
     * @return New generated UUID
     */
    public static byte[] GenUUID()
    {
        // The canonical text form is 36 characters, so this returns 36 ASCII bytes.
        return Utils.stringToByteArray(UUID.randomUUID().toString());
    }

    /**
     * Emit the next event in the {@code AsyncEventQueue} on the main thread.
     *
     * @param pAsyncEventQueue Pointer as long to the {@code AsyncEventQueue}
     */
    public static void App_EmitNextEventOnMainThread(long pAsyncEventQueue)
    {
        Libfreeathome.App_EmitNextEventOnMainThread(pAsyncEventQueue);
    }

    /**
     * Load file from assets folder.
     *
     * @param pFileName File name to load in assets folder as {@link String} bytes, UTF8 encoded
     *
     * @return Contents of file as byte array, or {@code null} if it could not be opened
     */
    @Nullable
    public static byte[] App_LoadAssetsFile(@Nullable byte[] pFileName)
    {
        return Libfreeathome.App_LoadAssetsFile(pFileName);
    }

    /**
     * Compare two strings.
     *
     * @param ps1 String 1 as {@link String} bytes, UTF8 encoded, may be {@code null} for empty string
     * @param ps2 String 2 as {@link String} bytes, UTF8 encoded, may be {@code null} for empty string
     * @param bCaseSensitive Compare case sensitive if {@code true}
     *
     * @return Negative if ps1 < ps2, zero if ps1 == ps2 and positive if ps1 > ps2
     */
    public static int FHUtf8Compare(@Nullable byte[] ps1, @Nullable byte[] ps2, boolean bCaseSensitive)
    {
        String s1= Utils.byteArrayToString(ps1);
        String s2= Utils.byteArrayToString(ps2);

        // Null is treated as empty, so null sorts before any non-empty string and equal to "".
        if (s1 == null) s1= "";
        if (s2 == null) s2= "";

        // Java compares UTF-16 code units, not UTF-8 bytes. Characters outside the BMP can
        // therefore order differently than a byte-wise compare would.
        return bCaseSensitive ? s1.compareTo(s2) : s1.compareToIgnoreCase(s2);
    }

    /**
     * Get the lowercase version of a string.
     *
     * @param psText String as {@link String} bytes, UTF8 encoded, may be {@code null} for empty string
     *
     * @return Lowercase version of the string, UTF8 encoded, not {@code null}
     */
    @NonNull
    public static byte[] FHUtf8ToLower(@Nullable byte[] psText)
    {
        String s= Utils.byteArrayToString(psText);

        // toLowerCase() uses the device's default locale, so the result can differ between
        // locales. The Turkish "I" is the known case.
        if (s == null) s= "";
        return Utils.stringToByteArray(s.toLowerCase());
    }

    /**
     * Callback from the native side to get the list of DNS servers.
     *
     * @return List of DNS server IP addresses in string form separated with a nullbyte, several servers allowed each terminated by a nullbyte, finished by additional byte with value 0, may be empty for 0 servers
     */
    @NonNull
    public static byte[] Sys_GetDNSServerList()
    {
        return Sys_GetDNSServerList21();
    }

    /**
     * Used by {@link #Sys_GetDNSServerList()}.
     *
     * Use {@link ConnectivityManager#getAllNetworks()} and {@link LinkProperties#getDnsServers()}.
     *
     * @return Like {@link #Sys_GetDNSServerList()}
     *
     * @see #Sys_GetDNSServerList()
     */
    @NonNull
    private static byte[] Sys_GetDNSServerList21()
    {
        // Before init() this returns a zero-length array, not the single terminating 0 byte that
        // an empty list produces.
        Context appCtx= LibfreeathomeJNI.mApplicationContext;
        if (appCtx == null)
        {
            Log.e(LOG_TAG, "Sys_GetDNSServerList() called before context was initialized");
            return new byte[0];
        }

        ConnectivityManager connMgr= (ConnectivityManager) appCtx.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connMgr == null)
        {
            Log.e(LOG_TAG, "null ConnectivityManager");
            return new byte[0];
        }

        // Currently active network first
        ArrayList<Network> networks= new ArrayList<>();

        Network[] allNetworks= connMgr.getAllNetworks();
        // getActiveNetwork() needs API 23. Below that, servers keep the order of getAllNetworks().
        Network activeNetwork= (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? connMgr.getActiveNetwork() : null);
        if (activeNetwork != null)
        {
            // Add as first item
            networks.add(activeNetwork);

            for (Network n : allNetworks)
            {
                if (n != activeNetwork)
                {
                    networks.add(n);
                }
            }
        }
        else
        {
            // Just in order of allNetworks
            Collections.addAll(networks, allNetworks);
        }

        // The factor of four is only a capacity hint for a few servers per network.
        Set<String> alreadySeenDnsServers= new HashSet<>(networks.size() * 4);
        List<String> dnsServers= new ArrayList<>(networks.size() * 4);
        for (Network network : networks)
        {
            LinkProperties linkProperties= connMgr.getLinkProperties(network);
            if (linkProperties == null) continue;

            List<InetAddress> dnsServerList= linkProperties.getDnsServers();

            for (InetAddress dnsServer : dnsServerList)
            {
                // Just to get the string
                String dnsServerAsString= dnsServer.getHostAddress();
                // Duplicates are removed by text form, keeping the first occurrence, so servers of
                // the active network stay ahead.
                if (alreadySeenDnsServers.contains(dnsServerAsString))
                {
                    continue;
                }
                alreadySeenDnsServers.add(dnsServerAsString);
                dnsServers.add(dnsServerAsString);
            }
        }

        // For example, servers "a" and "bc" give 'a',0,'b','c',0,0 (6 bytes). No servers gives a
        // single 0 byte.
        return Utils.stringArrayToByteArray(dnsServers.toArray(new String[0]));
    }

    /**
     * Called through MyHandler, so it runs on the Looper thread of Libfreeathome.
     */
    public static native void EmitNextEvent(long pAsyncEventQueue);
}
