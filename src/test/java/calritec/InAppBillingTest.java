/*
 * Exercises InAppBilling as MainActivity creates it, against the PlayStore classes from the
 * standin package. It covers product requests, the purchase screen and its result, setup without a
 * store, and a store whose owned purchase carries a bad signature. Store work finishes off the
 * main thread, so settle() sleeps and drains the main looper repeatedly before results are
 * checked.
 */
package calritec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import calritec.iabutil.SkuDetails;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import standin.PlayStore;

/** The voice-control purchase, as the core uses InAppBilling, against the store stand-in. */
@RunWith(RobolectricTestRunner.class)
public class InAppBillingTest extends AppTest {
    private MainActivity activity;
    /**
     * Every answer from requestProduct is appended, null included, so the list's size shows how
     * many requests were answered.
     */
    private final List<SkuDetails> answers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        setUpApp("{\"GeoFencingEnabled\": false}", "{}");
    }

    private void request(InAppBilling billing) {
        billing.requestProduct(answers::add);
    }

    /**
     * Thirty rounds of a 10 ms sleep plus idle, about 300 ms in all, give the billing thread time
     * to post its callback.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 30; ++i) {
            Thread.sleep(10);
            idle();
        }
    }

    @Test
    public void theActivitysBillingServesTheProductAndThePurchaseScreensResultEndsTheFlow() throws Exception {
        PlayStore.install(app);
        activity = start(null).get();
        InAppBilling billing = activity.mInAppBilling;
        request(billing);
        // This second request is made while the first is still pending, and only one SkuDetails
        // arrives.
        request(billing);
        settle();
        assertEquals(1, answers.size());
        assertEquals("voicecontrol", answers.get(0).getSku());
        assertFalse(billing.getSpeechPurchased());

        // Debug logging is switched on before the purchase, so its error line can be found through
        // ShadowLog.
        MyLog.m_EnableDebug = true;
        billing.purchaseProduct();
        ShadowActivity.IntentSenderRequest launched = Shadows.shadowOf(activity).getLastIntentSenderRequest();
        // The same request code carries the screen's result back through onActivityResult.
        assertEquals(10001, launched.requestCode);
        // FLAG_NO_CREATE returns only an existing PendingIntent, so the match shows the launched
        // sender is the store's purchase screen.
        PendingIntent storeScreen = PendingIntent.getActivity(app, 0, new Intent(app, PlayStore.PurchaseActivity.class), PendingIntent.FLAG_NO_CREATE);
        assertEquals(storeScreen.getIntentSender(), launched.intentSender);
        Activity screen = Robolectric.buildActivity(PlayStore.PurchaseActivity.class, Shadows.shadowOf(storeScreen).getSavedIntent()).setup().get();
        // The screen's result is handed back as onActivityResult would receive it; it ends in a
        // purchase error, and the product stays unowned.
        Shadows.shadowOf(activity).callOnActivityResult(10001, Shadows.shadowOf(screen).getResultCode(), Shadows.shadowOf(screen).getResultIntent());
        assertTrue(ShadowLog.getLogsForTag("f@h_app").stream().anyMatch(l -> l.msg.startsWith("Error purchasing: ")));
        assertFalse(billing.getSpeechPurchased());
        // The flow has ended, so a new request is served again.
        request(billing);
        settle();
        assertEquals("voicecontrol", answers.get(1).getSku());

        billing.dispose();
        // Dispose unbinds exactly one service connection.
        assertEquals(1, Shadows.shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void withoutAStoreSetupFailsAndRequestsAnswerNull() throws Exception {
        activity = start(null).get();
        InAppBilling billing = activity.mInAppBilling;
        request(billing);
        settle();
        // Without a store, setup fails and the request is answered with null instead of waiting;
        // purchaseProduct then launches nothing.
        assertEquals(Arrays.asList((SkuDetails) null), answers);
        billing.purchaseProduct();
        assertNull(Shadows.shadowOf(activity).getLastIntentSenderRequest());
    }

    /** A store that owns one purchase whose signature is not the store's. */
    private static class ForgedStore extends PlayStore.Billing {
        /**
         * getPurchases blocks until the test counts this down, which keeps the inventory query in
         * progress.
         */
        final CountDownLatch release = new CountDownLatch(1);

        ForgedStore(android.app.Application app) {
            super(app);
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            try {
                release.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            Bundle b = super.getPurchases(apiVersion, packageName, type, continuationToken);
            // Adds an owned voicecontrol purchase whose signature is not the store's.
            b.getStringArrayList("INAPP_PURCHASE_ITEM_LIST").add("voicecontrol");
            b.getStringArrayList("INAPP_PURCHASE_DATA_LIST").add("{\"productId\":\"voicecontrol\",\"purchaseState\":0}");
            b.getStringArrayList("INAPP_DATA_SIGNATURE_LIST").add("c2lnbmVkIGJ5IG5vYm9keQ==");
            return b;
        }
    }

    @Test
    public void forgedPurchasesAreNotOwnedAndOperationsDoNotOverlap() throws Exception {
        activity = start(null).get();
        ForgedStore store = new ForgedStore(app);
        PlayStore.install(app, store);
        InAppBilling billing = new InAppBilling(activity);
        // Lets the service connect on the main looper.
        idle();
        request(billing);
        // While the first query is blocked, this request is answered with null at once instead of
        // overlapping it.
        assertEquals(Arrays.asList((SkuDetails) null), answers);
        billing.dispose();
        // Dispose is refused while the query runs, so nothing is unbound.
        assertTrue(Shadows.shadowOf(app).getUnboundServiceConnections().isEmpty());
        store.release.countDown();
        settle();
        // Once released, the purchase fails signature verification, so the product is not owned.
        assertFalse(billing.getSpeechPurchased());
    }
}
