package com.Renrivo.android.helpers

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.Renrivo.android.slitte.PdfActivity
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.util.ServerSetting
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.FilesHost
import stubs.server.StubServer
import java.io.File

/** Files a page names: downloaded from its server, opened in PdfActivity or another app, errors answered with null. */
@RunWith(RobolectricTestRunner::class)
class FileViewHelperTest {
    private lateinit var server: StubServer
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    private val container = FrameLayout(activity).also { activity.setContentView(it) }
    private val helper = FileViewHelper(activity, container)

    @Before
    fun setUp() {
        server = StubServer(0).start()
        System.setProperty(ServerSetting.PROPERTY, server.base())
        server.host<FilesHost>(FilesHost.HOST).files.apply {
            put("/docs/letter.pdf", "%PDF-1.4".toByteArray())
            put("/docs/notes.txt", "hello".toByteArray())
        }
    }

    @After
    fun tearDown() = server.close()

    private fun <T> until(value: () -> T?): T? {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            Thread.sleep(10)
        }
        return null
    }

    @Test
    fun pdfIsDownloadedAndOpenedInPdfActivity() {
        shadowOf(activity.application).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        helper.downloadAndOpenFile("https://files.example/docs/letter.pdf", "letter.pdf")
        val open = until { shadowOf(activity).nextStartedActivity }!!
        assertEquals(PdfActivity::class.java.name, open.component!!.className)
        assertEquals("%PDF-1.4", File(Uri.parse(open.getStringExtra(PdfActivity.INTENT_FILE_URL)).path!!).readText())
    }

    @Test
    fun downloadAnswersTheFileAndItsBannerOpensIt() {
        val answers = mutableListOf<String?>()
        helper.downloadFile("https://files.example/docs/notes.txt", "notes.txt", callback = { answers.add(it) })
        val answer = until { answers.firstOrNull() }
        assertEquals("hello", File(Uri.parse(answer).path!!).readText())
        assertEquals("notes.txt", container.findViewById<TextView>(R.id.bottom_download_info_fileName).text.toString())
        // no app views text here: the file is offered to send, with the file attached
        container.findViewById<TextView>(R.id.bottom_download_info_open).performClick()
        val send = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("content://com.Renrivo.android.slitte.provider/downloads/notes.txt",
            send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString())
        // a file the server does not have answers null
        helper.downloadFile("https://files.example/docs/missing.txt", "missing.txt", callback = { answers.add(it) })
        until { answers.getOrNull(1) ?: answers.size.takeIf { it == 2 } }
        assertEquals(2, answers.size)
        assertNull(answers[1])
    }
}
