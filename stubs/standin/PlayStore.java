// Stand-in for the Play Store app's billing service: it answers unpaid. Billing is supported, no
// purchases are owned, details are given for each SKU asked for, and the purchase flow's screen
// (PurchaseActivity) always ends cancelled, never paid. install() makes the billing intent resolve
// and bind to it, as the device launcher and the tests do.
package standin;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONObject;
import org.robolectric.Shadows;

import java.util.ArrayList;

public class PlayStore extends Service {
    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String PACKAGE = "com.android.vending";

    /** Installs this store, as a device with the Play Store has it. */
    public static void install(Application app) {
        install(app, new Billing(app));
    }

    /** Lets the billing intent resolve and bind to the given store, as an installed store would. */
    public static void install(Application app, IBinder store) {
        Intent intent = new Intent(BIND_ACTION).setPackage(PACKAGE);
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = PACKAGE;
        info.serviceInfo.name = PlayStore.class.getName();
        Shadows.shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(PACKAGE, PlayStore.class.getName()), store);
    }

    /** The store's billing service: unpaid. */
    public static class Billing extends IInAppBillingService.Stub {
        private final Application mApp;

        public Billing(Application app) {
            mApp = app;
        }

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            ArrayList<String> details = new ArrayList<>();
            ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
            for (String sku : skus != null ? skus : new ArrayList<String>()) {
                try {
                    details.add(new JSONObject().put("productId", sku).put("type", type).put("price", "4.99 EUR")
                            .put("title", sku).put("description", sku).toString());
                } catch (org.json.JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
            Bundle b = new Bundle();
            b.putInt("RESPONSE_CODE", 0);
            b.putStringArrayList("DETAILS_LIST", details);
            return b;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Intent purchase = new Intent(mApp, PurchaseActivity.class).putExtra("sku", sku);
            Bundle b = new Bundle();
            b.putInt("RESPONSE_CODE", 0);
            b.putParcelable("BUY_INTENT", PendingIntent.getActivity(mApp, 0, purchase, PendingIntent.FLAG_UPDATE_CURRENT));
            return b;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle b = new Bundle();
            b.putInt("RESPONSE_CODE", 0);
            b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
            b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
            b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
            return b;
        }
    }

    /** The purchase screen: it never takes payment, the user always leaves it cancelled. */
    public static class PurchaseActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setResult(RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
            finish();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new Billing(getApplication());
    }
}
