/*
 * Writes a report through PdfReport into DCIM/MAG160C/reports, checks the PDF header, then decodes
 * the embedded JPEG page image and samples its pixels.
 */
package com.mellabex.thermal.media

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Environment
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PdfReportTest {
    @Test
    fun reportIsWrittenIntoDcimReports() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val image = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        val name = PdfReport.generate(app, image, PdfReport.ReportData(companyName = "电力公司", envTemp = "25"))!!
        val file = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "MAG160C/reports/$name")
        val pdf = file.readBytes()
        assertTrue(String(pdf, 0, 8, Charsets.ISO_8859_1).startsWith("%PDF-"))
        // The page: white paper, the table's text, the image stretched into its box.
        val text = String(pdf, Charsets.ISO_8859_1)
        // The offset + 7 skips "stream\n", so decoding starts at the first byte of the DCT-encoded
        // image that follows "/DCTDecode".
        val start = text.indexOf("stream\n", text.indexOf("/DCTDecode")) + 7
        val page = BitmapFactory.decodeByteArray(pdf, start, pdf.size - start)
        assertEquals(595, page.width)
        // A point inside the image box, (297, 432), must keep the red of the source bitmap.
        val red = page.getPixel(297, 272 + 10 + 150)
        assertTrue(Color.red(red) > 200 && Color.green(red) < 60)
        // Somewhere along row 109, between x 90 and 504, the table's text leaves a dark pixel.
        assertTrue((90 until 505).any { x -> Color.red(page.getPixel(x, 109)) < 100 })
    }
}
