/*
 * Logs the SDK in on one worker thread in three steps: it asks the SDK service for an
 * access-device token, exchanges it at the backend through TobitCarSharingBackend for a device
 * token, and opens the SDK session with that device token. The backend result is kept in a field
 * so openSession can read it after the exchange. Each step that fails reports to the
 * AuthenticatedCallback itself and returns null or nothing, so the chain simply stops there. A
 * separate check tells whether the app's required runtime permissions are granted.
 */
package com.Renrivo.labs.callebex.CalleBex;

import android.os.Build;

import androidx.core.content.PermissionChecker;

import com.Renrivo.labs.callebex.Interfaces.AuthenticatedCallback;
import com.Renrivo.labs.callebex.Models.AuthAccessDeviceResult;
import com.callebex.sdk.service.api.callback.AuthenticateCallback;
import com.callebex.sdk.service.api.enumerator.ApiCode;
import com.callebex.sdk.service.api.enumerator.HttpStatus;
import com.callebex.sdk.service.object.request.OtaSessionRequest;

/*
class represents the core functionality of the CalleBex SDK
--> authenticates CalleBex through CarsharingBackend (needs AuthAccesDeviceProvider BE-calls)
--> opens the SDK session with the device token
--> checks the required permissions
 */
class OtaKeyCore {

    private static final String TAG = OtaKeyCore.class.getSimpleName();
    //SDK specific attributes
    private final OtaApp otaApp;
    private final TobitCarSharingBackend carSharingBackend;
    /**
     * Written by the login thread just before openSession reads it on that same thread; null until
     * the first exchange succeeds and replaced on each new login.
     */
    private AuthAccessDeviceResult accessDeviceResult;


    OtaKeyCore(OtaApp otaApp, TobitCarSharingBackend carSharingBackend) {
        this.otaApp = otaApp;
        this.carSharingBackend = carSharingBackend;

    }


    //wrappes AuthAccessDeviceRequest-->login sdk 'asyncronously' that it can run on main-thread
    void authenticateSDK(final AuthenticatedCallback authCallback) {

        // An existing session skips all network work; the callback gets true here and false after
        // a fresh login, so callers can tell the two cases apart.
        if (isAuthenticated(null)){
            if (authCallback != null) {
                authCallback.onAuthenticated(true);
            }
            return;
        }

        // The token exchange blocks on a network future, so the whole chain runs on a new thread
        // and authenticateSDK returns at once.
        new Thread() {
            public void run() {
                try {
                    String accessToken = getAccessDeviceToken(true, authCallback); //returns null if error occured
                    // Null means the failure was already reported to the callback, so returning
                    // silently avoids a second onError for the same failure.
                    if (accessToken == null) {
                        return;
                    }
                    accessDeviceResult = carSharingBackend.requestDeviceToken(accessToken, authCallback); //returns null if error occured
                    if (accessDeviceResult == null){
                        return;
                    }
                    
                    openSession(authCallback);

                } catch (Exception e) {
                    OtaLog.e(TAG, "authenticateSDK error", "", e);
                    if (authCallback != null) {
                        // Only exceptions that escape the helper steps reach here; they are
                        // reported with an internal-error status and the exception code.
                        authCallback.onError(HttpStatus.HTTP_INTERNAL_ERROR, ApiCode.ERROR_EXCEPTION, e);
                    }
                }
            }

        }.start();
    }


    private String getAccessDeviceToken(boolean requestAccessDeviceToken, final AuthenticatedCallback authCallback) {
        try {
            // The flag is passed on to the SDK service unchanged; authenticateSDK always passes
            // true.
            return otaApp.getOtaKeyService().getAccessDeviceToken(requestAccessDeviceToken);
        } catch (Exception e) {
            OtaLog.e(TAG, "getAccessDeviceToken error", "", e);
            if (authCallback != null) {
                // Status and code stay null because this failure is an exception, not an API
                // answer.
                authCallback.onError(null, null, e);
            }
            return null;
        }
    }

    private void openSession(final AuthenticatedCallback authCallback) {
        try {
            // Needs accessDeviceResult to be set, which authenticateSDK ensures by returning
            // earlier when the backend exchange gave null.
            OtaSessionRequest authRequest = new OtaSessionRequest.AccessDeviceBuilder(accessDeviceResult.getDeviceToken()).create();
            otaApp.getOtaKeyService().openSession(authRequest, new AuthenticateCallback() {
                @Override
                public void onAuthenticated() {
                    OtaLog.i(TAG, "openSession -- onAuthenticate", "success: true");
                    if (authCallback != null) {
                        // false marks a fresh login, in contrast to the true sent when a session
                        // already existed.
                        authCallback.onAuthenticated(false);
                    }
                }

                @Override
                public void onApiError(HttpStatus httpStatus, ApiCode apiCode) {
                    OtaLog.w(TAG, "openSession -- onApiError", "httpStatus: " + httpStatus.name() + ", apiCode: " + apiCode.name());
                    if (authCallback != null) {
                        authCallback.onError(httpStatus, apiCode, null);
                    }
                }
            });
        } catch (Exception e) {
            OtaLog.e(TAG, "openSession error", "", e);
            if (authCallback != null) {
                authCallback.onError(null, null, e);
            }
        }

    }

    /**
     * Returns false both when there is no session and when the SDK call throws. In the second case
     * onError fires on the given callback, if any; authenticateSDK passes none and attempts a login.
     */
    boolean isAuthenticated(AuthenticatedCallback authCallback) {
        boolean ret = false;
        try {
            ret = otaApp.getOtaKeyService().isAuthenticated();
        } catch (Exception e) {
            OtaLog.e(TAG, "isAuthenticated error", "", e);
            if (authCallback != null) {
                authCallback.onError(null, null, e);
            }
        }
        return ret;
    }

    //method to check if the required SDK permissions are granted
    boolean allPermissionGranted() {
        try {
            // Runtime permissions exist only from Android 6, so on 5.1 and below the check is
            // skipped and the method returns true.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) { // Android v5
                OtaLog.i(TAG, "check allPermissionGranted not executed", "no check because sdk version " + Build.VERSION.SDK_INT + " <= " + Build.VERSION_CODES.LOLLIPOP_MR1);
                return true;
            }
            for (String permission : otaApp.getRequiredPermissions()) {
                // Stops at the first permission not granted; an empty permission list yields true.
                if (PermissionChecker.checkSelfPermission(otaApp.getContext(), permission) != PermissionChecker.PERMISSION_GRANTED) {
                    OtaLog.w(TAG, "check allPermissionGranted, permission denied", "permission = " + permission);
                    return false;
                }
            }
        } catch (Exception e) {
            OtaLog.e(TAG, "check allPermissionGranted error", "", e);
        }
        return true;
    }
}
