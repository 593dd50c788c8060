package com.Renrivo.android.slitte

import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.Renrivo.android.slitte.databinding.ActivityPdfBinding
import java.io.File

/** Shows a PDF file of the app (INTENT_FILE_URL, a file: URI) page by page, titled with INTENT_FILE_NAME. */
class PdfActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityPdfBinding.inflate(layoutInflater)
        setContentView(binding.root)
        title = intent.getStringExtra(INTENT_FILE_NAME)
        val file = intent.getStringExtra(INTENT_FILE_URL)?.let { Uri.parse(it).path }?.let(::File)
        if (file == null || !file.isFile) {
            failed()
            return
        }
        binding.pdfView.fromFile(file).onError { failed() }.load()
    }

    private fun failed() {
        Toast.makeText(this, R.string.fileViewer_download_error, Toast.LENGTH_LONG).show()
        finish()
    }

    companion object {
        const val INTENT_FILE_URL = "INTENT_FILE_URL"
        const val INTENT_FILE_NAME = "INTENT_FILE_NAME"
    }
}
