/*
 * Reads productId from the store's JSON when built, throwing JSONException if it is absent, and
 * keeps the raw JSON for toString.
 */
package calritec.iabutil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as the store lists them (JSON).
 */
public class SkuDetails {
    private final String mSku;
    private final String mJson;

    SkuDetails(String json) throws JSONException {
        mJson = json;
        mSku = new JSONObject(json).getString("productId");
    }

    public String getSku() {
        return mSku;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + mJson;
    }
}
