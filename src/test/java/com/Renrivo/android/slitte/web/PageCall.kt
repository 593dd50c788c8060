package com.Renrivo.android.slitte.web

import org.robolectric.Shadows.shadowOf

/** The page's call through the web view's JavaScript interface, answered to the page function "cb". */
fun ChaynsWebView.pageCall(name: String, json: String?) {
    val bridge = shadowOf(this).getJavascriptInterface(ChaynsWebView.JS_INTERFACE)
    bridge.javaClass.getMethod("call", String::class.java, String::class.java, String::class.java).invoke(bridge, name, json, "cb")
}
