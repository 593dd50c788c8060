package com.Renrivo.labs.callebex.Interfaces;

import com.Renrivo.labs.callebex.Enums.OtaConnectionState;
import com.callebex.sdk.service.object.response.OtaOperation;
import com.callebex.sdk.service.object.response.OtaState;

/**
 * Connection changes arrive as old and new OtaConnectionState pairs. This lets an implementation
 * react to specific transitions, such as CONNECTING to DISCONNECTED.
 */
public interface OtaBleListener {

    /**
     * Called if the bluetooth connection state has been changed.
     *
     * @param oldStatus The old status.
     * @param newStatus The new status.
     */
    void onBluetoothStateChanged(OtaConnectionState oldStatus, OtaConnectionState newStatus);

    /**
     * Called after an operation / action / command has been performed.
     *
     * @param operation The operation which has been performed.
     * @param result The resulting state.
     */
    void onActionPerformed(OtaOperation operation, OtaState result);

}
