package com.Renrivo.android.slitte.data.model

/** Whether what was asked for (permissions) was granted. */
interface ICallback {
    fun callback(permissionsGranted: Boolean)
}
