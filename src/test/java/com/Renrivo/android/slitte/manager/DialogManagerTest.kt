package com.Renrivo.android.slitte.manager

import android.app.AlertDialog
import android.graphics.Typeface
import android.os.Looper
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.mainScreen
import com.Renrivo.android.slitte.widgets.dialogs.ChaynsAlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DialogManagerTest {
    private val controller by lazy { mainScreen() }
    private val activity by lazy { controller.setup().get() }

    @After
    fun close() {
        controller.pause().stop().destroy()
    }
    private val values = mutableListOf<Any?>()
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun input(): Pair<ChaynsAlertDialog, EditText> {
        val dialog = ShadowDialog.getLatestDialog() as ChaynsAlertDialog
        return dialog to dialog.findViewById<FrameLayout>(R.id.flAlertView).getChildAt(0) as EditText
    }

    @Test
    fun twoButtonDialogShowsTextAndRunsTheClickedButton() {
        DialogManager.show(activity, null, "Delete?", "No", { values += "no" }, "Yes", { values += "yes" }, false)
        idle()
        val dialog = ShadowDialog.getLatestDialog() as ChaynsAlertDialog
        assertEquals("Delete?", dialog.findViewById<TextView>(R.id.tvText).text.toString())
        dialog.positiveButton.performClick()
        assertEquals(listOf("yes"), values)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun numericInputIsClampedToItsMaximumAndEmptyInputCannotBeConfirmed() {
        DialogManager.showInputDialog(activity, { values += it }, null, true, 10)
        val (dialog, edit) = input()
        assertFalse(dialog.positiveButton.isEnabled)
        edit.setText("25")
        assertEquals("10", edit.text.toString())
        edit.setText("")
        assertFalse(dialog.positiveButton.isEnabled)
        edit.setText("7")
        dialog.positiveButton.performClick()
        assertEquals(listOf<Any?>("7"), values)
    }

    @Test
    fun inputDialogDismissesItselfAfterItsDelayWithNoValue() {
        DialogManager.showInputDialog(activity, R.string.ok, { values += it }, 2)
        val (dialog, _) = input()
        idle(2100)
        assertFalse(dialog.isShowing)
        assertEquals(listOf<Any?>(null), values)
    }

    @Test
    fun permissionReasonIsAskedOnceThenAnsweredWithZero() {
        DialogManager.showPermissionReasonDialog(activity, R.string.ok, { values += it })
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        DialogManager.showPermissionReasonDialog(activity, R.string.ok, { values += it })
        assertEquals(listOf<Any?>(-1, 0), values)
    }

    @Test
    fun siteFontIsLoadedAndAMissingAssetKeepsTheLastFont() {
        FontManager.NORMAL = null
        FontManager.initialize(activity)
        val loaded = FontManager.NORMAL
        assertNotNull(loaded)
        FontManager.overrideFont(activity, "SERIF", "missing.ttf")
        assertTrue(loaded === FontManager.NORMAL)
    }
}
