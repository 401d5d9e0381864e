/*
 * Robolectric tests drive WarmActivity through Phone, with bazaar.Billing or a subclass of it
 * bound as the billing service. Each purchase passes through Billing.Payment, whose static paid
 * flag decides whether the store records it and returns a receipt. The tests then check the
 * receipts TextView, the latest toast and the warm-store-pending preferences, which are expected
 * to hold each unacknowledged receipt under its purchase token.
 */
package com.bririlix.warm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TextView;

import bazaar.Billing;
import bazaar.Billing.Payment;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WarmActivityTest {
    /**
     * DIGEST is a Phone step that types 64 characters into the digest field, and substring(7)
     * strips its "digest=" part. RECEIPT uses single quotes, which org.json accepts.
     */
    static final String DIGEST = "digest=" + "a1".repeat(32),
            RECEIPT = "{'packageName':'com.bririlix.warm','productId':'bririlix_warm_owner_1m_v1','purchaseState':0,'purchaseToken':'purchase-1'}";
    final Application application = RuntimeEnvironment.getApplication();
    final Billing bazaar = new Billing(application);
    /**
     * Clearing this store leaves the purchase in the stub's bazaar-owned preferences, so a later
     * restore can bring it back.
     */
    final SharedPreferences pending = application.getSharedPreferences("warm-store-pending", Activity.MODE_PRIVATE);

    static String toast() { return ShadowToast.getTextOfLatestToast(); }
    // Buys the owner product, paid, and gives its purchase token.
    String buy(ActivityController<WarmActivity> phone) throws Exception {
        Payment.paid = true;
        // paid is static, so finally resets it; this keeps later purchases unpaid even if the step
        // throws.
        try { Phone.step(phone, DIGEST, "owner", "pay"); } finally { Payment.paid = false; }
        return pending.getAll().keySet().iterator().next();
    }

    @Test public void paidPurchaseShowsAndSavesTheReceipt() throws Exception {
        ActivityController<WarmActivity> phone = Phone.start(bazaar);
        String token = buy(phone);
        // The stored value holds the receipt as an escaped string, which is why each quote has a
        // backslash before it.
        assertTrue(pending.getString(token, "").contains("purchaseToken\\\":\\\"" + token));
        assertTrue(phone.get().<TextView>findViewById(R.id.receipts).getText().toString().contains(token));
    }
    @Test public void unpaidPurchaseIsCancelled() throws Exception {
        Phone.step(Phone.start(bazaar), DIGEST, "owner", "pay");
        assertEquals("خرید لغو شد یا تکمیل نشد.", toast());
        assertTrue(pending.getAll().isEmpty());
    }
    @Test public void restoreSavesWhatTheServiceLists() throws Exception {
        String token = buy(Phone.start(bazaar));
        pending.edit().clear().commit();
        assertTrue(Phone.step(Phone.start(bazaar), "restore").<TextView>findViewById(R.id.receipts).getText().toString().contains(token));
        assertTrue(pending.contains(token));
    }
    @Test public void acknowledgeConsumesThePurchase() throws Exception {
        ActivityController<WarmActivity> phone = Phone.start(bazaar);
        String token = buy(phone);
        Phone.step(phone, "token=" + token, "acknowledge");
        assertFalse(pending.contains(token));
        // The stub answers 8 when no owned entry has this token, so the purchase is gone from the
        // store as well.
        assertEquals(8, bazaar.consumePurchase(3, "com.bririlix.warm", token));
    }
    @Test public void closingUnbinds() throws Exception {
        Phone.start(bazaar).pause().stop().destroy();
        assertEquals(1, shadowOf(application).getUnboundServiceConnections().size());
    }

    @Test public void purchaseRules() throws Exception {
        // With a null binder no billing service is available. The unknown product and the
        // 65-character digest are both expected to be dropped without a toast.
        ActivityController<WarmActivity> phone = Phone.start(null);
        phone.get().billing.purchase("other", DIGEST.substring(7));
        Phone.step(phone, DIGEST + "0", "owner");
        assertNull(toast());
        Phone.step(phone, DIGEST, "owner");
        assertEquals("بازار را نصب یا به‌روز کنید و دوباره تمدید را بزنید.", toast());
        phone = Phone.start(bazaar);
        String token = buy(phone);
        pending.edit().clear().commit();
        // The store still owns the owner product and answers code 7, which is expected to start a
        // restore that refills pending. The user click then opens a payment screen that is never
        // answered.
        Phone.step(phone, "owner", "user");
        assertTrue(toast().equals("یک خرید قبلی در انتظار تکمیل است؛ در حال بازیابی.") && pending.contains(token));
        // A second purchase is expected to be refused while that screen's result is still
        // outstanding.
        Phone.step(phone, "user");
        assertEquals("درخواست خرید قبلی هنوز باز است.", toast());
    }
    // With store's rules, as it runs on the result.
    @Test public void paymentResultRules() throws Exception {
        WarmBilling billing = Phone.start(bazaar).get().billing;
        Intent paid = new Intent().putExtra("INAPP_PURCHASE_DATA", RECEIPT).putExtra("INAPP_DATA_SIGNATURE", "signature");
        assertFalse(billing.activityResult(WarmBilling.PURCHASE + 1, Activity.RESULT_OK, paid));
        // new Intent(paid) is a copy, so RESPONSE_CODE 6 stays out of the receipts tested below.
        billing.activityResult(WarmBilling.PURCHASE, Activity.RESULT_OK, new Intent(paid).putExtra("RESPONSE_CODE", 6));
        assertEquals("خرید تکمیل نشد.", toast());
        // Each receipt changes one thing: the package, the product, the purchase state, the token
        // value, or the token's field name. putExtra changes paid itself, so each call replaces
        // the last receipt. Only the receipt whose token field is named token is expected to be
        // kept.
        for (String receipt : List.of(RECEIPT.replace(".warm", ".other"), RECEIPT.replace("owner", "other"), RECEIPT.replace(":0", ":1"),
                RECEIPT.replace("purchase-1", "purchase"), RECEIPT.replace("purchaseToken':'purchase-1", "token':'purchase-2"))) billing.activityResult(WarmBilling.PURCHASE, Activity.RESULT_OK, paid.putExtra("INAPP_PURCHASE_DATA", receipt));
        assertEquals(Set.of("purchase-2"), pending.getAll().keySet());
    }
    @Test public void restoreFollowsPages() throws Exception {
        List<String> asked = new ArrayList<>();
        Phone.step(Phone.start(new Billing(application) {
            @Override public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                asked.add(continuationToken);
                Bundle bundle = super.getPurchases(apiVersion, packageName, type, continuationToken);
                // Each call adds purchase-N, where N is the call number. The second page lacks its
                // signature, so its two lists differ in length and purchase-2 is expected to be
                // skipped.
                bundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST").add(RECEIPT.replace("-1", "-" + asked.size()));
                if (asked.size() != 2) bundle.getStringArrayList("INAPP_DATA_SIGNATURE_LIST").add("signature");
                bundle.putString("INAPP_CONTINUATION_TOKEN", "next-" + asked.size() % 3);
                return bundle;
            }
        }), "restore");
        // The answers go next-1, next-2, next-0, then next-1 again on the fourth call, and paging
        // is expected to stop at that first repeat.
        assertEquals("[null, next-1, next-2, next-0]", asked.toString());
        assertEquals(Set.of("purchase-1", "purchase-3", "purchase-4"), pending.getAll().keySet());
    }
    @Test public void acknowledgeKeepsTheEntryOnOtherAnswers() throws Exception {
        int[] answer = {5};
        ActivityController<WarmActivity> phone = Phone.start(new Billing(application) {
            @Override public int consumePurchase(int apiVersion, String packageName, String purchaseToken) { return answer[0]; }
        });
        // Answer 5 is expected to keep the entry, and 8 to drop it. The second acknowledge reuses
        // the token still in the field.
        Phone.step(phone, "token=" + buy(phone), "acknowledge");
        assertEquals(1, pending.getAll().size());
        answer[0] = 8;
        Phone.step(phone, "acknowledge");
        assertTrue(pending.getAll().isEmpty());
    }
}
