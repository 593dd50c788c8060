package com.Renrivo.android.slitte.data.model

import com.google.android.gms.nearby.messages.MessageListener

/** A Nearby listener that ignores what it hears (for subscriptions that only test the permission). */
class NearbyMessagesListenerExt : MessageListener()
