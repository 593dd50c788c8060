package com.Renrivo.labs.callebex.Interfaces;

import com.Renrivo.labs.callebex.Enums.OtaConnectionState;
import com.callebex.sdk.service.object.response.OtaOperation;
import com.callebex.sdk.service.object.response.OtaState;

/**
 * Connection changes arrive as new and old OtaConnectionState pairs. This lets an implementation
 * react to specific transitions, such as CONNECTING to DISCONNECTED.
 */
public interface OtaBleListener {

    /**
     * Called if the bluetooth connection state has been changed.
     *
     * @param newStatus The new status.
     * @param oldStatus The old status.
     */
    void onBluetoothStateChanged(OtaConnectionState newStatus, OtaConnectionState oldStatus);

    /**
     * Called after an operation / action / command has been performed.
     *
     * @param operation The operation which has been performed.
     * @param result The resulting state.
     */
    void onActionPerformed(OtaOperation operation, OtaState result);

}
