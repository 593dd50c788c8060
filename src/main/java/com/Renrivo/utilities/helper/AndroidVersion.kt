package com.renrivo.utilities.helper

import android.os.Build
import java.lang.reflect.Modifier

/** The name of the running version's Build.VERSION_CODES constant, e.g. "VANILLA_ICE_CREAM" for SDK 35. */
fun getAndroidVersionCode(): String = Build.VERSION_CODES::class.java.fields
    .firstOrNull { Modifier.isStatic(it.modifiers) && it.type == Int::class.javaPrimitiveType && it.getInt(null) == Build.VERSION.SDK_INT }
    ?.name ?: "UNKNOWN"
