package com.renrivo.labs.ride

import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.UUID

class UUIDsTest {

    @Test
    fun rideUuidsAreVersion5NamesInTheRideNamespace() {
        // uuid5(414A9DAE-B033-11E8-AAEE-14B31F0E3D75, "com.renrivo.ride.chr.unlock") as RFC 4122 defines it.
        assertEquals(UUID.fromString("9ca492a0-0999-5561-be5f-7aa99c291707"), UUIDs.BleRideChrUnlock)
        assertEquals(5, UUIDs.BleRideSvcTelemetry.version())
    }
}
