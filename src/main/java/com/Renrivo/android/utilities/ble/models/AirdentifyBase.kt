package com.renrivo.android.utilities.ble.models

import com.google.android.gms.nearby.messages.Message

/** Something found nearby: its [id], the [os] that announced it (empty for beacons) and its [type]. */
open class AirdentifyBase(val id: String, val os: String, val type: Type) {

    enum class Type { Beacon }

    companion object {
        /** A beacon comes as an Eddystone-UID message; its id is the hex of namespace and instance. Else null. */
        fun from(message: Message): AirdentifyBase? {
            if (message.namespace != Message.MESSAGE_NAMESPACE_RESERVED ||
                message.type != Message.MESSAGE_TYPE_EDDYSTONE_UID
            ) return null
            return AirdentifyBase(message.content.joinToString("") { "%02x".format(it) }, "", Type.Beacon)
        }
    }
}
