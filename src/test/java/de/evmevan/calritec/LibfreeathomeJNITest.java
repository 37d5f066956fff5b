package de.evmevan.calritec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LibfreeathomeJNITest {
    private static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void utf8CompareTreatsNullAsEmptyAndFollowsCase() {
        assertEquals(0, LibfreeathomeJNI.FHUtf8Compare(null, utf8(""), true));
        assertTrue(LibfreeathomeJNI.FHUtf8Compare(null, utf8("a"), true) < 0);
        assertTrue(LibfreeathomeJNI.FHUtf8Compare(utf8("Äpfel"), utf8("äpfel"), true) != 0);
        assertEquals(0, LibfreeathomeJNI.FHUtf8Compare(utf8("Äpfel"), utf8("äpfel"), false));
        assertArrayEquals(utf8("straße äö"), LibfreeathomeJNI.FHUtf8ToLower(utf8("STRAßE ÄÖ")));
        assertArrayEquals(new byte[0], LibfreeathomeJNI.FHUtf8ToLower(null));
    }

    @Test
    public void dnsServerListPutsActiveNetworkFirstOnceEachZeroTerminated() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LibfreeathomeJNI.init(context);
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        LinkProperties active = new LinkProperties();
        active.setDnsServers(Arrays.asList(InetAddress.getByName("10.0.0.1"), InetAddress.getByName("10.0.0.2")));
        Shadows.shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), active);
        assertArrayEquals(utf8("10.0.0.1\u000010.0.0.2\u0000\u0000"), LibfreeathomeJNI.Sys_GetDNSServerList());
    }
}
