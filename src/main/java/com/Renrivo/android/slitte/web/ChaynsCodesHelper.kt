/*
 * Builds JavaScript that loads the chayns API and a codes script into an IChaynsWebView, then
 * passes a code to that script's global callback. Both entry points post to the main thread. They
 * fill the %s slots of a template with URLs taken from string resources and evaluate the result.
 * The inlined injection functions cache their loading promise on window, so overlapping calls in
 * one page share one load.
 */
package com.Renrivo.android.slitte.web

import android.content.Context
import android.os.Handler
import android.os.Looper

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.utils.Preferences
import com.google.gson.Gson

class ChaynsCodesHelper
{
    companion object {
        private val TAG = ChaynsCodesHelper::class.java.name

        const val CHAYNS_CODES_RESOLVE_URL =
            "https://webapi.vendor.example/ChaynsCodeAdministration/v1.0/Chaynscode/"

        /**
         * Posting through this handler runs every evaluation on the main thread, whatever thread
         * calls in.
         */
        private val mainLooper = Handler(Looper.getMainLooper())

        /**
         * Resolves true only if the loaded script leaves window.chayns defined with a truthy ready
         * promise. The cached promise is cleared once it settles, so a later call after a failure
         * loads the script again.
         */
        private val CHAYNS_API_INJECTION_FUNCTION = """async function prepareChaynsAPI() {
    if (!window.chaynsAPIReady) {
        window.chaynsAPIReady = new Promise(((resolve, reject) => {       
            var script = document.createElement('script');
            script.setAttribute('type', 'text/javascript');
            document.body.appendChild(script);
            script.onload = async () => {
                resolve(!!(window.chayns && await window.chayns.ready))
                window.chaynsAPIReady = null
            }
            script.onerror = () => {
                resolve(false)
                window.chaynsAPIReady = null
            }
            script.src = '%s'
        }))
    }
    return window.chaynsAPIReady
};"""

        /**
         * Adds the language resource script only when window.chayns.utils.lang is missing, without
         * waiting for it. Success means window.qrCodeScannerChaynsCallback got defined. This needs
         * window.chayns to exist, which both callers ensure first.
         */
        private val CHAYNS_CODES_INJECTION_FUNCTION = """async function prepareCodesAPI() {
    if (!window.codesAPIReady) {
        window.codesAPIReady = new Promise(((resolve, reject) => {
            if (!window.chayns.utils.lang) {
                var langResScript = document.createElement('script');
                langResScript.setAttribute('type', 'text/javascript');
                document.body.appendChild(langResScript);
                langResScript.src = '%s'
            }

            var script = document.createElement('script');
            script.setAttribute('type', 'text/javascript');
            document.body.appendChild(script);
            script.onload = () => {
                resolve(!!window.qrCodeScannerChaynsCallback)
                window.codesAPIReady = null
            }
            script.onerror = () => {
                resolve(false)
                window.codesAPIReady = null
            }
            script.src = '%s'
        }))
    }
    return window.codesAPIReady
};"""

        /**
         * Injects at once on a complete document, otherwise on DOMContentLoaded and again when
         * readyState becomes complete.
         */
        private val CHAYNS_CODES_PREPARE_SCRIPT = """
            const injectCodesAPI = (async () => {
                $CHAYNS_API_INJECTION_FUNCTION
            
                $CHAYNS_CODES_INJECTION_FUNCTION
            
                if ((window.chayns && await window.chayns.ready) || await prepareChaynsAPI())
                    prepareCodesAPI();
            });
            
            if (document.readyState === "complete") {
                injectCodesAPI();
            } else {
                window.addEventListener("DOMContentLoaded", injectCodesAPI);
                document.onreadystatechange = function () {
                   if (document.readyState == "complete") {
                       injectCodesAPI();
                   }
               }
            }
        """.trimIndent()

        /**
         * After a fresh chayns load, the old callback is cleared so the codes script is loaded
         * again. The returned messages go unread, because the evaluation result is ignored.
         */
        private val CHAYNS_CODES_SCRIPT = """
            (async () => {
                $CHAYNS_API_INJECTION_FUNCTION
            
                $CHAYNS_CODES_INJECTION_FUNCTION
    
                if (!window.chayns || !(await window.chayns.ready)) {
                    if (!(await prepareChaynsAPI()))
                        return 'No chayns environment found. Offline?'
                        
                    window.qrCodeScannerChaynsCallback = null
                }
    
                if (!window.qrCodeScannerChaynsCallback && !(await prepareCodesAPI()))
                    return 'Unable to append codes api. Offline?'
    
                qrCodeScannerChaynsCallback(%s)
            })();
        """.trimIndent()

        @JvmStatic
        fun forwardChaynsCode(context: Context, webview: IChaynsWebView, value: Any) {
            // Gson serializes ChaynsCallReturn(null, value), so the callback receives a JSON
            // object.
            val chaynsCallReturnJsonString = Gson().toJson(BaseChaynsCall.ChaynsCallReturn(null, value))
            forwardChaynsCode(context, webview, chaynsCallReturnJsonString)
        }

        @JvmStatic
        fun forwardChaynsCode(context: Context, webview: IChaynsWebView, code: String) {
            mainLooper.post {
                // Arguments follow placeholder order: API URL, language resource URL, codes URL,
                // then the code. The code is pasted unquoted into the call, so it must be a valid
                // JavaScript expression, as JSON is.
                val codeScript = String.format(
                    CHAYNS_CODES_SCRIPT,
                    getChaynsAPIURL(context),
                    getChaynsLangResUrl(context),
                    getChaynsCodesAPIUrl(context),
                    code
                )
                webview.evaluateJavascript(codeScript) {}
            }
        }

        @JvmStatic
        fun getChaynsAPIURL(context: Context): String {
            return context.resources.getString(R.string.chaynsapi_url_live)
        }

        fun getChaynsLangResUrl(context: Context): String {
            return context.resources.getString(R.string.chaynslangres_url)
        }

        fun getChaynsCodesAPIUrl(context: Context): String {
            // The flag defaults to true, so the live URL is used unless the preference is false.
            return if (Preferences.getPreference(SlitteApp.appContext, "CHAYNS_CODE_LIVE_URL", true))
                context.resources.getString(R.string.qrscanner_callback_url_live)
            else
                context.resources.getString(R.string.qrscanner_callback_url_debug)
        }

        @JvmStatic
        fun prepareCodesAPI(context: Context, webview: IChaynsWebView) {
            mainLooper.post {

                // Same order as forwardChaynsCode without the code, since this template has three
                // placeholders.
                val prepareScript = String.format(
                    CHAYNS_CODES_PREPARE_SCRIPT,
                    getChaynsAPIURL(context),
                    getChaynsLangResUrl(context),
                    getChaynsCodesAPIUrl(context)
                )

                webview.evaluateJavascript(prepareScript) {}
            }
        }
    }
}
