/*
 * Drives the native bridge from inside the started app. An event posted from a background thread
 * must reach the core only once the main looper runs, and the log shows it arriving on the main
 * thread. Asset loading returns the whole file and gives null for a null or missing name, UUIDs
 * are 36 characters long, and without an application context the DNS server list is empty.
 */
package de.evmevan.calritec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import calritec.AppTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

/** The core bridge inside the started app. */
@RunWith(RobolectricTestRunner.class)
public class LibfreeathomeTest extends AppTest {
    @Test
    public void eventsReachTheCoreOnTheMainThreadAndAssetsLoad() throws Exception {
        setUpApp("{\"GeoFencingEnabled\": false}", "{}");
        start(null);
        markLog();
        // Posted from a separate thread and joined, so nothing runs until idle() drains the main
        // looper.
        Thread t = new Thread(() -> LibfreeathomeJNI.App_EmitNextEventOnMainThread(4242));
        t.start();
        t.join();
        assertEquals("", log());
        idle();
        assertEquals("EmitNextEvent(4242, main)\n", log());

        byte[] font = LibfreeathomeJNI.App_LoadAssetsFile("DroidSans.ttf".getBytes(StandardCharsets.UTF_8));
        assertEquals(app.getAssets().open("DroidSans.ttf").available(), font.length);
        assertNull(LibfreeathomeJNI.App_LoadAssetsFile(null));
        assertNull(LibfreeathomeJNI.App_LoadAssetsFile("missing.bin".getBytes(StandardCharsets.UTF_8)));
        assertEquals(36, LibfreeathomeJNI.GenUUID().length);
    }

    @Test
    public void dnsListIsEmptyBeforeInit() {
        // Clearing the stored context shows that the DNS lookup then gives an empty array.
        setStatic(LibfreeathomeJNI.class, "mApplicationContext", null);
        assertArrayEquals(new byte[0], LibfreeathomeJNI.Sys_GetDNSServerList());
    }
}
