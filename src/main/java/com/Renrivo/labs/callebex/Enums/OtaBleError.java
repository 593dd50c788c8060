package com.Renrivo.labs.callebex.Enums;

import com.google.gson.annotations.SerializedName;

public enum OtaBleError {

    /**
     * Ble Error when scanning.
     */
    @SerializedName(value = "0")
    BLE_SCAN_ERROR(0),

    /**
     * Ble Error when stop scanning.
     */
    @SerializedName(value = "1")
    BLE_STOP_SCAN_ERROR(1),

    /**
     * Ble Error when trying to connect
     */
    @SerializedName(value = "2")
    BLE_CONNECT_ERROR(2),

    /**
     * Ble Error when trying to disconnect
     */
    @SerializedName(value = "3")
    BLE_DISCONNECT_ERROR(3),

    /**
     * Ble Error when sending a command
     */
    @SerializedName(value = "4")
    BLE_SEND_COMMAND_ERROR(4),

    /**
     * Ble Error when getting the permissions for scanning
     */
    @SerializedName(value = "7")
    BLE_PERMISSION_GRANTED_ERROR(7);

    /**
     * The same number as the serialized string, exposed as an int through getNumVal.
     */
    private int numVal;

    OtaBleError(int orderNum) {
        this.numVal = orderNum;
    }

    public int getNumVal() {
        return numVal;
    }

}
