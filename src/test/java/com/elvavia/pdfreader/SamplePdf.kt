/*
 * Two test helpers: samplePdf writes a real PDF with PDFBox, one default-size page per string,
 * each showing its string in 18-point Helvetica, and returns the file it was given; idleUntil
 * alternates 25 ms of main-looper time with 25 ms of real sleep for at most 400 rounds, about 10 s
 * of looper time, returning as soon as the condition holds and failing the test otherwise.
 */
package com.elvavia.pdfreader

import android.os.Looper
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** Writes a PDF of the given pages, each showing its text. */
internal fun samplePdf(file: File, vararg pages: String): File {
    PDDocument().use { document ->
        for (text in pages) {
            val page = PDPage()
            document.addPage(page)
            PDPageContentStream(document, page).use { content ->
                content.beginText()
                content.setFont(PDType1Font(Standard14Fonts.FontName.HELVETICA), 18f)
                content.newLineAtOffset(72f, 700f)
                content.showText(text)
                content.endText()
            }
        }
        document.save(file)
    }
    return file
}

/**
 * Runs the main looper, its clock going on, until the condition holds (work done in the
 * background posts to it).
 */
internal fun idleUntil(condition: () -> Boolean) {
    repeat(400) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25))
        if (condition()) {
            return
        }
        // The real sleep gives background threads time to post before the next check.
        Thread.sleep(25)
    }
    fail("Timed out")
}
