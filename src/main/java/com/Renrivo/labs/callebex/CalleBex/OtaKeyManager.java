/*
 * Creates, extends, ends, enables and switches vehicle keys by wrapping the key service and
 * car-sharing backend that otaApp supplies, and reports every outcome through the app's own
 * callback types. createKeyFromOtaBooking drives the main path: it finds the booking's key among
 * the locally stored keys, ends every other key one at a time through endAllKeysExcept, and only
 * then extends that key, reports it as it is, or creates a new one. Enabling runs a backend
 * booking check, then the SDK enable, then switchToKeyIfNecessary so the enabled key becomes the
 * used one. Local key reads are synchronous and throw, while SDK and backend calls answer through
 * callbacks. Most callback-style methods catch their own exceptions and turn them into onHttpError
 * with ApiCode.ERROR_EXCEPTION.
 */
package com.Renrivo.labs.callebex.CalleBex;

import androidx.annotation.WorkerThread;

import com.Renrivo.labs.callebex.Enums.OtaHttpError;
import com.Renrivo.labs.callebex.Interfaces.CheckUserBookingCallback;
import com.Renrivo.labs.callebex.Interfaces.CreatedKeyCallback;
import com.Renrivo.labs.callebex.Interfaces.GetKeysExtCallback;
import com.Renrivo.labs.callebex.Interfaces.KeyCreateProgressCallback;
import com.Renrivo.labs.callebex.Interfaces.OtaAllKeysEndCallback;
import com.Renrivo.labs.callebex.Interfaces.OtaEndKeyCallback;
import com.Renrivo.labs.callebex.Interfaces.OtaKeyEnableCallback;
import com.Renrivo.labs.callebex.Interfaces.OtaSwitchToKeyCallback;
import com.Renrivo.labs.callebex.Models.ChaynsVehicleBooking;
import com.Renrivo.labs.callebex.Models.OtaVehicleKey;
import com.callebex.sdk.service.api.callback.CreateKeyCallback;
import com.callebex.sdk.service.api.callback.EnableKeyCallback;
import com.callebex.sdk.service.api.callback.EndKeyCallback;
import com.callebex.sdk.service.api.callback.GetKeysCallback;
import com.callebex.sdk.service.api.callback.UpdateKeyCallback;
import com.callebex.sdk.service.api.enumerator.ApiCode;
import com.callebex.sdk.service.api.enumerator.HttpStatus;
import com.callebex.sdk.service.core.callback.SwitchToKeyCallback;
import com.callebex.sdk.service.object.request.OtaKeyRequest;
import com.callebex.sdk.service.object.response.OtaKey;
import com.callebex.sdk.service.object.response.OtaVehicle;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;

/**
 * Ota key manager
 */
class OtaKeyManager {

    /**
     * Log tag passed as the first argument of every OtaLog call in this class.
     */
    private static final String TAG = OtaKeyManager.class.getSimpleName();

    /**
     * Shared source of the key service and the car-sharing backend; every SDK or backend call in
     * this class goes through it, and it is set once in the constructor.
     */
    private final OtaApp otaApp;

    OtaKeyManager(OtaApp otaApp) {
        this.otaApp = otaApp;
    }

    /**
     * Builds a create request with endTime passed to the builder and the other values set on it,
     * then sends it. The outcome arrives later through the SDK callback. A success always reports
     * alreadyExist=false and fromUpdate=false. An exception thrown while building or sending is
     * reported as a null status with ERROR_EXCEPTION.
     */
    void createKey(long vehicleId, final DateTime beginTime, final DateTime endTime, boolean enableNow, final String extId, final CreatedKeyCallback createdKeyCallback) {
        try {
            OtaKeyRequest keyRequest = new OtaKeyRequest.CreateKeyBuilder(endTime)
                    .setVehicleId(vehicleId)
                    .setExtId(extId)
                    .setEnableNow(enableNow)
                    .setBeginDate(beginTime)
                    .create();

            otaApp.getOtaKeyService().createKey(keyRequest, new CreateKeyCallback() {
                @Override
                public void onCreateKey(OtaKey otaKey) {
                    // The SDK may hand back a null key, so the log falls back to empty strings;
                    // the possibly null key is still forwarded as is.
                    OtaLog.d(TAG, "CreateKeyCallback - onCreateKey", "id = " + (otaKey != null ? otaKey.getOtaId() : "")
                            + ", extId = " + (otaKey != null ? otaKey.getExtId() : ""));
                    CreatedKeyCallback callback = createdKeyCallback;
                    if (callback != null) {
                        callback.onCreatedKey(otaKey, false, false);
                    }
                }

                @Override
                public void onApiError(HttpStatus httpStatus, ApiCode errorCode) {
                    OtaLog.w(TAG, "CreateKeyCallback - onApiError", "httpStatus: " + (httpStatus == null ? "" : httpStatus.name())
                            + ", extId: " + extId
                            + ", errCode: " + (errorCode == null ? "" : errorCode.name())
                            + ", beginTime: " + beginTime.toString()
                            + ", endTime: " + endTime.toString());

                    CreatedKeyCallback callback = createdKeyCallback;
                    if (callback != null) {
                        // A null exception marks this as a server or API rejection, not a local
                        // failure.
                        callback.onHttpError(httpStatus, errorCode, null);
                    }
                }
            });

        } catch (Exception e) {
            OtaLog.e(TAG, "createKey - Exception", "extId = " + extId + ", beginTime: " + beginTime.toString() + ", endTime: " + endTime.toString(), e);
            CreatedKeyCallback callback = createdKeyCallback;
            if (callback != null) {
                callback.onHttpError(null, ApiCode.ERROR_EXCEPTION, e);
            }
        }
    }

    /**
     * A null booking is rejected at once as CREATE_KEY_ERROR with HTTP_NOT_FOUND, before any local
     * read or network call.
     */
    void createKeyFromOtaBooking(final ChaynsVehicleBooking chaynsVehicleBooking, final KeyCreateProgressCallback createdProgressCallback) {
        if (chaynsVehicleBooking == null) {
            OtaLog.w(TAG, "createKeyFromOtaBooking", "no booking");
            KeyCreateProgressCallback callback = createdProgressCallback;
            if (callback != null) {
                callback.onHttpError(OtaHttpError.CREATE_KEY_ERROR, HttpStatus.HTTP_NOT_FOUND, ApiCode.ERROR_EXCEPTION, null);
            }
            return;
        }

        // Reads the local key list synchronously; if that read throws, the catch at the bottom
        // reports CREATE_KEY_ERROR.
        try {
            // check if key for this booking exist
            final OtaVehicleKey existingKey = getExistingKeyFromSDK(chaynsVehicleBooking);

            // check all keys and end, without the [existingKey]
            endAllKeysExcept(existingKey, 0, new OtaAllKeysEndCallback() {
                // Runs once the ending walk has moved past the last local key. The walk keeps
                // going after individual end failures, so the caller can get END_KEY_ERROR
                // callbacks and still get a created or updated key afterwards. allKeysEnded is
                // ignored here.
                @Override
                public void onFinished(boolean allKeysEnded) {

                    // The booking's key is kept rather than recreated. It is updated only when the
                    // booking now ends later than the key, and the update keeps the key's original
                    // begin date.
                    if (existingKey != null) {
                        // check if end time changed --> update key
                        if (endTimeHasUpdated(existingKey, chaynsVehicleBooking)) {
                            updateKey(
                                    existingKey.getOtaId(),
                                    existingKey.getBeginDate(),
                                    chaynsVehicleBooking.getEndDateTime(),
                                    chaynsVehicleBooking,
                                    createdProgressCallback);

                        } else {
                            KeyCreateProgressCallback callback = createdProgressCallback;
                            if (callback != null) {
                                // The key is reported unchanged with alreadyExist=true and
                                // fromUpdate=false.
                                callback.onCreatedKey(existingKey, true, false);
                            }
                        }

                    } else {
                        // create new key
                        createKey(
                                chaynsVehicleBooking.getVehicleId(),
                                chaynsVehicleBooking.getBeginDateTime(),
                                chaynsVehicleBooking.getEndDateTime(),
                                true,
                                chaynsVehicleBooking.getId(),
                                new CreatedKeyCallback() {
                                    // Forwards a fresh creation and forces fromUpdate to false;
                                    // alreadyExist comes from createKey, which always passes
                                    // false.
                                    @Override
                                    public void onCreatedKey(@Nullable OtaKey otaKey, boolean alreadyExist, boolean fromUpdate) {
                                        KeyCreateProgressCallback callback = createdProgressCallback;
                                        if (callback != null) {
                                            callback.onCreatedKey(otaKey, alreadyExist, false);
                                        }
                                    }

                                    // After a failed create, the SDK key list is fetched again and
                                    // the local keys are searched a second time for this booking.
                                    // If a matching key now exists, it is reported as created and
                                    // the original error is dropped. Otherwise the original
                                    // status, code and exception are reported. The keyList
                                    // argument goes unused, because getExistingKeyFromSDK reads
                                    // the local keys itself.
                                    @Override
                                    public void onHttpError(@Nullable HttpStatus httpStatus, ApiCode errorCode, @Nullable Exception e) {
                                        getKeys(new GetKeysExtCallback() {
                                            @Override
                                            public void onGetKeys(@NotNull List<OtaVehicleKey> keyList) {
                                                try {
                                                    // test if a key for this booking now already exist
                                                    OtaVehicleKey otaKey = getExistingKeyFromSDK(chaynsVehicleBooking);

                                                    if (otaKey != null) {
                                                        if (createdProgressCallback != null) {
                                                            createdProgressCallback.onCreatedKey(otaKey, false, false);
                                                        }
                                                    } else {
                                                        KeyCreateProgressCallback callback = createdProgressCallback;
                                                        if (callback != null) {
                                                            callback.onHttpError(OtaHttpError.CREATE_KEY_ERROR, httpStatus, errorCode, e);
                                                        }
                                                    }

                                                } catch (Exception exception) {
                                                    KeyCreateProgressCallback callback = createdProgressCallback;
                                                    if (callback != null) {
                                                        callback.onHttpError(OtaHttpError.CREATE_KEY_ERROR, null, ApiCode.ERROR_EXCEPTION, exception);
                                                    }
                                                }
                                            }

                                            // When the refresh itself fails, the caller gets the
                                            // refresh's status and code instead of the create
                                            // error's.
                                            @Override
                                            public void onHttpError(@Nullable HttpStatus httpStatus, ApiCode errorCode, @Nullable Exception e) {
                                                KeyCreateProgressCallback callback = createdProgressCallback;
                                                if (callback != null) {
                                                    callback.onHttpError(OtaHttpError.CREATE_KEY_ERROR, httpStatus, errorCode, e);
                                                }
                                            }
                                        });
                                    }
                                }
                        );
                    }
                }

                // Every error from the ending walk reaches the caller relabelled END_KEY_ERROR.
                // That includes GET_KEYS_ERROR from a failed local read, which also stops the walk
                // without onFinished.
                @Override
                public void onHttpError(@NotNull OtaHttpError otaHttpError, @Nullable HttpStatus httpStatus, ApiCode errorCode, @Nullable Exception e) {
                    KeyCreateProgressCallback callback = createdProgressCallback;
                    if (callback != null) {
                        callback.onHttpError(OtaHttpError.END_KEY_ERROR, httpStatus, errorCode, e);
                    }
                }

                // Passes each ended key on as it happens; the walk always sends allKeysEnded=false
                // here.
                @Override
                public void onKeyEnded(@Nullable OtaKey otaKey, boolean allKeysEnded) {
                    KeyCreateProgressCallback callback = createdProgressCallback;
                    if (callback != null) {
                        callback.onKeyEnded(otaKey, allKeysEnded);
                    }
                }
            });

        } catch (Exception e) {
            OtaLog.e(TAG, "createKeyFromOtaBooking - Exception", "booking = " + (chaynsVehicleBooking != null ? chaynsVehicleBooking.getLogString() + "" : ""), e);
            KeyCreateProgressCallback callback = createdProgressCallback;
            if (callback != null) {
                callback.onHttpError(OtaHttpError.CREATE_KEY_ERROR, null, ApiCode.ERROR_EXCEPTION, e);
            }
        }
    }

    /**
     * Returns true only when the booking ends more than 10 s after the key; a shortened booking or
     * any null argument gives false. For example, a key ending at 12:00:00.000 against a booking
     * ending at 12:00:08 is 8000 ms apart, so false. Against a booking ending at 12:00:15, the
     * key's millis fall below the booking end minus 10000, so true.
     */
    boolean endTimeHasUpdated(@Nullable OtaVehicleKey existingKey, @Nullable ChaynsVehicleBooking chaynsVehicleBooking) {
        // true if the booking ends more than 10 seconds after the key
        return existingKey != null && chaynsVehicleBooking != null && ((existingKey.getEndDate().getMillis()) < (chaynsVehicleBooking.getEndTimestampMs() - 10000));
    }

    /**
     * Returns the first local key whose vehicle otaId equals the booking's vehicle id and whose
     * extId equals the booking id as a string. That is the extId createKeyFromOtaBooking passes to
     * createKey. Null entries and keys without a vehicle are skipped. A null booking yields null.
     * Exceptions are logged and rethrown to the caller.
     */
    OtaVehicleKey getExistingKeyFromSDK(@Nullable ChaynsVehicleBooking chaynsVehicleBooking) throws Exception {
        try {
            List<OtaVehicleKey> keyList = getLocalKeys();

            for (OtaVehicleKey otaVehicleKey : keyList) {
                if (otaVehicleKey == null) {
                    continue;
                }

                OtaVehicle otaVehicle = otaVehicleKey.getVehicle();
                if (otaVehicle == null) {
                    continue;
                }

                String keyExtId = otaVehicleKey.getExtId();
                if (keyExtId != null && chaynsVehicleBooking != null && otaVehicle.getOtaId() == chaynsVehicleBooking.getVehicleId() && keyExtId.equals(chaynsVehicleBooking.getId() + "")) {
                    return otaVehicleKey;
                }
            }

            return null;

        } catch (Exception e) {
            OtaLog.e(TAG, "getExistingKeyFromSDK - Exception", "booking = " + (chaynsVehicleBooking != null ? (chaynsVehicleBooking.getLogString() + "") : ""), e);
            throw e;
        }
    }

    /**
     * Ends local keys one at a time, moving an index forward through recursive calls from each end
     * callback. The list is read again at every step because ending a key can remove it from the
     * local list. The walk finishes with onFinished(true) once the index leaves the list, right
     * away for an empty list. A single step's error is reported and the walk goes on; only a
     * failed local read stops it.
     */
    void endAllKeysExcept(@Nullable OtaVehicleKey otaVehicleKeyExcept, int tryIndex, OtaAllKeysEndCallback endAllKeysCallback) {
        try {
            List<OtaVehicleKey> keyList = getLocalKeys();

            // Size before this step's end call; comparing it with the size afterwards shows
            // whether the ended key left the list.
            int listSize = keyList.size();

            // The index reaching the list's size is the normal way out; a negative index is
            // treated the same way.
            if (tryIndex < 0 || tryIndex >= keyList.size()) {
                if (endAllKeysCallback != null) {
                    endAllKeysCallback.onFinished(true);
                }
                return;
            }

            final OtaVehicleKey key = keyList.get(tryIndex);
            // A null entry is stepped over without any network call.
            if (key == null) {
                endAllKeysExcept(otaVehicleKeyExcept, tryIndex + 1, endAllKeysCallback);
                return;
            }

            if (otaVehicleKeyExcept != null) {
                // The kept key is matched by extId, not otaId; any other key with the same extId
                // is kept too.
                if ((otaVehicleKeyExcept.getExtId() + "").equals(key.getExtId())) {
                    endAllKeysExcept(otaVehicleKeyExcept, tryIndex + 1, endAllKeysCallback);
                    return;
                }
            }

            // The next index is picked inside the callback, after the SDK has answered for this
            // key.
            endKey(key.getOtaId(), new OtaEndKeyCallback() {
                @Override
                public void onKeyEnded(@Nullable OtaKey otaKey, boolean alreadyEnded) {

                    // With local keys [A,B,C] at tryIndex 0, ending A either shrinks the list to
                    // 2, so B has moved to index 0 and the index stays 0, or leaves 3 entries, so
                    // the index moves to 1. If the list can't be read, the index simply advances.
                    int newTestIndex = tryIndex + 1;
                    try {
                        if (getLocalKeys().size() < listSize) {
                            newTestIndex = tryIndex;
                        }
                    } catch (Exception e) {

                    }

                    if (endAllKeysCallback != null) {
                        // Always false per key; completion is signalled only by onFinished.
                        endAllKeysCallback.onKeyEnded(otaKey, false);
                    }

                    endAllKeysExcept(otaVehicleKeyExcept, newTestIndex, endAllKeysCallback);
                }

                @Override
                public void onHttpError(@NotNull OtaHttpError otaHttpError, @Nullable HttpStatus httpStatus, ApiCode errorCode, @Nullable Exception e) {
                    // The error is reported first, then the same index rule as on success decides
                    // where to continue, so one failing key does not stop the walk.
                    if (endAllKeysCallback != null) {
                        endAllKeysCallback.onHttpError(OtaHttpError.END_KEY_ERROR, httpStatus, errorCode, e);
                    }

                    int newTestIndex = tryIndex + 1;
                    try {
                        if (getLocalKeys().size() < listSize) {
                            newTestIndex = tryIndex;
                        }
                    } catch (Exception exception) {

                    }
                    endAllKeysExcept(otaVehicleKeyExcept, newTestIndex, endAllKeysCallback);
                }
            });

        } catch (Exception e) {
            // A failed local read ends the walk with GET_KEYS_ERROR; onFinished is not called on
            // this path.
            OtaLog.e(TAG, "endAllKeysExcept GET_KEYS_ERROR - Exception", "keyToKeep = " + (otaVehicleKeyExcept != null ? otaVehicleKeyExcept.getLogString() + "" : ""), e);
            OtaAllKeysEndCallback callback = endAllKeysCallback;
            if (callback != null) {
                callback.onHttpError(OtaHttpError.GET_KEYS_ERROR, null, ApiCode.ERROR_EXCEPTION, e);
            }
        }
    }

    /**
     * A key that is already enabled skips the backend check and the SDK enable; it is only
     * switched to if needed and reported with alreadyEnabled=true. Otherwise the backend checks
     * the booking first, and the key is enabled by its otaId only after onAuthenticated. The
     * chaynsAuthenticated value is not looked at.
     */
    void enableKey(@NotNull final OtaKey otaKey, @Nullable ChaynsVehicleBooking chaynsVehicleBooking, final OtaKeyEnableCallback enableKeyCallback) {
        try {
            if (otaKey.isEnabled()) {
                switchToKeyIfNecessary(otaKey, true, enableKeyCallback);
                return;
            }

            // check latest booking
            otaApp.getCarSharingBackend().checkUserBooking(chaynsVehicleBooking, true, new CheckUserBookingCallback() {
                @Override
                public void onAuthenticated(boolean chaynsAuthenticated) {
                    enableKey(otaKey.getOtaId(), new OtaKeyEnableCallback() {
                        @Override
                        public void onEnableKey(@NotNull OtaKey otaKey, boolean alreadyEnabled) {
                            if (enableKeyCallback != null) {
                                // Always reports alreadyEnabled=false, because this path really
                                // enabled the key.
                                enableKeyCallback.onEnableKey(otaKey, false);
                            }
                        }

                        @Override
                        public void onHttpError(@NotNull OtaHttpError otaHttpError, @Nullable HttpStatus httpStatus, @NotNull ApiCode errorCode, @Nullable Exception e) {
                            if (enableKeyCallback != null) {
                                enableKeyCallback.onHttpError(otaHttpError, httpStatus, errorCode, e);
                            }
                        }
                    });
                }

                // Backend failures keep the backend's own OtaHttpError, not ENABLE_KEY_ERROR.
                @Override
                public void onError(@NotNull OtaHttpError otaHttpError, @Nullable HttpStatus httpStatus, @Nullable ApiCode errorCode, @Nullable Exception e) {
                    OtaKeyEnableCallback callback = enableKeyCallback;
                    if (callback != null) {
                        callback.onHttpError(otaHttpError, httpStatus, errorCode, e);
                    }
                }
            });

        } catch (Exception e) {
            OtaLog.e(TAG, "enableKey - Exception", "otaKey = " + (otaKey != null ? otaKey.getOtaId() + "" : "") , e);
            if (enableKeyCallback != null) {
                enableKeyCallback.onHttpError(OtaHttpError.ENABLE_KEY_ERROR, null, ApiCode.ERROR_EXCEPTION, e);
            }
        }
    }

    /**
     * Sends an enable request for the key id. On success the caller is answered only after
     * switchToKeyIfNecessary has made the key the used one when needed, always with
     * isAlreadyEnabled=false. API errors and exceptions are reported as ENABLE_KEY_ERROR.
     */
    void enableKey(final long otaKeyId, final OtaKeyEnableCallback enableKeyCallback) {
        try {
            OtaKeyRequest enableKeyRequest = new OtaKeyRequest.EnableKeyBuilder(otaKeyId)
                    .create();

            otaApp.getOtaKeyService().enableKey(enableKeyRequest, new EnableKeyCallback() {
                @Override
                public void onEnableKey(OtaKey otaKey) {
                    OtaLog.d(TAG, "EnableKeyCallback - onEnableKey", "keyId = " + (otaKey != null ? otaKey.getOtaId() : "")
                            + ", extId = " + (otaKey != null ? otaKey.getExtId() : ""));

                    // Check if the enabled key is the current used key
                    switchToKeyIfNecessary(otaKey, false, enableKeyCallback);
                }

                @Override
                public void onApiError(HttpStatus httpStatus, ApiCode errorCode) {
                    OtaLog.w(TAG, "EnableKeyCallback - onApiError", "keyId = " + otaKeyId + ", httpStatus = " + httpStatus + ", errorCode = " + errorCode);
                    OtaKeyEnableCallback callback = enableKeyCallback;
                    if (callback != null) {
                        callback.onHttpError(OtaHttpError.ENABLE_KEY_ERROR, httpStatus, errorCode, null);
                    }
                }
            });

        } catch (Exception e) {
            OtaLog.e(TAG, "enableKey - Exception", "", e);
            OtaKeyEnableCallback callback = enableKeyCallback;
            if (callback != null) {
                callback.onHttpError(OtaHttpError.ENABLE_KEY_ERROR, null, ApiCode.ERROR_EXCEPTION, e);
            }
        }
    }

    /**
     * Switches only when the SDK has a used key and its otaId differs from the given key's. With
     * no used key, or the same one, the given key is reported as enabled without a switch. If
     * reading the used key throws, GET_USED_KEY_ERROR is reported and execution carries on with
     * usedKey null, so the caller then also gets onEnableKey for the key.
     */
    private void switchToKeyIfNecessary(@NotNull final OtaKey otaKey, final boolean isAlreadyEnabled, @Nullable final OtaKeyEnableCallback enableKeyCallback) {
        OtaKey usedKey = null;

        try {
            usedKey = getUsedKey();
        } catch (Exception e) {
            OtaKeyEnableCallback callback = enableKeyCallback;
            if (callback != null) {
                callback.onHttpError(OtaHttpError.GET_USED_KEY_ERROR, null, ApiCode.ERROR_EXCEPTION, e);
            }
        }

        // otaIds are compared with equals, so two boxed ids with the same value count as the same
        // key.
        if (usedKey != null && otaKey != null && !usedKey.getOtaId().equals(otaKey.getOtaId())) {
            switchToKey(otaKey.getOtaId(), new OtaSwitchToKeyCallback() {
                @Override
                public void onKeySwitched(@NotNull OtaVehicleKey switchedToKey) {
                    OtaKeyEnableCallback callback = enableKeyCallback;
                    if (callback != null) {
                        // Reports the key returned by the switch, converted to OtaVehicleKey, not
                        // the key passed in.
                        callback.onEnableKey(switchedToKey, isAlreadyEnabled);
                    }
                }

                @Override
                public void onHttpError(@NotNull OtaHttpError otaHttpError, @Nullable HttpStatus httpStatus, @Nullable ApiCode errorCode, @Nullable Exception e) {
                    OtaKeyEnableCallback callback = enableKeyCallback;
                    if (callback != null) {
                        // Switch failures, including a key missing from the local list, reach the
                        // caller as ENABLE_KEY_ERROR.
                        callback.onHttpError(OtaHttpError.ENABLE_KEY_ERROR, httpStatus, errorCode, e);
                    }
                }
            });
        } else {
            if (enableKeyCallback != null) {
                enableKeyCallback.onEnableKey(otaKey, isAlreadyEnabled);
            }
        }
    }

    /**
     * Runs the backend booking check first, and only after onAuthenticated sends an update
     * carrying the given begin and end plus enableNow=true. Success is reported as
     * onCreatedKey(key, true, true), so callers can tell an extension from a fresh creation.
     * Backend errors keep their own OtaHttpError; SDK errors and exceptions use UPDATE_KEY_ERROR.
     */
    @WorkerThread
    void updateKey(final long otaKeyId, DateTime beginDateTime, DateTime endDateTime, ChaynsVehicleBooking chaynsVehicleBooking, final KeyCreateProgressCallback createdKeyCallback) {
        try {
            OtaLog.d(TAG, "execute updateKey", "keyId = " + otaKeyId + " from: " + beginDateTime + " until: " + endDateTime + ", booking: " + (chaynsVehicleBooking != null ? chaynsVehicleBooking.getLogString() + "" : ""));

            otaApp.getCarSharingBackend().checkUserBooking(chaynsVehicleBooking, true, new CheckUserBookingCallback() {
                @Override
                public void onAuthenticated(boolean chaynsAuthenticated) {
                    // The request is built inside the callback, so no update is sent when the
                    // booking check fails.
                    OtaKeyRequest request = new OtaKeyRequest.UpdateKeyBuilder(otaKeyId, beginDateTime, endDateTime)
                            .setEnableNow(true)
                            .create();

                    otaApp.getOtaKeyService().updateKey(request, new UpdateKeyCallback() {
                        @Override
                        public void onUpdateKey(OtaKey otaKey) {
                            KeyCreateProgressCallback callback = createdKeyCallback;
                            if (callback != null) {
                                callback.onCreatedKey(otaKey, true, true);
                            }
                        }

                        @Override
                        public void onApiError(HttpStatus httpStatus, ApiCode errorCode) {
                            OtaLog.w(TAG, "updateKey onApiError", "keyId = " + otaKeyId + ", from: " + beginDateTime.toString() + ", until: " + endDateTime.toString());

                            KeyCreateProgressCallback callback = createdKeyCallback;
                            if (callback != null) {
                                callback.onHttpError(OtaHttpError.UPDATE_KEY_ERROR, httpStatus, errorCode, null);
                            }
                        }
                    });
                }

                @Override
                public void onError(@NotNull OtaHttpError otaHttpError, @Nullable HttpStatus httpStatus, @Nullable ApiCode errorCode, @Nullable Exception e) {
                    KeyCreateProgressCallback callback = createdKeyCallback;
                    if (callback != null) {
                        callback.onHttpError(otaHttpError, httpStatus, errorCode, e);
                    }
                }
            });

        } catch (Exception e) {
            OtaLog.e(TAG, "updateKey - Exception", "keyId = " + otaKeyId + ", from: " + beginDateTime.toString() + ", until: " + endDateTime.toString(), e);
            KeyCreateProgressCallback callback = createdKeyCallback;
            if (callback != null) {
                callback.onHttpError(OtaHttpError.UPDATE_KEY_ERROR, null, ApiCode.ERROR_EXCEPTION, e);
            }
        }
    }

    /**
     * Ends a key by its SDK id without looking it up locally. Success always reports
     * alreadyEnded=false; API errors and exceptions report END_KEY_ERROR.
     */
    void endKey(final long otaKeyId, final OtaEndKeyCallback callback) {
        try {
            OtaKeyRequest request = new OtaKeyRequest.EndKeyBuilder(otaKeyId)
                    .create();

            otaApp.getOtaKeyService().endKey(request, new EndKeyCallback() {
                @Override
                public void onEndKey(OtaKey otaKey) {
                    OtaLog.d(TAG, "EndKeyCallback - onEndKey", "keyId = " + (otaKey != null ? otaKey.getOtaId() : "")
                            + ", extId = " + (otaKey != null ? otaKey.getExtId() : ""));

                    OtaEndKeyCallback endKeyCallback = callback;
                    if (endKeyCallback != null) {
                        endKeyCallback.onKeyEnded(otaKey, false);
                    }
                }

                @Override
                public void onApiError(HttpStatus httpStatus, ApiCode errorCode) {
                    OtaLog.w(TAG, "EndKeyCallback - onApiError", "keyId = " + otaKeyId + "httpStatus = " + httpStatus + ", apiCode = " + errorCode);
                    OtaEndKeyCallback endKeyCallback = callback;
                    if (endKeyCallback != null) {
                        endKeyCallback.onHttpError(OtaHttpError.END_KEY_ERROR, httpStatus, errorCode, null);
                    }
                }
            });

        } catch (Exception e) {
            OtaLog.e(TAG, "endKey - Exception", "keyId = " + otaKeyId, e);
            OtaEndKeyCallback endKeyCallback = callback;
            if (endKeyCallback != null) {
                endKeyCallback.onHttpError(OtaHttpError.END_KEY_ERROR, null, ApiCode.ERROR_EXCEPTION, e);
            }
        }
    }

    /**
     * Looks the key up among the local keys by extId first. When no key matches, including a null
     * extId, onKeyEnded(null, true) is sent without a network call, so a missing key counts as
     * already ended.
     */
    void endKey(@Nullable final String extId, final OtaEndKeyCallback endKeyCallback) {
        try {
            OtaKey otaKey = getKeyByExtId(extId);

            if (otaKey == null) {
                OtaEndKeyCallback callback = endKeyCallback;
                if (callback != null) {
                    callback.onKeyEnded(null, true);
                }
                return;
            }

            // The request uses the otaId of the local key that was found, not the extId.
            OtaKeyRequest request = new OtaKeyRequest.EndKeyBuilder(otaKey.getOtaId())
                    .create();

            otaApp.getOtaKeyService().endKey(request, new EndKeyCallback() {
                @Override
                public void onEndKey(OtaKey otaKey) {
                    // This otaKey is the one the SDK returned; it hides the locally found key of
                    // the same name.
                    OtaLog.d(TAG, "EndKeyCallback - onEndKey", "keyId = " + (otaKey != null ? otaKey.getOtaId() : "")
                            + ", extId = " + (otaKey != null ? otaKey.getExtId() : ""));

                    OtaEndKeyCallback callback = endKeyCallback;
                    if (callback != null) {
                        callback.onKeyEnded(otaKey, false);
                    }
                }

                @Override
                public void onApiError(HttpStatus httpStatus, ApiCode errorCode) {
                    OtaLog.w(TAG, "EndKeyCallback - onApiError", "httpStatus = " + httpStatus + ", apiCode = " + errorCode + ", keyExtId: " + extId);

                    OtaEndKeyCallback callback = endKeyCallback;
                    if (callback != null) {
                        callback.onHttpError(OtaHttpError.END_KEY_ERROR, httpStatus, errorCode, null);
                    }
                }
            });

        } catch (Exception e) {
            OtaLog.e(TAG, "endKey - Exception", "keyExtId: " + extId, e);
            OtaEndKeyCallback callback = endKeyCallback;
            if (callback != null) {
                callback.onHttpError(OtaHttpError.END_KEY_ERROR, null, ApiCode.ERROR_EXCEPTION, e);
            }
        }
    }

    /**
     * Returns the first local key whose extId equals the given one exactly. A null extId returns
     * null with a warning, before the local list is read. Read failures are logged and rethrown.
     */
    @Nullable
    @WorkerThread
    private OtaKey getKeyByExtId(@Nullable String extId) throws Exception {
        try {
            if (extId == null) {
                OtaLog.w(TAG, "getKeyByExtId - extId is null", "");
                return null;
            }
            List<OtaVehicleKey> localKeyList = getLocalKeys();

            for (OtaVehicleKey otaKey : localKeyList) {
                if (otaKey == null) {
                    continue;
                }
                String otaKeyExtId = otaKey.getExtId();

                if (otaKeyExtId != null && otaKeyExtId.equals(extId)) {
                    return otaKey;
                }
            }

            return null;

        } catch (Exception e) {
            OtaLog.e(TAG, "getKeyByExtId - Exception", "extId = " + extId, e);
            throw e;
        }
    }

    /**
     * Matches on getId(), not getOtaId(), and returns the first local key that matches. Read
     * failures are logged and rethrown.
     */
    @Nullable
    private OtaKey getKeyById(long otaKeyId) throws Exception {
        try {
            List<OtaVehicleKey> localKeyList = getLocalKeys();

            for (OtaVehicleKey otaKey : localKeyList) {
                if (otaKey == null) {
                    continue;
                }

                if (otaKey.getId() == otaKeyId) {
                    return otaKey;
                }
            }

            return null;

        } catch (Exception e) {
            OtaLog.e(TAG, "getKeyById - Exception", "otaKeyId = " + otaKeyId, e);
            throw e;
        }
    }

    /**
     * Starts an SDK key fetch. When it succeeds, the caller gets the local keys read through
     * getLocalKeys, not the list the SDK returned, which is used only for its size in the log (0
     * when null). A failed local read after the fetch is reported with a null status and
     * ERROR_EXCEPTION.
     */
    void getKeys(final GetKeysExtCallback keysCallback) {
        try {
            otaApp.getOtaKeyService().getKeys(new GetKeysCallback() {
                @Override
                public void onGetKeys(List<OtaKey> otaKeyList) {
                    try {
                        List<OtaVehicleKey> keyList = getLocalKeys();

                        OtaLog.d(TAG, "GetKeysCallback - onGetKeys", "otaKeyList.size() = " + (otaKeyList != null ? otaKeyList.size() : 0)
                                + ", keys = "+OtaVehicleKey.getKeyIdListString(keyList));

                        if (keysCallback != null) {
                            keysCallback.onGetKeys(keyList);
                        }

                    } catch (Exception e) {
                        GetKeysExtCallback callback = keysCallback;
                        if (callback != null) {
                            callback.onHttpError(null, ApiCode.ERROR_EXCEPTION, e);
                        }
                    }
                }

                @Override
                public void onApiError(HttpStatus httpStatus, ApiCode errorCode) {
                    OtaLog.w(TAG, "GetKeysCallback - onApiError", "httpStatus = " + httpStatus + " apiCode = " + errorCode);

                    GetKeysExtCallback callback = keysCallback;
                    if (callback != null) {
                        // API failures pass the SDK's status and code on unchanged, with no
                        // OtaHttpError label, since GetKeysExtCallback takes none.
                        callback.onHttpError(httpStatus, errorCode, null);
                    }
                }
            });

        } catch (Exception e) {
            OtaLog.e(TAG, "getKeys - Exception", "", e);
            GetKeysExtCallback callback = keysCallback;
            if (callback != null) {
                callback.onHttpError(null, ApiCode.ERROR_EXCEPTION, e);
            }
        }
    }

    /**
     * Synchronous read of the keys the SDK stores locally, converted with OtaVehicleKey.parse and
     * declared non-null. Exceptions are logged and rethrown, so each caller chooses its own error
     * label.
     */
    @NotNull
    @WorkerThread
    List<OtaVehicleKey> getLocalKeys() throws Exception {
        try {
            return OtaVehicleKey.parse(otaApp.getOtaKeyService().getLocalKeys());

        } catch (Exception e) {
            OtaLog.e(TAG, "getLocalKeys - Exception", "", e);
            throw e;
        }
    }

    /**
     * Synchronous read of the key the SDK currently uses; it may be null. Exceptions are logged
     * and rethrown.
     */
    @Nullable
    @WorkerThread
    OtaKey getUsedKey() throws Exception {
        try {
            return otaApp.getOtaKeyService().getUsedKey();

        } catch (Exception e) {
            OtaLog.e(TAG, "getUsedKey - Exception", "", e);
            throw e;
        }
    }

    /**
     * Looks up the local key through getKeyById before switching. When none is found,
     * SWITCH_KEY_ERROR is reported with HTTP_NOT_FOUND and a null ApiCode, and the SDK is not
     * called. Lookup exceptions are reported as SWITCH_KEY_ERROR with ERROR_EXCEPTION.
     */
    @WorkerThread
    void switchToKey(long otaKeyId, final OtaSwitchToKeyCallback switchKeyCallback) {
        try {
            OtaKey key = getKeyById(otaKeyId);

            if (key == null) {
                OtaSwitchToKeyCallback callback = switchKeyCallback;
                if (callback != null) {
                    callback.onHttpError(OtaHttpError.SWITCH_KEY_ERROR, HttpStatus.HTTP_NOT_FOUND, null, null);
                }
                return;
            }

            otaApp.getOtaKeyService().switchToKey(key, new SwitchToKeyCallback() {
                @Override
                public void onKeySwitched(OtaKey otaKey) {
                    // The SDK's OtaKey is converted to OtaVehicleKey before it goes to the caller;
                    // the log allows for a null result.
                    OtaVehicleKey otaVehicleKey = OtaVehicleKey.parse(otaKey);

                    OtaLog.d(TAG, "onKeySwitched", "keyId: " + otaKeyId + ", switchedToKey: " + (otaVehicleKey == null ? "" : otaVehicleKey.getLogString()));

                    OtaSwitchToKeyCallback callback = switchKeyCallback;
                    if (callback != null) {
                        callback.onKeySwitched(otaVehicleKey);
                    }
                }
            });

        } catch (Exception exception) {
            OtaSwitchToKeyCallback callback = switchKeyCallback;
            if (callback != null) {
                callback.onHttpError(OtaHttpError.SWITCH_KEY_ERROR, null, ApiCode.ERROR_EXCEPTION, exception);
            }
        }
    }
}
