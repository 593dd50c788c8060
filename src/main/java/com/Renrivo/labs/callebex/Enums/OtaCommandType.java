package com.Renrivo.labs.callebex.Enums;

import com.google.gson.annotations.SerializedName;

public enum OtaCommandType {

    /**
     * Command to initialize the sdk.
     */
    @SerializedName(value = "0")
    SDK_INITIALIZATION(0),

    /**
     * Command to authenticate a user.
     */
    @SerializedName(value = "1")
    SDK_AUTHENTIFICATION(1),

    /**
     * Command to create a new key.
     */
    @SerializedName(value = "2")
    CREATE_KEY(2),

    /**
     * Command to enable a key.
     */
    @SerializedName(value = "3")
    ENABLE_KEY(3),

    /**
     * Command to end an active key.
     */
    @SerializedName(value = "4")
    END_KEY(4),

    /**
     * Command to start a ble-scan for a vehicle.
     */
    @SerializedName(value = "5")
    START_SEARCH_VEHICLE(5),

    /**
     * Command to stop the current ble-scan.
     */
    @SerializedName(value = "6")
    STOP_SEARCH_VEHICLE(6),

    /**
     * Command to connect to the vehicle via ble.
     */
    @SerializedName(value = "7")
    CONNECT(7),

    /**
     * Command to disconnect from the vehicle.
     */
    @SerializedName(value = "8")
    DISCONNECT(8),

    /**
     * Command to unlock the doors and enable the engine.
     */
    @SerializedName(value = "9")
    UNLOCK_DOORS_ENABLE_ENGINE(9),

    /**
     * Command to unlock the doors and disable the engine.
     */
    @SerializedName(value = "10")
    UNLOCK_DOORS_DISABLE_ENGINE(10),

    /**
     * Command to lock the doors.
     */
    @SerializedName(value = "11")
    LOCK_DOORS(11),

    /**
     * Command to just enable the engine.
     */
    @SerializedName(value = "12")
    ENABLE_ENGINE(12),

    /**
     * Command to just disable the engine.
     */
    @SerializedName(value = "13")
    DISABLE_ENGINE(13),

    /**
     * Command to receive vehicle data from a vehicle.
     */
    @SerializedName(value = "14")
    GET_VEHICLE_DATA(14),

    /**
     * Command to execute action one.
     */
    @SerializedName(value = "15")
    UNNAMED_ACTION_ONE(15),

    /**
     * Command to execute action two.
     */
    @SerializedName(value = "16")
    UNNAMED_ACTION_TWO(16),

    /**
     * Command to execute action three.
     */
    @SerializedName(value = "17")
    UNNAMED_ACTION_THREE(17),

    /**
     * Command to execute action four.
     */
    @SerializedName(value = "18")
    UNNAMED_ACTION_FOUR(18),

    /**
     * Command to execute action five.
     */
    @SerializedName(value = "19")
    UNNAMED_ACTION_FIVE(19),

    /**
     * Command to execute action six.
     */
    @SerializedName(value = "20")
    UNNAMED_ACTION_SIX(20),

    /**
     * Command to get current vehicle.
     */
    @SerializedName(value = "21")
    GET_CURRENT_VEHICLE(21),

    /**
     * Command to reset the Sdk
     */
    @SerializedName(value = "22")
    RESET_SDK(22);

    /**
     * Renaming or reordering constants changes neither this number nor the JSON form. Changing the
     * number in one place only makes the int and JSON forms disagree.
     */
    private int numVal;

    /**
     * The number is given explicitly, not taken from ordinal(), so reordering constants keeps
     * every code.
     */
    OtaCommandType(int orderNum) {
        this.numVal = orderNum;
    }

    /**
     * The same value as the serialized string, for example 22 and "22" for RESET_SDK.
     */
    public int getNumVal() {
        return numVal;
    }

}
