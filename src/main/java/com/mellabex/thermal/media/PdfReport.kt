/*
 * Builds a one-page A4 PDF report from a thermal image and a set of text fields, then saves it
 * under the public DCIM folder. generate draws each block onto a single page canvas from top to
 * bottom, moving a running y coordinate down after each one. The page is finished before writing,
 * and the document is closed whether the write succeeds or fails. It returns only the file name,
 * not the full path, or null if writing fails.
 */
package com.mellabex.thermal.media

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.os.Environment
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object PdfReport {

    /**
     * Page size in PDF points (1/72 inch); 595 by 842 is A4.
     */
    private const val PAGE_W = 595
    private const val PAGE_H = 842

    /**
     * Every field is drawn exactly as given. generate adds the units A, ℃, m and %, so callers
     * should pass bare numbers.
     */
    data class ReportData(
        val companyName: String = "",
        val deviceName: String = "",
        val installSite: String = "",
        val deviceModel: String = "",
        val loadCurrent: String = "",
        val phase: String = "",
        val envTemp: String = "",
        val envHumidity: String = "",
        val probeDistance: String = "",
        val weather: String = "",
        val instrumentModel: String = "MAG160C",
        val serial: String = "",
        val date: String = "",
        val time: String = "",
        val results: String = "",
        val advice: String = "",
        val tester: String = "",
    )

    fun generate(context: Context, image: Bitmap, data: ReportData): String? {
        val doc = PdfDocument()
        val textNormal = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            typeface = Typeface.SANS_SERIF
            textSize = 11f
        }
        val textTitle = Paint(textNormal).apply { textSize = 20f; typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD) }
        val textSmall = Paint(textNormal).apply { textSize = 11f }

        val page = doc.startPage(PdfDocument.PageInfo.Builder(PAGE_W, PAGE_H, 1).create())
        val canvas = page.canvas

        var y = 60f

        // Title
        val title = "红外热像检测报告"
        canvas.drawText(title, PAGE_W / 2f - 90f, y, textTitle); y += 34f

        // Basic info block
        val left = 90f; val right = PAGE_W - 90f; val colW = (right - left) / 4f
        val rowH = 22f
        /**
         * info must have at least this many rows, or the loop throws
         * ArrayIndexOutOfBoundsException.
         */
        val rows = 7
        val info = arrayOf(
            arrayOf("公司名称", data.companyName, "设备名称", data.deviceName),
            arrayOf("安装地点", data.installSite, "设备型号", data.deviceModel),
            arrayOf("负载电流", "${data.loadCurrent} A", "相序", data.phase),
            arrayOf("环境温度", "${data.envTemp} ℃", "环境湿度", "${data.envHumidity}%"),
            arrayOf("探测距离", "${data.probeDistance} m", "天气", data.weather),
            arrayOf("仪器型号", data.instrumentModel, "序列号", data.serial),
            arrayOf("探测日期", data.date, "探测时间", data.time),
        )
        val paintCell = Paint().apply { style = Paint.Style.STROKE; color = Color.GRAY }
        for (r in 0 until rows) {
            for (c in 0 until 4) {
                val x = left + c * colW; val top = y + r * rowH
                canvas.drawRect(x, top, x + colW, top + rowH, paintCell)
                val tx = if (c % 2 == 0) textSmall else textNormal
                // Text has no clipping, so a long value runs past its cell.
                canvas.drawText(info[r][c], x + 4, top + 15, tx)
            }
        }
        /**
         * Example: 7 rows × 22 plus a 24-point gap moves y from 94 to 272.
         */
        y += rows * rowH + 24f

        // Image block
        canvas.drawText("图像及分析：", left, y, textSmall); y += 10f
        val imgW = right - left
        /**
         * The whole bitmap is stretched into this 4:3 box (415 × 311.25) whatever its own aspect
         * ratio.
         */
        val imgH = imgW * 0.75f
        // Recycled below only when it is a distinct bitmap from the caller's
        val scaledImg = Bitmap.createBitmap(image)
        canvas.drawBitmap(scaledImg, null, RectF(left, y, left + imgW, y + imgH), null)
        y += imgH + 14f
        /**
         * createBitmap may return the source object itself, so this check keeps the caller's
         * bitmap from being recycled.
         */
        if (scaledImg != image) scaledImg.recycle()

        // Temperature, results and tester lines
        canvas.drawText("最高温：${data.envTemp} ℃（分析温度解码待硬件验证）", left, y, textNormal)
        canvas.drawText("结果及建议：${data.results}  ${data.advice}", left, y + 20f, textNormal)
        canvas.drawText("测试员：${data.tester}", left, y + 44f, textNormal)

        /**
         * The page must be finished before writeTo is called.
         */
        doc.finishPage(page)

        // Write to DCIM/MAG160C/reports/
        val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "MAG160C/reports")
        if (!dir.exists()) dir.mkdirs()
        /**
         * Names are unique only to the second, so a second report in the same second overwrites
         * the first.
         */
        val fileName = "report_${SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(Date())}.pdf"
        val file = File(dir, fileName)
        /**
         * onFailure is inline, so its return exits generate and the document is closed only once
         * on each path.
         */
        runCatching {
            FileOutputStream(file).use { doc.writeTo(it) }
        }.onFailure {
            doc.close()
            return null
        }
        doc.close()
        return fileName
    }
}
