package com.Renrivo.android.helpers

import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.view.View
import android.widget.TextView
import java.util.regex.Pattern

/**
 * Sets the given text as text of this TextView and turns a trailing "Datenschutzerklärung." into a URLSpan.
 * When clicking it, the matched text is passed to the given callback method.
 */
fun TextView.setTextWithLinkSupport(fullText: String, callback: (String) -> Unit) {
    // Convert the text into a SpannableString to allow using spans
    val spannableString = SpannableString(fullText)
    val datenSchutzErklaerungText = "Datenschutzerkl\u00e4rung."

    // The "$" anchor matches only at the end of the text (or before a final line break), so the
    // loop runs at most once.
    val pattern = Pattern.compile(Pattern.quote(datenSchutzErklaerungText) + "$")
    val matcher = pattern.matcher(spannableString)
    while (matcher.find()) {
        val strUrl: String = spannableString.toString().substring(matcher.start(), matcher.end())

        spannableString.setSpan(
            object : URLSpan(fullText) {
                override fun onClick(widget: View) {
                    callback.invoke(strUrl)
                }
            }, matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
    }

    // Now update the text view with the edited spannable string and configure a movement method capable of opening links
    text = spannableString
    // Without a link movement method, clicks on the span are not dispatched.
    movementMethod = LinkMovementMethod.getInstance()
}
