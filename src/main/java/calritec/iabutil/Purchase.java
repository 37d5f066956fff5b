package calritec.iabutil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store reports it (JSON), with the store's signature of that JSON.
 */
public class Purchase {
    private final String mSku;

    Purchase(String json) throws JSONException {
        mSku = new JSONObject(json).getString("productId");
    }

    public String getSku() {
        return mSku;
    }
}
