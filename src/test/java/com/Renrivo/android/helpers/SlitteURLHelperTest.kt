package com.Renrivo.android.helpers

import android.os.Build
import com.Renrivo.android.slitte.manager.SettingsManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SlitteURLHelperTest {
    @Test
    fun placeholdersAreReplacedAndUnknownOnesRemoved() {
        val app = RuntimeEnvironment.getApplication()
        SettingsManager.getINSTANCE(app).update(app, "{\"font\":5}")
        val url = SlitteURLHelper.replaceURLParams("https://page.example/?s=##SITEID##&l=##locationId##&a=##iosversion##" +
                "&f=##fontid##&os=##os##&w=##waitcursor=3####unknown##")
        assertEquals("https://page.example/?s=75508-12345&l=1200&a=${Build.VERSION.SDK_INT}&f=5&os=Android&w=", url)
        var answer: String? = null
        SlitteURLHelper.isChaynsSite("https://other.example/?a=1") { answer = it }
        assertEquals("https://other.example/?a=1", answer)
    }
}
