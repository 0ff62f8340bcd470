package com.dortarel.edumanage.platform

import android.content.Intent
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import androidx.core.content.FileProvider
import java.io.File

/** Partage de texte ou d'un PDF via la feuille de partage du système. */
class ShareHelper {
    fun shareText(text: String, subject: String = "") {
        val intent = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, text)
            .putExtra(Intent.EXTRA_SUBJECT, subject)
        start(intent, subject)
    }

    /** Met [body] en pages A4 dans un PDF du cache, puis le partage. */
    fun sharePdf(fileName: String, body: String, subject: String) {
        val ctx = AndroidRuntime.appContext ?: return
        val pdf = PdfDocument()
        val paint = Paint().apply { textSize = 10f }
        val lines = body.lines()
        lines.chunked(LINES_PER_PAGE).forEachIndexed { index, pageLines ->
            val page = pdf.startPage(PdfDocument.PageInfo.Builder(595, 842, index + 1).create())
            pageLines.forEachIndexed { i, line -> page.canvas.drawText(line, 40f, 50f + i * 14f, paint) }
            pdf.finishPage(page)
        }
        val file = File(File(ctx.cacheDir, "shared").apply { mkdirs() }, fileName)
        file.outputStream().use(pdf::writeTo)
        pdf.close()
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", file)
        val intent = Intent(Intent.ACTION_SEND).setType("application/pdf")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .putExtra(Intent.EXTRA_SUBJECT, subject)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        start(intent, subject)
    }

    private fun start(intent: Intent, title: String) {
        val ctx = AndroidRuntime.currentActivity ?: AndroidRuntime.appContext ?: return
        val chooser = Intent.createChooser(intent, title.ifBlank { "Partager" })
        if (AndroidRuntime.currentActivity == null) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ctx.startActivity(chooser)
    }

    private companion object {
        const val LINES_PER_PAGE = 52
    }
}
