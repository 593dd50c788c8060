package com.Renrivo.android.slitte.manager

import com.renrivo.javaLogger.Log
import com.renrivo.javaLogger.LogBundle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BlePersonFinderManagerTest {
    @Test
    fun withoutALicenceNothingIsAdvertisedAndTheRefusalIsLogged() {
        val errors = mutableListOf<String?>()
        Log.attach(object : Log.LogInstance() {
            override fun log(bundle: LogBundle) {
                if (bundle.level == Log.ERROR && bundle.tag == "BlePersonFinderManager") errors += bundle.message
            }
        })
        val finder = BlePersonFinderManager.get(RuntimeEnvironment.getApplication())
        finder.startBle()
        assertEquals("It seems that you have some trouble with your licence. Check your log.", errors.single())
        assertFalse(finder.isAdvertising)
    }
}
