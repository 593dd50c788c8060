package com.Renrivo.labs.callebex.Enums;

import com.google.gson.annotations.SerializedName;

public enum OtaHttpError {

    /**
     * Http error while trying to create a key.
     */
    @SerializedName(value = "0")
    CREATE_KEY_ERROR(0),

    /**
     * Http error while trying to enable a key.
     */
    @SerializedName(value = "1")
    ENABLE_KEY_ERROR(1),

    /**
     * Http error while trying to get the keys.
     */
    @SerializedName(value = "2")
    GET_KEYS_ERROR(2),

    /**
     * Http error while trying to end a key.
     */
    @SerializedName(value = "3")
    END_KEY_ERROR(3),

    /**
     * Error occurred while initializing the sdk.
     */
    @SerializedName(value = "4")
    SDK_INITIALIZATION_ERROR(4),

    /**
     * Error occurred when a user could not be authenticated.
     */
    @SerializedName(value = "5")
    SDK_AUTHENTIFICATION_ERROR(5),

    /**
     * Http error while trying to sync vehicle data.
     */
    @SerializedName(value = "6")
    SYNC_VEHICLE_DATA_ERROR(6),

    /**
     * Http error while trying to update the key info.
     */
    @SerializedName(value = "7")
    UPDATE_KEY_ERROR(7),

    /**
     * Http error while trying to authenticate a user.
     */
    @SerializedName(value = "8")
    AUTHENTICATE_USER_ERROR(8),

    /**
     * Error while sending a command in the command queue.
     */
    @SerializedName(value = "9")
    COMMAND_QUEUE_TOO_BIG(9),

    /**
     * Unknown errorCode given in the error-response from the sdk.
     */
    @SerializedName(value = "10")
    UNKNOWN_ERROR(10),

    /**
     * Http error while trying to get a used key.
     */
    @SerializedName(value = "11")
    GET_USED_KEY_ERROR(11),

    /**
     * Http error while trying to switch the vehicle key.
     */
    @SerializedName(value = "12")
    SWITCH_KEY_ERROR(12);

    /**
     * Matches the serialized string, for example 12 and "12" for SWITCH_KEY_ERROR.
     */
    private int numVal;

    /**
     * The code is passed explicitly, so reordering constants does not renumber them.
     */
    OtaHttpError(int orderNum) {
        this.numVal = orderNum;
    }

    public int getNumVal() {
        return numVal;
    }

}
