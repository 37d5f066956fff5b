/*
 * Feeds Firebase messaging intents straight into CloudMessagingService through Robolectric. It
 * checks the notifications the service posts, their open intents, the notification id counter kept
 * in the fh_gcm_service preferences, and how new push tokens reach the core. A message posts a
 * group summary and a numbered notification on the SysAP channel, and its content intent, when
 * started as the activity, connects to that SysAP. A token calls SetPushID when a running activity
 * exists; otherwise it leaves fcm_token_dirty set so that the next start sends it.
 */
package calritec.cloudmessaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import calritec.AppTest;
import calritec.MainActivityTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.util.List;

/** Push messages and tokens delivered to the service as Firebase delivers them. */
@RunWith(RobolectricTestRunner.class)
public class CloudMessagingTest extends AppTest {
    private NotificationManager nm;

    @Before
    public void setUp() throws Exception {
        setUpApp("{\"GeoFencingEnabled\": false}", "{\"name\": \"Home\"}");
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private void deliver(String... extras) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
        // Takes the arguments as key-value pairs; with an odd count the last key has no value and
        // is dropped by the i + 1 bound.
        for (int i = 0; i + 1 < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        // Runs the service from creation through one start command with the given intent, the same
        // way each delivery and each token is handled here.
        Robolectric.buildService(CloudMessagingService.class, intent).create().startCommand(0, 1);
    }

    private void newToken(String token) {
        Intent intent = new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", token);
        Robolectric.buildService(CloudMessagingService.class, intent).create().startCommand(0, 1);
        idle();
    }

    private SharedPreferences pushPrefs() {
        return app.getSharedPreferences("fh_gcm_service", 0);
    }

    private List<Notification> notifications() {
        return Shadows.shadowOf(nm).getAllNotifications();
    }

    @Test
    public void messagePostsANotificationThatOpensItsSysap() {
        deliver("message", "Door bell rang", "sysap-uuid", "abcd", "type", "message", "from", "sender");
        assertNotNull(nm.getNotificationChannel("f@h_sysap_notifications"));
        // The group summary is posted with a tag made of fhgcm_group- plus the group name and id
        // 0; the message itself uses tag fhgcm with a counter id that starts at 1.
        Notification summary = Shadows.shadowOf(nm).getNotification("fhgcm_group-free@home_sysapuuid_abcd", 0);
        assertTrue((summary.flags & Notification.FLAG_GROUP_SUMMARY) != 0);
        Notification n = Shadows.shadowOf(nm).getNotification("fhgcm", 1);
        assertEquals("Home Control", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Door bell rang", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Door bell rang", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals("free@home_sysapuuid_abcd", n.getGroup());

        // The content intent opens the activity with action open-sysap and a sysap-uuid URI, and
        // starting the activity with it connects to that SysAP.
        Intent open = Shadows.shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("open-sysap", open.getAction());
        assertEquals("sysap-uuid:/abcd", open.getDataString());
        markLog();
        start(open);
        assertTrue(log(), log().contains("AppWillEnterForeground(abcd)"));
    }

    @Test
    public void fallbacksAndEmptyMessages() {
        // Without sysap-uuid the uuid extra names the SysAP, and without message the
        // gcm.notification.body text is shown.
        deliver("uuid", "efgh", "type", "message", "gcm.notification.body", "From the body");
        Notification n = Shadows.shadowOf(nm).getNotification("fhgcm", 1);
        assertEquals("From the body", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("sysap-uuid:/efgh", Shadows.shadowOf(n.contentIntent).getSavedIntent().getDataString());
        // A type other than message still gets a notification, here id 2, but its open intent
        // carries no action.
        deliver("message", "Other type", "sysap-uuid", "abcd", "type", "info");
        Intent plain = Shadows.shadowOf(Shadows.shadowOf(nm).getNotification("fhgcm", 2).contentIntent).getSavedIntent();
        assertEquals(null, plain.getAction());
        int count = notifications().size();
        // A body without any data extras, and a message type without text, both post nothing.
        deliver("gcm.notification.body", "body only, no data");
        deliver("type", "message", "sysap-uuid", "abcd");
        assertEquals(count, notifications().size());
    }

    @Test
    public void notificationIdsSkipTheReservedRange() {
        // With the stored last id at 39999 the next id used is 50000, not 40000.
        pushPrefs().edit().putInt("last_gcm_notification_id", 39999).commit();
        deliver("message", "m");
        assertNotNull(Shadows.shadowOf(nm).getNotification("fhgcm", 50000));
    }

    @Test
    public void newTokenReachesTheRunningCoreAndClearsTheDirtyFlag() {
        start(null);
        markLog();
        newToken("token-1");
        assertEquals("SetPushID(token-1)\n", log());
        assertFalse(pushPrefs().getBoolean("fcm_token_dirty", true));
        // Empty and null tokens lead to no SetPushID and leave the flag cleared.
        newToken("");
        newToken(null);
        assertEquals("SetPushID(token-1)\n", log());
        assertFalse(pushPrefs().getBoolean("fcm_token_dirty", true));
    }

    @Test
    public void tokenWithoutARunningAppStaysDirtyAndIsQueriedAtStart() {
        // Clearing the activity instance makes the service see no running app.
        setStatic(calritec.MainActivity.class, "s_Instance", null);
        newToken("tok-while-closed-5521");
        assertTrue(pushPrefs().getBoolean("fcm_token_dirty", false));
        assertEquals("", log());
        start(null);
        assertTrue(log(), log().contains("SetPushID(tok-while-closed-5521)\n"));
        assertFalse(pushPrefs().getBoolean("fcm_token_dirty", true));
    }

    @Test
    @Config(shadows = MainActivityTest.NoUIContext.class)
    public void tokenBeforeTheCoreIsSetUpSetsUpJniAndConfigFirst() {
        start(null);
        markLog();
        newToken("token-2");
        // Under the shadow the activity stopped before FH_Init, so the service itself runs
        // FH_InitJNI and CfgInit before SetPushID, and nothing else is logged.
        assertTrue(log(), log().matches("FH_InitJNI\\(\\)\nCfgInit\\(.*\\)\nSetPushID\\(token-2\\)\n"));
    }
}
