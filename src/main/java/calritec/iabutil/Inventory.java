/*
 * Two maps keyed by SKU, filled by IabHelper through the package-private adders and read by
 * callers; a later entry with the same SKU replaces the earlier one.
 */
package calritec.iabutil;

import java.util.HashMap;
import java.util.Map;

/**
 * The owned purchases and the queried product details, by SKU.
 */
public class Inventory {
    private final Map<String, SkuDetails> mSkuMap = new HashMap<>();
    private final Map<String, Purchase> mPurchaseMap = new HashMap<>();

    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    public boolean hasPurchase(String sku) {
        return mPurchaseMap.containsKey(sku);
    }

    void addSkuDetails(SkuDetails d) {
        mSkuMap.put(d.getSku(), d);
    }

    void addPurchase(Purchase p) {
        mPurchaseMap.put(p.getSku(), p);
    }
}
