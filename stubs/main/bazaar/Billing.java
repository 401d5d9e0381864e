// Stand-in for Cafe Bazaar's billing service and payment screen. It holds no key to sign receipts.
package bazaar;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class Billing extends IInAppBillingService.Stub {
    /**
     * Real Bazaar signs each receipt with the developer's key; this stub gives every receipt this
     * fixed text instead.
     */
    static final String SIGNATURE = "unsigned";
    private final Context context;
    private final SharedPreferences owned;
    public Billing(Context context) { this.context = context; owned = context.getSharedPreferences("bazaar-owned", Context.MODE_PRIVATE); }
    // Keys of owned receipts are "package product token".
    private ArrayList<String> owned(String prefix, String suffix) {
        ArrayList<String> keys = new ArrayList<>();
        for (String key : owned.getAll().keySet()) if (key.startsWith(prefix) && key.endsWith(suffix)) keys.add(key);
        return keys;
    }
    @Override public int isBillingSupported(int apiVersion, String packageName, String type) { return apiVersion == 3 && "inapp".equals(type) ? 0 : 3; }
    @Override public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle bundle = new Bundle();
        if (!owned(packageName + " " + sku + " ", "").isEmpty()) { bundle.putInt("RESPONSE_CODE", 7); return bundle; }
        Intent intent = new Intent(context, Payment.class).putExtra("packageName", packageName).putExtra("productId", sku).putExtra("developerPayload", developerPayload);
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return bundle;
    }
    /**
     * This stub ignores continuationToken and never sets INAPP_CONTINUATION_TOKEN, unlike the real
     * service, which can split the list into pages.
     */
    @Override public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> receipts = new ArrayList<>(), signatures = new ArrayList<>();
        for (String key : owned(packageName + " ", "")) { receipts.add(owned.getString(key, null)); signatures.add(SIGNATURE); }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", receipts);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }
    @Override public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        ArrayList<String> keys = owned(packageName + " ", " " + purchaseToken);
        if (keys.isEmpty()) return 8;
        owned.edit().remove(keys.get(0)).commit();
        return 0;
    }
    // Answers unpaid, unless a test sets paid.
    public static class Payment extends Activity {
        public static boolean paid;
        @Override protected void onCreate(Bundle state) {
            super.onCreate(state);
            String packageName = getIntent().getStringExtra("packageName"), product = getIntent().getStringExtra("productId"), token = UUID.randomUUID().toString();
            String receipt = new JSONObject(Map.of("packageName", packageName, "productId", product, "purchaseTime", System.currentTimeMillis(), "purchaseState", 0,
                    "developerPayload", getIntent().getStringExtra("developerPayload"), "purchaseToken", token)).toString();
            if (paid && new Billing(this).owned.edit().putString(packageName + " " + product + " " + token, receipt).commit()) {
                setResult(RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", receipt).putExtra("INAPP_DATA_SIGNATURE", SIGNATURE));
            }
            finish();
        }
    }
}
