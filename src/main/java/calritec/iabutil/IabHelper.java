/*
 * Wraps the store's billing service for one app. startSetup binds to it and reports whether
 * billing v3 is supported, after which queryInventoryAsync and launchPurchaseFlow call the bound
 * mService. The inventory query runs on its own thread, pages through owned purchases, optionally
 * fetches product details, and posts its listener callback to the main looper. A purchase starts
 * in launchPurchaseFlow, which saves the request code and listener, and ends when the activity
 * passes its result to handleActivityResult. mAsyncOperation is set at the start of each of these
 * and cleared at its end, and dispose refuses to unbind while it is set.
 */
package calritec.iabutil;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import calritec.MyLog;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the Play Store's billing service (API v3): binds to it, then queries purchases and
 * product details and runs the purchase flow. Every purchase must carry the store's signature,
 * verified with the app's public key; others are not owned. One asynchronous operation at a time.
 */
public class IabHelper {
    /**
     * Codes 0 and 3 are the store's own; the helper's codes are negative, apart from the store's.
     * IabResult.isSuccess compares against BILLING_RESPONSE_RESULT_OK, which is why that one is
     * package-visible.
     */
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    private static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    private static final int IABHELPER_BAD_RESPONSE = -1002;
    private static final int IABHELPER_VERIFICATION_FAILED = -1003;
    private static final int IABHELPER_USER_CANCELLED = -1005;
    /**
     * Every store call in this helper passes this item type.
     */
    private static final String ITEM_TYPE_INAPP = "inapp";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public static class IabAsyncInProgressException extends Exception {
        IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    private final Context mContext;
    private final String mPublicKey;
    /**
     * Results computed on the inventory worker thread are posted through this handler, so query
     * listeners run on the main thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set in onServiceConnected and cleared on disconnect or dispose. The query and purchase
     * methods call it without a null check, so they need setup to have connected first.
     */
    private IInAppBillingService mService;
    private ServiceConnection mConnection;
    /**
     * Name of the running asynchronous operation, or null when idle; it is only read and written
     * inside blocks synchronized on this.
     */
    private String mAsyncOperation;
    /**
     * Kept from launchPurchaseFlow so that handleActivityResult can tell its own result from other
     * requests' results; a non-null mPurchaseListener also marks a flow that is still waiting.
     */
    private int mPurchaseRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context context, String base64PublicKey) {
        // The application context is kept, so the bound service does not hold on to the caller's
        // activity.
        mContext = context.getApplicationContext();
        mPublicKey = base64PublicKey;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        // The explicit package limits the bind intent to the store's service.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        List<ResolveInfo> services = mContext.getPackageManager().queryIntentServices(intent, 0);
        // When no service resolves, billing is reported unavailable (3) at once, nothing is bound,
        // and mConnection stays null.
        if (services == null || services.isEmpty()) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
            return;
        }
        mConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The support check runs inside this callback, so the setup listener hears the
                // outcome only after the bind completes. A null binder interface counts as code 3,
                // and a thrown call as -1001.
                mService = IInAppBillingService.Stub.asInterface(binder);
                int response;
                try {
                    response = mService == null ? BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE
                            : mService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP);
                } catch (Exception e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                // Only response 0 is success; any other store code, or -1001, is passed through as
                // the result's code.
                listener.onIabSetupFinished(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                        ? "Setup successful." : "Error checking for billing v3 support."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Later calls then throw NullPointerException. The inventory thread and
                // launchPurchaseFlow turn that into -1001 results.
                mService = null;
            }
        };
        // When bindService returns false, no connection will arrive, so the connection is
        // forgotten and dispose does not unbind it.
        if (!mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE)) {
            mConnection = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    public void dispose() throws IabAsyncInProgressException {
        synchronized (this) {
            // Throws instead of unbinding while an operation is flagged; the caller must wait for
            // the callback or activity result and try again.
            if (mAsyncOperation != null) {
                throw new IabAsyncInProgressException("Can't dispose because an async operation (" + mAsyncOperation + ") is in progress.");
            }
        }
        // Only a connection that bindService accepted is unbound. Clearing mPurchaseListener makes
        // a late activity result report as not handled.
        if (mConnection != null) mContext.unbindService(mConnection);
        mConnection = null;
        mService = null;
        mPurchaseListener = null;
    }

    /**
     * The check and the set happen under one lock, so of two concurrent starts the second gets
     * IabAsyncInProgressException naming both operations.
     */
    private synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (mAsyncOperation != null) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        }
        mAsyncOperation = operation;
    }

    /**
     * Each started operation clears the flag on its exit paths: at the end of the inventory
     * thread, when the launch fails, or in handleActivityResult.
     */
    private synchronized void flagEndAsync() {
        mAsyncOperation = null;
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        // Purchases only, with no product details.
        queryInventoryAsync(false, null, null, listener);
    }

    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus,
                                    final List<String> moreSubsSkus, final QueryInventoryFinishedListener listener)
            throws IabAsyncInProgressException {
        // The flag is set before the thread starts, so a second call made before this one finishes
        // throws at once on the caller's thread.
        flagStartAsync("refresh inventory");
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inventory = new Inventory();
                IabResult result;
                try {
                    // Product details are fetched only when they were asked for and the purchase
                    // query succeeded. An exception from either step, a null service included,
                    // becomes -1001.
                    result = queryPurchases(inventory);
                    if (result.isSuccess() && querySkuDetails) {
                        result = querySkuDetails(inventory, moreItemSkus);
                    }
                } catch (Exception e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Error refreshing inventory: " + e);
                }
                // The flag is cleared on the worker thread before the callback is posted, so the
                // listener may start a new operation right away.
                flagEndAsync();
                final IabResult finalResult = result;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The inventory is delivered even on failure, holding whatever purchases
                        // were added before the error.
                        listener.onQueryInventoryFinished(finalResult, inventory);
                    }
                });
            }
        }, "IabHelper").start();
    }

    private IabResult queryPurchases(Inventory inventory) throws Exception {
        String continuationToken = null;
        // Each call passes the previous page's continuation token, starting with null. The loop
        // ends when the store returns no token or an empty one.
        do {
            Bundle owned = mService.getPurchases(3, mContext.getPackageName(), ITEM_TYPE_INAPP, continuationToken);
            int response = owned.getInt("RESPONSE_CODE");
            // A non-zero store code stops paging and is returned as is; purchases from earlier
            // pages stay in the inventory.
            if (response != BILLING_RESPONSE_RESULT_OK) return new IabResult(response, "Error querying purchases.");
            ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // Data and signatures pair by index, so missing lists or lists of unequal length are
            // rejected as -1002.
            if (data == null || signatures == null || data.size() != signatures.size()) {
                return new IabResult(IABHELPER_BAD_RESPONSE, "Bad purchase list from the store.");
            }
            for (int i = 0; i < data.size(); ++i) {
                // A purchase that fails verification is logged and left out rather than failing
                // the query. JSON without productId makes Purchase throw, which ends the whole
                // query as -1001.
                if (verifySignature(data.get(i), signatures.get(i))) {
                    inventory.addPurchase(new Purchase(data.get(i)));
                } else {
                    MyLog.w("IabHelper: purchase signature does not verify, ignoring it: " + data.get(i));
                }
            }
            continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (continuationToken != null && !continuationToken.isEmpty());
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    private IabResult querySkuDetails(Inventory inventory, List<String> skus) throws Exception {
        Bundle query = new Bundle();
        // A null SKU list is sent as an empty one; the copy gives the ArrayList type that
        // putStringArrayList takes.
        query.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(skus != null ? skus : new ArrayList<String>()));
        Bundle details = mService.getSkuDetails(3, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
        int response = details.getInt("RESPONSE_CODE");
        ArrayList<String> list = details.getStringArrayList("DETAILS_LIST");
        if (response != BILLING_RESPONSE_RESULT_OK || list == null) return new IabResult(response, "Error querying product details.");
        // The inventory keys details by SKU, so for a repeated SKU the last entry wins.
        for (String json : list) inventory.addSkuDetails(new SkuDetails(json));
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
        // After a successful launch the flag stays set until handleActivityResult clears it; until
        // then, other operations and dispose are refused.
        flagStartAsync("launchPurchaseFlow");
        try {
            Bundle buy = mService.getBuyIntent(3, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = buy.getInt("RESPONSE_CODE");
            if (response != BILLING_RESPONSE_RESULT_OK) {
                flagEndAsync();
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buy.getParcelable("BUY_INTENT");
            // Saved before the screen is launched, because its result arrives later through the
            // activity's onActivityResult.
            mPurchaseRequestCode = requestCode;
            mPurchaseListener = listener;
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (Exception e) {
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Failed to send intent: " + e), null);
        }
    }

    /**
     * The purchase flow's result, handed on from the activity's onActivityResult. Returns false
     * for results of other requests.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Also false when no flow is waiting, so a stray result carrying the same code is ignored.
        if (requestCode != mPurchaseRequestCode || mPurchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before any callback, so the same result cannot be handled twice.
        mPurchaseListener = null;
        flagEndAsync();
        // A missing RESPONSE_CODE extra reads as 0, and a missing intent as -1002. For example,
        // RESULT_OK with a null intent ends in a failure callback with -1002.
        int response = data == null ? IABHELPER_BAD_RESPONSE : data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
            // A cancelled screen reports -1005 whatever the store code; only an OK screen passes
            // the store's own code through.
            listener.onIabPurchaseFinished(new IabResult(resultCode != Activity.RESULT_OK ? IABHELPER_USER_CANCELLED : response,
                    "Purchase not completed."), null);
            return true;
        }
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        try {
            // Missing data, or a signature that does not verify, gives -1003. JSON that Purchase
            // cannot parse is caught below as -1002.
            if (purchaseData == null || !verifySignature(purchaseData, signature)) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed."), null);
            } else {
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), new Purchase(purchaseData));
            }
        } catch (Exception e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
        }
        return true;
    }

    /** Checks the store's RSA (SHA1withRSA) signature of the purchase data with the app's key. */
    private boolean verifySignature(String data, String signature) {
        try {
            // The key is decoded and parsed on every call. Any failure, a malformed key included,
            // makes the check return false instead of throwing.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mPublicKey, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(data.getBytes("UTF-8"));
            return signature != null && sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }
}
