package com.Renrivo.android.slitte;

import androidx.appcompat.app.AppCompatActivity;

/** The base of the app's plain screens (those that host no web view). */
public class BaseActivity extends AppCompatActivity {
}
