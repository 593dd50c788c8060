// Stand-in for the pay-by-app card screen (a payment service's card, not rebuilt): a plain screen that says so.
package com.Renrivo.android.slitte;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class PayByAppCardActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("Pay by app: not available");
        setContentView(text);
    }
}
