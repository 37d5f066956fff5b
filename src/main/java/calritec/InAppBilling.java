/*
 * Tracks whether the single in-app product PRODUCT_SKU is owned, fetches its store details and
 * starts its purchase, all through one IabHelper. The constructor picks one of two public keys by
 * Utils.isABBVariant() and starts asynchronous setup. The setup callback records mInitialized and
 * mInitSuccess, serves any product request that arrived before setup finished, and on success
 * refreshes ownership. requestProduct parks at most one listener in mProductRequestResultListener,
 * which is cleared once that listener is answered. Purchase results reach the helper only through
 * handleActivityResult, after which mPurchaseFinishedListener may set mSpeechPurchased.
 */
package calritec;

import android.content.Context;
import android.content.Intent;

import calritec.iabutil.IabHelper;
import calritec.iabutil.IabResult;
import calritec.iabutil.Inventory;
import calritec.iabutil.Purchase;
import calritec.iabutil.SkuDetails;

import java.util.ArrayList;
import java.util.List;

public class InAppBilling {
    /**
     * Base64 public key given to IabHelper when Utils.isABBVariant() is true; the next key is used
     * otherwise.
     */
    private static final String publicKeyABB = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAqGCik3Eio8R24yXQimn7EmIdw+mznALj/RdW8tBaDERJBtPj63UGt7Xt0T3IMgBCQg2TQbUoF0moOTN1b5jNu/jRZ/ZHc1ibdr7x3j24v7J/nZ2660CFQ/dolCApD8Z5CtYm0pwBikr/tqG0nqLkA/k8BU6I9GU4Jd96Whu5QqhRfdc+e+bFMqNxkj50pV97Q4VjD1oDT8nby6Hx7ZdpWR6drm5VcKZXWml/pehaWkjoIpUIebq5Tdbv1w54lGweY7p9O2rGIAj0RgbmGlFxUETes6/Vl+aSAqae7MaxEkxAvAaATzzksKmEnR9NJMudMj13OSf070PET3DddvANTQIDAQAB";
    private static final String publicKeyBJ = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAp8vPHzju1OdRr5uR3MI2nFMv4VKyJeNkHsZjEGCRJFmFFj98IvN8dqNR2KAIPTrcIo5C3XAyn8mjTpUI5zX0nwpenj4JIvGeH7bRezFAwOWtpbznjvsOSb7/tlrQYa2D6MYcVUz1rl7ClhWv6eThpCR2V2WtaaJtuE4qtaIVjdW4XI//sDeV3D88dnkazbn9sPm4bnh6bI+LJMPKcNwIS6zdXQZeSR3J7Getr8dRa81drdTUALJSHuwqloMEsxcr1oqq6o4tyrTb4uaJ7mEQ4uUs7Pk2zNIDxlrgtYuIhYb6Xwsq8TcZH4f+q+PJiE9XMNQ5I7d8eIYsZDJtEqbJtQIDAQAB";

    private IabHelper mIabHelper;
    /**
     * Set by the setup callback whether setup succeeded or not, so requestProduct stops waiting
     * either way.
     */
    private boolean mInitialized = false;
    private boolean mInitSuccess = false;
    /**
     * Starts false, so getSpeechPurchased reports false until an inventory query or a purchase for
     * PRODUCT_SKU completes.
     */
    private boolean mSpeechPurchased = false;

    private final String PRODUCT_SKU = "voicecontrol";

    public interface ProductRequestResultListener {
        void requestFinished(SkuDetails product);
    }

    /**
     * The single pending product request; non-null means a query is running or the request is
     * waiting for setup.
     */
    private ProductRequestResultListener mProductRequestResultListener;

    /**
     * Answers the pending request with the details of PRODUCT_SKU, or null when the query failed.
     */
    private IabHelper.QueryInventoryFinishedListener mQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result,
                                             Inventory inventory) {
            if (result.isFailure()) {
                mProductRequestResultListener.requestFinished(null);
            } else {
                mProductRequestResultListener.requestFinished(inventory.getSkuDetails(PRODUCT_SKU));
            }
            // Freeing the slot lets requestProduct accept a new request; without it every later
            // request would be dropped.
            mProductRequestResultListener = null;
        }
    };

    private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result,
                                          Purchase purchase) {

            if (result.isFailure()) {
                // Handle error
                MyLog.d("Error purchasing: " + result);
            } else if (purchase.getSku().equals(PRODUCT_SKU)) {
                // A successful purchase of any other SKU leaves the flag unchanged.
                mSpeechPurchased = true;
            }
        }
    };

    private IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result,
                                             Inventory inventory) {
            if (result.isFailure()) {
                MyLog.d("updatePurchasedProducts failed");
            } else {
                // Only a successful query assigns the flag, so a failed refresh keeps the previous
                // value.
                mSpeechPurchased = inventory.hasPurchase(PRODUCT_SKU);
            }
        }
    };

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns the helper's answer on whether it consumed this activity result; a purchase
        // started by purchaseProduct finishes only through this path.
        return mIabHelper.handleActivityResult(requestCode, resultCode, data);
    }

    public boolean getSpeechPurchased() {
        return mSpeechPurchased;
    }

    public InAppBilling(Context c) {
        if (Utils.isABBVariant()) {
            mIabHelper = new IabHelper(c, publicKeyABB);
        } else {
            mIabHelper = new IabHelper(c, publicKeyBJ);
        }

        mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                // Marked before the success check, so a failed setup also counts as finished.
                mInitialized = true;
                mInitSuccess = result.isSuccess();

                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    ToNative.LogE("Problem setting up In-app Billing: " + result);
                }

                // A request made before setup finished was stored by requestProduct and is served
                // here, mirroring requestProduct's own logic.
                if (mProductRequestResultListener != null) {
                    if (!mInitSuccess) {
                        mProductRequestResultListener.requestFinished(null);
                        mProductRequestResultListener = null;
                    } else {
                        // Got helper object, user wants a product, so request it now
                        List<String> productIds = new ArrayList<String>();
                        productIds.add(PRODUCT_SKU);

                        try {
                            // true asks for item details of productIds along with owned purchases;
                            // null means no subscription SKUs.
                            mIabHelper.queryInventoryAsync(true, productIds, null, mQueryFinishedListener);
                        } catch (IabHelper.IabAsyncInProgressException e) {
                            ToNative.LogW("Failed to query inventory, an async operation is still in progress. Exception: " + e);
                            // The listener is answered with null at once so it is not left waiting
                            // and the slot is freed.
                            mProductRequestResultListener.requestFinished(null);
                            mProductRequestResultListener = null;
                        }
                    }
                }

                if (mInitSuccess) {
                    // If the product query above is still running, the resulting exception is
                    // caught and logged inside updateOwnedProducts.
                    updateOwnedProducts();
                }
            }
        });
    }

    public void dispose() {
        try {
            mIabHelper.dispose();
        } catch (IabHelper.IabAsyncInProgressException e) {
            ToNative.LogE("Failed to dispose of IabHelper object, async operation still in progress. Exception: " + e);
        }
    }

    public void updateOwnedProducts() {
        // mInitSuccess is only assigned right after mInitialized becomes true, so this returns
        // only while setup is still pending.
        if ( !(mInitialized || mInitSuccess) ) {
            // We are not initialized, so this is a no-op. Another call to this method
            // will be made on successful setup completion.
            return;
        }

        try {
            // Owned purchases go to mGotInventoryListener; any exception, including an operation
            // already in progress, is logged and the refresh is skipped.
            mIabHelper.queryInventoryAsync(mGotInventoryListener);
        } catch (Exception e) {
            ToNative.LogE("updateOwnedProducts(): Exception trying to query inventory: " + e);
        }
    }

    public void requestProduct(ProductRequestResultListener listener) {

        // A second call while one is pending returns here, and its listener is never called.
        if (mProductRequestResultListener != null) {
            // Ongoing Request. It is not allowed to have concurrent product requests.
            return;
        }

        mProductRequestResultListener = listener;

        // The listener stays stored; the setup callback issues the query once setup completes.
        if (!mInitialized) {
            // Wait for initialization to complete.
            return;
        }

        if (!mInitSuccess) {
            // We did init, but failed! nothing we can do about it
            mProductRequestResultListener.requestFinished(null);
            mProductRequestResultListener = null;
            return;
        }

        // Got helper object, user wants a product, so request it now
        List<String> productIds = new ArrayList<String>();
        productIds.add(PRODUCT_SKU);

        try {
            mIabHelper.queryInventoryAsync(true, productIds, null, mQueryFinishedListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            ToNative.LogW("Failed to query inventory, an async operation is still in progress. Exception: " + e);
            mProductRequestResultListener.requestFinished(null);
            mProductRequestResultListener = null;
        }
    }

    public void purchaseProduct() {
        try {
            // The result of the launched purchase activity carries this code back to
            // handleActivityResult.
            int ASK_REQUEST_CODE = 10001;
            String payload = "u83sk29flbvf893jkdsaf9";
            mIabHelper.launchPurchaseFlow(MainActivity.getInstance(), PRODUCT_SKU, ASK_REQUEST_CODE, mPurchaseFinishedListener, payload);
        } catch(Exception e) {
            ToNative.LogE("launchPurchaseFlow failed with exception: " + e.getMessage());
        }
    }
}
