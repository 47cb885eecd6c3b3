/*
 * Saves photos straight through PhotoSaver, the way the live tab does, then drives the 相册 and 分析
 * tabs over them and reads the files back.
 */
package com.mellabex.thermal.ui.gallery

import com.mellabex.thermal.ui.AppScreenTest
import android.content.Context
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasSetTextAction
import androidx.lifecycle.ViewModelProvider
import com.mellabex.thermal.media.Mdt
import com.mellabex.thermal.ui.analyze.AnalyzeViewModel
import com.mellabex.thermal.media.MdtProbe
import com.mellabex.thermal.media.PhotoSaver
import com.mellabex.thermal.stubs.SimulatedMag160c
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** 相册 and 分析 on photos saved the way the live tab saves them. */
@RunWith(RobolectricTestRunner::class)
class GalleryTest : AppScreenTest() {
    /**
     * Taken from the activity, so it is the same instance the screens use.
     */
    private val gallery get() = ViewModelProvider(compose.activity)[GalleryViewModel::class.java]

    @Test
    fun galleryListsPhotosWithThumbnailsAndRefreshes() {
        savePhoto(app, "MAG160C_a.jpg", withNuc = true)
        // A plain JPEG next to the MDT photo; the library count below stays at 1.
        PhotoSaver.saveJpeg(app, PhotoSaver.encodeJpeg(IntArray(320 * 240)), "plain.jpg")
        openTab("相册")
        shows("媒体库 (1)")
        var thumb: android.graphics.Bitmap? = null
        gallery.thumbnail(gallery.items.value.single()) { thumb = it }
        until { thumb != null }
        // The thumbnail comes back through a callback, so the test waits for it, then checks its
        // 960-pixel width.
        assertEquals(960, thumb!!.width)
        savePhoto(app, "MAG160C_b.jpg", withNuc = false)
        // The second photo is listed only after 刷新.
        compose.onNodeWithText("刷新").performClick()
        shows("媒体库 (2)")
    }

    @Test
    fun viewerOpensAndDeletesAfterAsking() {
        savePhoto(app, "MAG160C_a.jpg", withNuc = true)
        openTab("相册")
        shows("媒体库 (1)")
        // The list shows "MAG160C_a.jpg" as "a".
        compose.onNodeWithText("a").performClick()
        shows("双击复位")
        compose.onNodeWithText("删除").performClick()
        shows("删除照片？")
        // The last "删除" node is the confirm button in the dialog.
        compose.onAllNodesWithText("删除").onLast().performClick()
        shows("媒体库 (0)")
    }

    @Test
    fun analyzeListsOnlyPhotosWithTemperatureData() {
        savePhoto(app, "MAG160C_a.jpg", withNuc = true)
        savePhoto(app, "MAG160C_old.jpg", withNuc = false)
        openTab("分析")
        // Only the photo saved with NUC pixels is counted.
        shows("离线分析 (1)")
        val old = gallery.items.value.single { it.name.contains("old") }
        assertFalse(MdtProbe.isMeasurable(app, old.uri))
        // Opened for analysis, a photo without NUC has no temperatures to give.
        val analysis = AnalyzeViewModel(app, readPhoto(old), old.uri)
        assertFalse(analysis.hasTemperatureData)
        // Without NUC, measuring any sensor point gives null.
        assertEquals(null, analysis.measureSensor(80, 60))
    }

    @Test
    fun analysisShowsTemperaturesAndEditsProbesNoteAndSavesNew() {
        savePhoto(app, "MAG160C_a.jpg", withNuc = true)
        openTab("分析")
        shows("离线分析 (1)")
        compose.onNodeWithText("a").performClick()
        // The scene's hottest (60 °C) and coolest (30 °C) points, and the stored Pt1 at 45000 m°C.
        shows("60.0℃")
        shows("30.0℃")
        shows("Pt1 45.0℃")
        // A tap adds a probe, a second tap on it removes it.
        compose.onRoot().performTouchInput { click(center) }
        shows("测温点 2")
        // Tapping the same spot again removes the probe just added, leaving only Pt1.
        compose.onRoot().performTouchInput { click(center) }
        shows("测温点 1")
        compose.onNodeWithText("编辑备注").performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement("主变A相")
        compose.onNodeWithText("保存").performClick()
        shows("备注已保存")
        // The note is written into the opened file itself.
        assertEquals("主变A相", Mdt.parse(readPhoto(gallery.items.value.single()))!!.text)
        compose.onNodeWithText("另存为新照片").performClick()
        shows("已保存为新照片")
        until { gallery.items.value.size == 2 }
        // The copy saved as a new photo gets a name ending in "_edit.jpg" and keeps the probes
        // present at save time, here only Pt1.
        val copy = gallery.items.value.single { it.name.endsWith("_edit.jpg") }
        assertEquals(listOf("Pt1"), Mdt.parse(readPhoto(copy))!!.probes.map { it.label })
    }

    private fun readPhoto(item: GalleryViewModel.Item) = app.contentResolver.openInputStream(item.uri)!!.use { it.readBytes() }

    /** A photo as LiveViewModel.capturePhoto writes it: the scene of the simulated camera, one probe, the extremes. */
    private fun savePhoto(context: Context, name: String, withNuc: Boolean) {
        val counts = SimulatedMag160c.sceneCounts()
        // Scales the 160-wide scene twice over: pixel i = 641 reads counts[1·160 + 0]; counts
        // above 9000 become opaque red (0xFFFF0000), the rest opaque blue (0xFF0000FF).
        val frame = IntArray(320 * 240) { i -> if (counts[(i / 320 / 2) * 160 + (i % 320) / 2] > 9000) -0x10000 else -0xffff01 }
        val jpg = PhotoSaver.encodeRendered(frame)
        // No info, text or raw-frame blocks; one probe, plain render parameters, and NUC pixels
        // only when `withNuc` is set.
        val mdt = Mdt.compose(
            jpg, null, null, null,
            probes = Mdt.encodeProbes(listOf(Mdt.Probe(20, 20, "Pt1", 45000))),
            nucPixels = if (withNuc) PhotoSaver.packNucForPhoto(counts) else null,
            renderParams = Mdt.encodeRenderParams(Mdt.RenderParams(false, false, 0)),
        )
        PhotoSaver.saveMdt(context, mdt, name)
    }
}
