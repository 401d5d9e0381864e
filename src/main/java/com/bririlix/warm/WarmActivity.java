// The app's screen: WarmBilling's jobs on buttons, its receipts one a line, its messages as toasts.
package com.bririlix.warm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

/**
 * WarmBilling gets this activity as both its context and its listener, so its receipts and
 * messages come back through receipt and message.
 */
public class WarmActivity extends Activity implements WarmBilling.Listener {
    /**
     * Package-private, so WarmActivityTest and Phone can reach the WarmBilling instance.
     */
    WarmBilling billing;
    private TextView receipts;
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.warm);
        TextView digest = findViewById(R.id.digest), token = findViewById(R.id.token);
        receipts = findViewById(R.id.receipts);
        billing = new WarmBilling(this, this);
        // The digest is read when the button is pressed, so text typed after onCreate is what gets
        // sent.
        findViewById(R.id.owner).setOnClickListener(view -> billing.purchase("bririlix_warm_owner_1m_v1", digest.getText().toString()));
        findViewById(R.id.user).setOnClickListener(view -> billing.purchase("bririlix_warm_user_1m_v1", digest.getText().toString()));
        findViewById(R.id.restore).setOnClickListener(view -> billing.restore());
        findViewById(R.id.acknowledge).setOnClickListener(view -> billing.acknowledge(token.getText().toString()));
        // Runs on every creation, so the list fills at start with what the service reports.
        billing.restore();
    }
    @Override public void receipt(String json) { receipts.append(json + "\n"); }
    @Override public void message(String text) { Toast.makeText(this, text, Toast.LENGTH_LONG).show(); }
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // WarmActivityTest expects false for a request code WarmBilling did not start; such
        // results fall through to the default handling.
        if (!billing.activityResult(requestCode, resultCode, data)) super.onActivityResult(requestCode, resultCode, data);
    }
    @Override protected void onDestroy() { billing.destroy(); super.onDestroy(); }
}
