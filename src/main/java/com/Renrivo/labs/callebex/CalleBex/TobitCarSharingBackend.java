/*
 * Talks to the car-sharing backend with Volley JSON POSTs: requestDeviceToken exchanges the SDK's
 * access-device token for a device token and blocks until the answer or the timeout, while
 * checkUserBooking validates a booking on its own thread unless a missing URL or an already stored
 * key lets it answer at once. Both share one lazily created request queue and read their URLs and
 * the timeout from the app config. Responses become model objects through the shared Gson
 * instance. Failures are reported through the callback's onError, so callers need not report them
 * again.
 */
package com.Renrivo.labs.callebex.CalleBex;

import com.Renrivo.labs.callebex.Enums.OtaHttpError;
import com.Renrivo.labs.callebex.Interfaces.AuthenticatedCallback;
import com.Renrivo.labs.callebex.Interfaces.CheckUserBookingCallback;
import com.Renrivo.labs.callebex.Models.AuthAccessDeviceResult;
import com.Renrivo.labs.callebex.Models.ChaynsVehicleBooking;
import com.Renrivo.labs.callebex.Models.CheckUserBookingResult;
import com.Renrivo.android.slitte.util.ServerSetting;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.Volley;
import com.google.gson.JsonElement;
import com.callebex.sdk.service.api.enumerator.HttpStatus;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/*
some simple requests to custom backendendpoints
 */
class TobitCarSharingBackend {


    private final static String TAG = "TobitCarSharingBackend";
    private final OtaApp otaApp;
    /**
     * Used only to look up a key the SDK already stores for a booking.
     */
    private final OtaKeyManager otaKeyManager;
    private RequestQueue requestQueue = null;

    TobitCarSharingBackend(OtaApp otaApp, OtaKeyManager otaKeyManager) {
        this.otaApp = otaApp;
        this.otaKeyManager = otaKeyManager;
    }

    /**
     * One queue for all requests, since every Volley queue keeps its own threads running until it is stopped.
     */
    private synchronized RequestQueue getRequestQueue() {
        // Synchronized because the two request methods can run on different threads and must not
        // each create a queue.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(otaApp.getContext());
        }
        return requestQueue;
    }


    /**
     * Blocking call meant for a worker thread, as authenticateSDK uses it; returns the parsed
     * result, or null after onError was called.
     */
    AuthAccessDeviceResult requestDeviceToken(String accessTokenToken, AuthenticatedCallback authenticatedCallback) {

        long execStart = System.currentTimeMillis();
        String requestUrl = "";
        try {
            requestUrl = ServerSetting.url(otaApp.getOtaAppConfig().getAuthenticateSdkUrl());
            // An unset URL gets onError with all arguments null, since there is no status, code or
            // exception to pass.
            if (requestUrl == null || requestUrl.length() <= 0) {
                OtaLog.e(TAG, "no authenticate URL set in otaAppConfig", "");
                if (authenticatedCallback != null) {
                    authenticatedCallback.onError(null, null, null);
                }
                return null;
            }
        } catch (Exception e) {
            OtaLog.e(TAG, "requestDeviceToken error ", "otaApp.getOtaAppConfig().getAuthenticateSdkUrl() - error", e);
            if (authenticatedCallback != null) {
                authenticatedCallback.onError(null, null, e);
            }
            return null;
        }

        try {
            RequestQueue queue = getRequestQueue();
            // The future serves as both success and error listener, so a Volley error comes out of
            // get below as an exception and lands in the catch.
            RequestFuture<JSONObject> future = RequestFuture.newFuture();
            JSONObject jsonParams = new JSONObject();

            jsonParams.put("accessDeviceToken", accessTokenToken);


            //build the request
            JsonObjectRequest request;
            queue.add(request = new JsonObjectRequest(Request.Method.POST, requestUrl, jsonParams, future, future) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    //"adding custom headers to the request" - not needed for callebex
                    return params;
                }
            });

            // Waits up to the configured number of seconds; a timeout throws and is handled like
            // any failed request.
            JSONObject jsonObj = future.get(otaApp.getOtaAppConfig().getOtaNetworkConnectTimeout(), TimeUnit.SECONDS);
            
            // Going through the string into a Gson tree lets Gson's field mapping fill the model
            // instead of reading org.json values by hand.
            JsonElement element = Util.gson.fromJson(jsonObj.toString(), JsonElement.class);
            AuthAccessDeviceResult adTokenResult = Util.gson.fromJson(element, AuthAccessDeviceResult.class);
            OtaLog.i(TAG, "requestDeviceToken ok", "execTime:  " + (System.currentTimeMillis() - execStart) + " ms"
                    + ", request adToken set: " + (accessTokenToken != null && accessTokenToken.length() > 0)
                    + ", URL: " + requestUrl
                    + ", authResult: " + (adTokenResult != null ? adTokenResult.getLogString() : ""));
            return adTokenResult;

        } catch (Exception e) {
            OtaLog.w(TAG, "requestDeviceToken error", "execTime" + (System.currentTimeMillis() - execStart) + " ms"
                    + ", request adToken set: " + (accessTokenToken != null && accessTokenToken.length() > 0)
                    + ", URL: " + requestUrl
                    , e);

            if (authenticatedCallback != null) {
                authenticatedCallback.onError(null, null, e);
            }
        }


        return null;
    }


    /**
     * Callbacks on the early exits fire on the caller's thread; those after the request fire on a
     * new thread.
     */
    void checkUserBooking(final ChaynsVehicleBooking booking, final boolean forceRequest, final CheckUserBookingCallback checkUserBookingCallback) {

        if (otaApp.getOtaAppConfig().getValidateBookingUrl() == null || otaApp.getOtaAppConfig().getValidateBookingUrl().length() <= 0) {
            
            OtaLog.w(TAG, "checkUserBooking --> not executed", "no url provided, forceRequest: " + forceRequest);
            if (checkUserBookingCallback != null) {
                // Without a validation URL the booking counts as accepted, with the same true flag
                // as the stored-key shortcut.
                checkUserBookingCallback.onAuthenticated(true);
            }
            return;
        }

        if (booking == null) {
            OtaLog.w(TAG, "checkUserBooking error", "no booking, forceRequest: " + forceRequest);
            if (checkUserBookingCallback != null) {
                checkUserBookingCallback.onError(OtaHttpError.AUTHENTICATE_USER_ERROR, HttpStatus.HTTP_BAD_REQUEST, null, null);
            }
            return;
        }

        //if booking available in sdkStorage, return shortCut if no forceRequest happened
        try {
            // forceRequest skips this shortcut and always asks the backend; true in
            // onAuthenticated, here as for a missing URL, means no request was sent.
            if (!forceRequest && otaKeyManager.getExistingKeyFromSDK(booking) != null) {
                OtaLog.d(TAG, "checkUserBooking --> key already exists", "booking = " + (booking != null ? booking.getLogString() : ""));
                if (checkUserBookingCallback != null) {
                    checkUserBookingCallback.onAuthenticated(true);
                }
                return;
            }
        } catch (Exception e) {
            // After this error, no network request is made, so the caller receives only this onError.
            if (checkUserBookingCallback != null) {
                checkUserBookingCallback.onError(OtaHttpError.GET_KEYS_ERROR, null, null, e);
            }
            return;
        }



        // Read before the thread starts so that a missing body is reported synchronously.
        final JSONObject jsonBody = booking.getJsonBody();
        if (jsonBody == null) {
            OtaLog.e(TAG, "checkUserBooking error", (booking != null ? booking.getLogString() : "") + ", forceRequest: " + forceRequest, new Exception("no jsonBody"));
            if (checkUserBookingCallback != null) {
                checkUserBookingCallback.onError(OtaHttpError.AUTHENTICATE_USER_ERROR, HttpStatus.HTTP_BAD_REQUEST, null, null);
            }
            return;
        }
        new Thread() {
            public void run() {
                long execStart = System.currentTimeMillis();
                RequestQueue queue;
                RequestFuture<JSONObject> future;


                try {
                    queue = getRequestQueue();
                    future = RequestFuture.newFuture();

                    String requestUrl = ServerSetting.url(otaApp.getOtaAppConfig().getValidateBookingUrl());

                    //build the request
                    JsonObjectRequest request;
                    queue.add(request = new JsonObjectRequest(Request.Method.POST, requestUrl, jsonBody, future, future) {
                        @Override
                        public Map<String, String> getHeaders() throws AuthFailureError {
                            Map<String, String> params = new HashMap<>();
                            //"adding custom headers to the request" - not needed for callebex
                            return params;
                        }
                    });

                    // Waits up to the configured number of seconds; a timeout throws into the
                    // catch below.
                    JSONObject jsonObj = future.get(otaApp.getOtaAppConfig().getOtaNetworkConnectTimeout(), TimeUnit.SECONDS);
                    JsonElement element = Util.gson.fromJson(jsonObj.toString(), JsonElement.class);
                    CheckUserBookingResult result = Util.gson.fromJson(element, CheckUserBookingResult.class);

                    // Only an explicit success flag counts; a null or unsuccessful result becomes
                    // AUTHENTICATE_USER_ERROR without status or exception.
                    if (result != null && result.isSuccess()) {
                        OtaLog.d(TAG, "checkUserBooking ok", "execTime:  " + (System.currentTimeMillis() - execStart) + " ms"
                                + ", forceRequest: " + forceRequest
                                + ", request booking: " + (booking != null ? booking.getLogString() : "")
                                + ", CheckUserBookingResult: " + (result != null ? result.getLogString() : "")
                        );
                        if (checkUserBookingCallback != null) {
                            // false tells the caller the backend was actually asked.
                            checkUserBookingCallback.onAuthenticated(false);
                        }
                    } else {
                        OtaLog.w(TAG, "checkUserBooking authentication failed", "execTime:  " + (System.currentTimeMillis() - execStart) + " ms"
                                + ", forceRequest: " + forceRequest
                                + ", request booking: " + (booking != null ? booking.getLogString() : "")
                                + ", CheckUserBookingResult: " + (result != null ? result.getLogString() : "")
                        );

                        if (checkUserBookingCallback != null) {
                            checkUserBookingCallback.onError(OtaHttpError.AUTHENTICATE_USER_ERROR, null, null, null);
                        }
                    }


                } catch (Exception e) {
                    // Network errors, timeouts and parse failures all map to
                    // AUTHENTICATE_USER_ERROR with the exception attached.
                    OtaLog.w(TAG, "checkUserBooking error", "execTime:  " + (System.currentTimeMillis() - execStart) + " ms, booking: " + (booking != null ? booking.getLogString() : "")  + ", forceRequest: " + forceRequest, e);

                    if (checkUserBookingCallback != null) {
                        checkUserBookingCallback.onError(OtaHttpError.AUTHENTICATE_USER_ERROR, null, null, e);
                    }
                }
            }
        }.start();
    }

}
