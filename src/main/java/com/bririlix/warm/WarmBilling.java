/*
 * Runs an in-app purchase flow against a bound billing service and keeps each accepted receipt
 * until it is consumed. purchase fetches a buy intent on a background thread, and the payment
 * screen's result returns through activityResult. store then checks the receipt, saves it in
 * private preferences under its purchase token and passes it to the listener. restore replays the
 * saved receipts and re-reads the service's purchase list, while acknowledge consumes a purchase
 * and drops its entry.
 */
package com.bririlix.warm;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

// Binds to Cafe Bazaar's in-app billing service through its own bind action and package.
final class WarmBilling implements ServiceConnection {
    /**
     * Both callbacks always run on the UI thread. receipt gets a JSON object with receipt and
     * signature fields, and the same receipt can arrive more than once: from the saved copy and
     * again from a service query.
     */
    interface Listener {
        void receipt(String json);
        void message(String text);
    }
    /**
     * activityResult only handles results carrying this request code.
     */
    static final int PURCHASE = 91;
    private final Activity activity;
    private final Listener listener;
    /**
     * Maps each purchase token to its saved receipt JSON. Entries are removed only by acknowledge.
     */
    private final SharedPreferences pending;
    /**
     * With one thread, billing calls run one at a time in the order they were submitted.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Set by the connection callbacks and read from the worker. Each task copies it once, so a
     * disconnect during a task cannot null it between checks.
     */
    private volatile IInAppBillingService service;
    private boolean bound = false;
    /**
     * Stays true while a buy intent is fetched or the payment screen is open, and blocks a second
     * purchase.
     */
    private boolean flow = false;
    WarmBilling(Activity activity, Listener listener) {
        this.activity = activity;
        this.listener = listener;
        pending = activity.getSharedPreferences("warm-store-pending", Activity.MODE_PRIVATE);
    }
    static boolean sku(String product) { return "bririlix_warm_owner_1m_v1".equals(product) || "bririlix_warm_user_1m_v1".equals(product); }
    /**
     * If bindService fails or throws, bound stays false, so a later call tries again.
     */
    void connect() {
        if (bound) return;
        try {
            Intent intent = new Intent("ir.cafebazaar.pardakht.InAppBillingService.BIND");
            intent.setPackage("com.farsitel.bazaar");
            bound = activity.bindService(intent, this, Context.BIND_AUTO_CREATE);
        } catch (Exception exception) { bound = false; }
    }
    @Override public void onServiceConnected(ComponentName name, IBinder binder) { service = IInAppBillingService.Stub.asInterface(binder); }
    @Override public void onServiceDisconnected(ComponentName name) { service = null; }
    private void message(String text) { activity.runOnUiThread(() -> listener.message(text)); }
    void purchase(String product, String digest) {
        // Bad requests are dropped without a message. The digest must be exactly 64 lowercase hex
        // characters and is sent with the buy request.
        if (!sku(product) || digest == null || !digest.matches("[a-f0-9]{64}")) return;
        if (flow) { message("درخواست خرید قبلی هنوز باز است."); return; }
        // The purchase is not queued. Binding starts and the user must try again.
        if (service == null) { connect(); message("بازار را نصب یا به‌روز کنید و دوباره تمدید را بزنید."); return; }
        flow = true;
        worker.execute(() -> {
            try {
                IInAppBillingService current = service;
                // Any failure, including a non-zero support check, ends in the catch, which clears
                // flow and reports that the purchase did not start.
                if (current == null || current.isBillingSupported(3, activity.getPackageName(), "inapp") != 0) throw new Exception();
                Bundle bundle = current.getBuyIntent(3, activity.getPackageName(), product, "inapp", digest);
                int code = response(bundle);
                // On response 7 the payment screen is not opened. flow is cleared and restore runs
                // instead.
                if (code == 7) { activity.runOnUiThread(() -> flow = false); restore(); message("یک خرید قبلی در انتظار تکمیل است؛ در حال بازیابی."); return; }
                if (code != 0) throw new Exception();
                PendingIntent intent = bundle.getParcelable("BUY_INTENT");
                if (intent == null) throw new Exception();
                activity.runOnUiThread(() -> {
                    try { activity.startIntentSenderForResult(intent.getIntentSender(), PURCHASE, new Intent(), 0, 0, 0); }
                    catch (Exception exception) { flow = false; message("صفحه پرداخت بازار باز نشد."); }
                });
            } catch (Exception exception) { activity.runOnUiThread(() -> flow = false); message("خرید آغاز نشد؛ اتصال بازار و موجود بودن محصول را بررسی کنید."); }
        });
    }
    /**
     * A null bundle gives -1, but a missing or non-numeric RESPONSE_CODE gives 0, so an absent
     * code counts as success.
     */
    private int response(Bundle bundle) {
        if (bundle == null) return -1;
        Object value = bundle.get("RESPONSE_CODE");
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }
    /**
     * Returns true when the result belongs to this flow. flow is cleared for every outcome.
     */
    boolean activityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != PURCHASE) return false;
        flow = false;
        if (resultCode != Activity.RESULT_OK || data == null) { message("خرید لغو شد یا تکمیل نشد."); return true; }
        if (response(data.getExtras()) != 0) { message("خرید تکمیل نشد."); return true; }
        store(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
        return true;
    }
    // Keeps a valid receipt under its purchase token until it is acknowledged; invalid ones are skipped silently.
    private void store(String receipt, String signature) {
        try {
            if (receipt == null || signature == null || receipt.length() > 20000 || signature.length() > 10000) return;
            JSONObject data = new JSONObject(receipt);
            // Falls back to "token" when "purchaseToken" is absent.
            String token = data.optString("purchaseToken", data.optString("token"));
            // Accepts the receipt only if it names this app, a known product, a purchaseState of
            // 0, and a token of at least 10 characters.
            if (!activity.getPackageName().equals(data.optString("packageName")) || !sku(data.optString("productId")) || data.optInt("purchaseState", -1) != 0 || token.length() < 10) return;
            JSONObject value = new JSONObject().put("receipt", receipt).put("signature", signature);
            // commit writes synchronously, so the receipt is saved before the listener sees it.
            if (!pending.edit().putString(token, value.toString()).commit()) throw new Exception();
            emit(value.toString());
        } catch (Exception exception) { message("رسید خرید خوانده نشد؛ خریدهای قبلی را بازیابی کنید."); }
    }
    private void emit(String value) { activity.runOnUiThread(() -> listener.receipt(value)); }
    void restore() {
        // Saved receipts are emitted first. With no service, only binding starts, and the query
        // waits for a later call.
        for (Object item : pending.getAll().values()) if (item instanceof String) emit((String) item);
        if (service == null) { connect(); return; }
        worker.execute(() -> {
            try {
                Set<String> tokens = new HashSet<>();
                String token = null;
                // Follows continuation tokens for at most 20 pages. It stops on a non-zero
                // response, a missing token or a repeated token.
                for (int page = 0; page < 20; page++) {
                    IInAppBillingService current = service;
                    if (current == null) return;
                    Bundle bundle = current.getPurchases(3, activity.getPackageName(), "inapp", token);
                    if (response(bundle) != 0) return;
                    ArrayList<String> receipts = bundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    ArrayList<String> signatures = bundle.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                    // A page whose two lists are missing or differ in length is skipped, but
                    // paging goes on.
                    if (receipts != null && signatures != null && receipts.size() == signatures.size()) {
                        for (int index = 0; index < receipts.size(); index++) store(receipts.get(index), signatures.get(index));
                    }
                    token = bundle.getString("INAPP_CONTINUATION_TOKEN");
                    if (token == null || token.isEmpty() || !tokens.add(token)) return;
                }
            } catch (Exception exception) { message("بازیابی خرید بازار انجام نشد؛ رسیدهای این دستگاه محفوظ‌اند."); }
        });
    }
    void acknowledge(String token) {
        if (token == null || !pending.contains(token)) return;
        worker.execute(() -> {
            try {
                IInAppBillingService current = service;
                if (current == null) return;
                int code = current.consumePurchase(3, activity.getPackageName(), token);
                // Any other response keeps the entry for a later attempt.
                if (code == 0 || code == 8) pending.edit().remove(token).commit();
            } catch (Exception ignored) {}
        });
    }
    /**
     * Tasks already queued still run after shutdown, and any that read service afterwards find it
     * null and end.
     */
    void destroy() {
        if (bound) {
            try { activity.unbindService(this); } catch (Exception ignored) {}
        }
        service = null;
        bound = false;
        worker.shutdown();
    }
}
