package com.Renrivo.android.helpers

import android.os.Build
import android.text.Spanned
import android.text.style.URLSpan
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SlitteURLHelperTest {
    @Test
    fun placeholdersAreReplacedAndUnknownOnesRemoved() {
        val url = SlitteURLHelper.replaceURLParams("https://page.example/?s=##SITEID##&l=##locationId##&a=##iosversion##" +
                "&os=##os##&w=##waitcursor=3####unknown##")
        assertEquals("https://page.example/?s=75508-12345&l=1200&a=${Build.VERSION.SDK_INT}&os=Android&w=", url)
        assertEquals("https://page.example/?c=&p=0", SlitteURLHelper.replaceURLParams("https://page.example/?c=##captionbutton=1##&p=##pro##"))
        var answer: String? = null
        SlitteURLHelper.isChaynsSite("https://other.example/?a=1") { answer = it }
        assertEquals("https://other.example/?a=1", answer)
    }

    @Test
    fun trailingPrivacyWordBecomesALinkThatCallsBack() {
        val view = TextView(RuntimeEnvironment.getApplication())
        var clicked: String? = null
        view.setTextWithLinkSupport("Lies die Datenschutzerkl\u00e4rung.") { clicked = it }
        val spans = (view.text as Spanned).getSpans(0, view.text.length, URLSpan::class.java)
        assertEquals(1, spans.size)
        assertEquals(9, (view.text as Spanned).getSpanStart(spans[0]))
        spans[0].onClick(view)
        assertEquals("Datenschutzerkl\u00e4rung.", clicked)
        view.setTextWithLinkSupport("Datenschutzerkl\u00e4rung. Mehr") { }
        assertEquals(0, (view.text as Spanned).getSpans(0, view.text.length, URLSpan::class.java).size)
    }
}
