package com.Renrivo.android.slitte;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;

import com.Renrivo.android.barcode.core.BarcodeUtils;

/** Shows the QR code of the text a page passes (INTENT_QR_CODE_DATA) full screen. */
public class BarcodeActivity extends Activity {
    public static final String INTENT_QR_CODE_DATA = "INTENT_QR_CODE_DATA";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView image = new ImageView(this);
        image.setBackgroundColor(Color.WHITE);
        image.setImageBitmap(BarcodeUtils.createQRCode(getIntent().getStringExtra(INTENT_QR_CODE_DATA), 512, 512));
        image.setOnClickListener(v -> finish());
        setContentView(image);
    }
}
