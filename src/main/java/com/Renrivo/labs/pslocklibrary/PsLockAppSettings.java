package com.renrivo.labs.pslocklibrary;

import com.renrivo.labs.deviceControlLibrary.ModuleSettings;

/** Settings of the lock module. */
public class PsLockAppSettings extends ModuleSettings {
}
