package com.renrivo.labs.pslocklibrary.PsLockCmd;

import java.util.UUID;

/** One frame for the lock: what to write to which characteristic. */
public interface PsLockBleCommand {
    UUID getCharacteristicUuid();

    byte[] getData();
}
