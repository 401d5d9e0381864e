// Stand-in for a phone, under Robolectric: opens WarmActivity with Bazaar's stand-in bound and takes the README's steps.
package com.bririlix.warm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.widget.TextView;

import bazaar.Billing;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Phone {
    static ActivityController<WarmActivity> start(IBinder binder) throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        Intent bind = new Intent("ir.cafebazaar.pardakht.InAppBillingService.BIND").setPackage("com.farsitel.bazaar");
        // On a real phone the system resolves this intent to Bazaar's service; here Robolectric
        // hands over the given binder, null included.
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.farsitel.bazaar", "bazaar.Billing"), binder);
        ActivityController<WarmActivity> phone = Robolectric.buildActivity(WarmActivity.class, application.getPackageManager().getLaunchIntentForPackage(application.getPackageName())).setup();
        step(phone, "");
        return phone;
    }
    // After each step the worker and then the UI thread finish their tasks, twice as a task may queue one.
    static WarmActivity step(ActivityController<WarmActivity> phone, String... steps) throws Exception {
        WarmActivity activity = phone.get();
        Field field = WarmBilling.class.getDeclaredField("worker");
        field.setAccessible(true);
        ExecutorService worker = (ExecutorService) field.get(activity.billing);
        for (String step : steps) {
            String[] parts = step.split("=", 2);
            if (step.equals("pay")) {
                ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
                request.send();
                // A real phone would launch the payment screen from the sent intent; here
                // Robolectric only records that intent, and this step builds the screen from it.
                Billing.Payment screen = Robolectric.buildActivity(Billing.Payment.class, shadowOf(activity.getApplication()).getNextStartedActivity()).setup().get();
                shadowOf(activity).callOnActivityResult(request.requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
            } else if (!step.isEmpty()) {
                TextView view = activity.findViewById(activity.getResources().getIdentifier(parts[0], "id", activity.getPackageName()));
                if (parts.length > 1) view.setText(parts[1]); else view.performClick();
            }
            for (int round = 0; round < 2; round++) {
                worker.submit(() -> {}).get();
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        return activity;
    }
    @Test public void run() throws Exception {
        ActivityController<WarmActivity> phone = start(new Billing(RuntimeEnvironment.getApplication()));
        for (String step : System.getProperty("steps", "").split(" +")) {
            int shown = ShadowToast.shownToastCount();
            WarmActivity activity = step(phone, step);
            System.out.println("> " + step);
            // Each step here shows one message at most.
            if (ShadowToast.shownToastCount() > shown) System.out.println(ShadowToast.getTextOfLatestToast());
            System.out.println(activity.<TextView>findViewById(R.id.receipts).getText());
        }
        phone.pause().stop().destroy();
    }
}
