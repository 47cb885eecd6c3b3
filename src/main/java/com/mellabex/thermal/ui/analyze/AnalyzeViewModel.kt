package com.mellabex.thermal.ui.analyze

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.mellabex.thermal.core.TempMath
import com.mellabex.thermal.media.DebugLog
import com.mellabex.thermal.media.MarkerPainter
import com.mellabex.thermal.media.Mdt
import com.mellabex.thermal.media.PhotoSaver
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Holds one opened container and the Uri it came from. saveNote overwrites that Uri, while
 * saveAsNew writes a separate file and leaves it untouched.
 */
class AnalyzeViewModel(
    app: Application,
    private val containerBytes: ByteArray,
    private val fileUri: Uri,
) : AndroidViewModel(app) {

    /** The parsed container; probes, note, text and jpg are taken from here first. */
    val parsed: Mdt.MdtFile? = Mdt.parse(containerBytes)

    /** NUC counts, unpacked when first used (lazy). */
    private val nucCounts: IntArray? by lazy { parsed?.nucPixels?.let { PhotoSaver.unpackNuc(it) } }

    /** Bitmap to draw (null = the .mdt holds no JPEG). */
    private val _render = MutableStateFlow<Bitmap?>(null)
    val render: StateFlow<Bitmap?> = _render

    /** Whether the NUC could be read (= temperatures can be measured). */
    val hasTemperatureData: Boolean
        get() = nucCounts != null && parsed?.hasTemperatureData == true

    private val _paletteIndex = MutableStateFlow(2)
    val paletteIndex: StateFlow<Int> = _paletteIndex

    /** Probes added or edited during analysis; saving writes them back to the .mdt. */
    val probes = mutableStateListOf<Probe>()

    /** One probe, in sensor coordinates. */
    data class Probe(val x: Int, val y: Int, val label: String, val tempC: Float)

    private val _minTempC = mutableStateOf<Float?>(null)
    private val _maxTempC = mutableStateOf<Float?>(null)
    private val _centerTempC = mutableStateOf<Float?>(null)
    private val _minPos = mutableStateOf(-1)
    private val _maxPos = mutableStateOf(-1)
    val minTempC: Float? get() = _minTempC.value
    val maxTempC: Float? get() = _maxTempC.value
    val centerTempC: Float? get() = _centerTempC.value
    val minPos: Int get() = _minPos.value
    val maxPos: Int get() = _maxPos.value

    // Decodes the photo and finds the minimum/maximum of all counts with their positions, and the centre temperature.
    fun load() {
        // Decoding the JPEG and scanning every count run off the main thread. Compose-visible
        // state is only published inside the Main block below.
        viewModelScope.launch(Dispatchers.Default) {
            val bmp = parsed?.jpg?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
            // The photo size follows the JPEG's real size
            if (bmp != null) {
                _imageW.value = bmp.width
                _imageH.value = bmp.height
            }
            val nuc = nucCounts
            // A minimum/maximum recorded at capture wins for position and temperature
            val recorded = parsed?.extremes ?: Mdt.Extremes.NONE
            // If nuc is null or empty, these sentinels survive the loop and later turn the
            // extremes into null.
            var mn = Int.MAX_VALUE
            var mx = Int.MIN_VALUE
            var mnPos = -1
            var mxPos = -1
            nuc?.forEachIndexed { i, c ->
                if (c < mn) { mn = c; mnPos = i }
                if (c > mx) { mx = c; mxPos = i }
            }
            // Recorded positions win over scanned ones, independently for min and max. A negative
            // position means "not recorded".
            if (recorded.minPos >= 0) mnPos = recorded.minPos
            if (recorded.maxPos >= 0) mxPos = recorded.maxPos
            // Only probes without a recorded temperature get a measured one
            val loaded = (parsed?.probes ?: emptyList()).map { p ->
                val t = if (p.tempMc != 0) p.tempMc / 1000f
                else measureSensor(p.x, p.y) ?: 0f
                Probe(p.x, p.y, p.label, t)
            }
            withContext(Dispatchers.Main) {
                _render.value = bmp
                // Probes are shown whether or not temperature data exists
                probes.clear(); probes.addAll(loaded)
                // Without counts, the extremes stay null and the positions stay -1, even when the
                // file recorded them.
                if (nuc != null) {
                    // The recorded temperature is used only when its position is also recorded and
                    // its value is non-zero. Otherwise the scanned count is converted.
                    _minTempC.value = if (recorded.minPos >= 0 && recorded.minMc != 0)
                        recorded.minMc / 1000f
                    else if (mn != Int.MAX_VALUE) TempMath.countsToTempMc(mn) / 1000f
                    else null
                    _maxTempC.value = if (recorded.maxPos >= 0 && recorded.maxMc != 0)
                        recorded.maxMc / 1000f
                    else if (mx != Int.MIN_VALUE) TempMath.countsToTempMc(mx) / 1000f
                    else null
                    _minPos.value = mnPos
                    _maxPos.value = mxPos
                    // This is the middle pixel of the 160x120 sensor grid.
                    _centerTempC.value = measureSensor(80, 60)
                }
                DebugLog.log("analyze",
                    "loaded ${bmp?.width}x${bmp?.height} measurable=$hasTemperatureData " +
                    "min=$minTempC max=$maxTempC center=$centerTempC probes=${loaded.size}")
            }
        }
    }

    /** Real size of the analysed photo (set from the jpg in load). Default 320×240. */
    private val _imageW = mutableStateOf(320)
    private val _imageH = mutableStateOf(240)
    val imageW: Int get() = _imageW.value
    val imageH: Int get() = _imageH.value

    val photoMirror: PhotoSaver.Mirror
        get() {
            val r = parsed?.render ?: Mdt.RenderParams.NONE
            return PhotoSaver.Mirror(flipH = r.flipH, flipV = r.flipV)
        }
    val photoRotDeg: Int get() = (parsed?.render ?: Mdt.RenderParams.NONE).rotDeg

    /** Sensor coordinates → analysed photo pixels (with the photo's own mirror/rotation). */
    private fun sensorToPhoto(px: Int, py: Int): Pair<Int, Int> {
        val w = _imageW.value
        val h = _imageH.value
        // Rounding can land one pixel outside the image, so both axes are clamped to [0, size-1].
        val v = PhotoSaver.sensorToPhoto(px, py, photoMirror, photoRotDeg, w, h)
        // Clamped so it stays inside the image
        return v[0].toInt().coerceIn(0, w - 1) to v[1].toInt().coerceIn(0, h - 1)
    }

    /** Analysed photo pixels → sensor coordinates (the inverse of sensorToPhoto). */
    private fun photoToSensor(px: Int, py: Int): Pair<Int, Int> =
        PhotoSaver.photoToSensor(px, py, photoMirror, photoRotDeg, _imageW.value, _imageH.value)

    /** °C at sensor coordinates (160x120), read only. */
    fun measureSensor(sx: Int, sy: Int): Float? {
        val nuc = nucCounts ?: return null
        if (sx !in 0 until 160 || sy !in 0 until 120) return null
        // Row-major index, so (10, 2) gives 2*160+10 = 330.
        val i = sy * 160 + sx
        // A count array shorter than 160*120 yields null rather than throwing.
        if (i >= nuc.size) return null
        return TempMath.countsToTempMc(nuc[i]) / 1000f
    }
    fun measure(px: Int, py: Int): Float? {
        val (sx, sy) = photoToSensor(px, py)
        return measureSensor(sx, sy)
    }

    /** Removes the probe near the tapped photo position, or adds one if none is near. */
    fun toggleProbeAt(pos: Offset, rect: Rect) {
        val w = rect.right - rect.left; val h = rect.bottom - rect.top
        if (w <= 0f || h <= 0f) return
        if (pos.x < rect.left || pos.x > rect.right || pos.y < rect.top || pos.y > rect.bottom) return
        val nx = pos.x - rect.left; val ny = pos.y - rect.top
        // The tap is scaled from view space to photo pixels. A tap halfway across a 640-wide rect
        // on a 320-wide photo gives px = 160.
        val px = (nx / w * _imageW.value).toInt().coerceIn(0, _imageW.value - 1)
        val py = (ny / h * _imageH.value).toInt().coerceIn(0, _imageH.value - 1)
        // Photo (px,py) → sensor (sx,sy); probes are saved in sensor coordinates too
        val (sx, sy) = photoToSensor(px, py)
        // Near an existing probe: remove it
        val threshold = 6f
        val hitIdx = probes.indexOfFirst { p ->
            val dx = (p.x - sx).toFloat(); val dy = (p.y - sy).toFloat()
            // Squared distance is compared strictly against 36, so only probes closer than 6
            // sensor pixels count as a hit.
            dx * dx + dy * dy < threshold * threshold
        }
        // Only the first probe within range is removed, and no probe is added in that case.
        if (hitIdx >= 0) { probes.removeAt(hitIdx); return }
        val t = measureSensor(sx, sy) ?: 0f
        probes.add(Probe(sx, sy, "Pt${probes.size + 1}", t))
    }

    /** Turns the probes into marks to draw onto the photo. */
    fun probesAsMarks(): List<MarkerPainter.Mark> =
        probes.map { MarkerPainter.Mark(it.x, it.y, it.label, it.tempC) }

    fun setPaletteIndex(idx: Int) { _paletteIndex.value = idx }

    /** decoded note for display */
    fun decodeNote(): String? = parsed?.text

    /** Replaces the note and overwrites the original file. */
    fun saveNote(note: String, onDone: (Boolean) -> Unit) {
        // Saving needs a decoded bitmap. Without one, onDone(false) is called at once and nothing
        // is written.
        val bmp = _render.value ?: run { onDone(false); return }
        viewModelScope.launch(Dispatchers.IO) {
            // The bitmap is re-encoded, so the stored JPEG bytes differ from the ones that were
            // loaded.
            val jpeg = PhotoSaver.encodeJpeg(bmp)
            val info0 = parsed?.info0
            val info1 = parsed?.info1
            val framePixels = parsed?.framePixels
            val noteText = note.toByteArray(Charsets.UTF_8)
            val probesChunk = Mdt.encodeProbes(
                probes.map { Mdt.Probe(it.x, it.y, it.label, (it.tempC * 1000).toInt()) }
            )
            val nuc = parsed?.nucPixels
            val renderChunk = Mdt.encodeRenderParams(photoMirror.let { m ->
                Mdt.RenderParams(flipH = m.flipH, flipV = m.flipV, rotDeg = photoRotDeg)
            })
            // The extremes chunk is passed only when the parsed extremes report any value.
            // Otherwise null goes to compose.
            val extremesChunk = parsed?.extremes
                ?.takeIf { Mdt.Extremes.hasAny(it) }?.let { Mdt.encodeExtremes(it) }
            val out = Mdt.compose(jpeg, info0, info1, framePixels, noteText,
                probesChunk, nuc, renderChunk, extremesChunk)
            val ok = runCatching {
                getApplication<Application>().contentResolver
                    .openOutputStream(fileUri, "wt")?.use { it.write(out) } != null
            }.getOrDefault(false)
            withContext(Dispatchers.Main) { onDone(ok) }
        }
    }

    /** Saves the image with the probes drawn in as a new file (the original is left alone). */
    fun saveAsNew(context: Context, notes: String, density: Float,
                  onDone: (Boolean) -> Unit) {
        val bmp = _render.value ?: run { onDone(false); return }
        viewModelScope.launch(Dispatchers.IO) {
            val jpeg = PhotoSaver.encodeJpeg(bmp, 92)
            val annotated = PhotoSaver.annotateJpeg(jpeg, probesAsMarks(), photoMirror, photoRotDeg)
            val info0 = parsed?.info0
            val info1 = parsed?.info1
            val framePixels = parsed?.framePixels
            // An empty note becomes a null text chunk here. saveNote instead passes an empty byte
            // array.
            val noteText = notes.takeIf { it.isNotEmpty() }?.toByteArray(Charsets.UTF_8)
            val probesChunk = Mdt.encodeProbes(
                probes.map { Mdt.Probe(it.x, it.y, it.label, (it.tempC * 1000).toInt()) }
            )
            val nuc = parsed?.nucPixels
            val renderChunk = Mdt.encodeRenderParams(photoMirror.let { m ->
                Mdt.RenderParams(flipH = m.flipH, flipV = m.flipV, rotDeg = photoRotDeg)
            })
            val extremesChunk = parsed?.extremes?.takeIf { Mdt.Extremes.hasAny(it) }
                ?.let { Mdt.encodeExtremes(it) }
            val mdt = Mdt.compose(annotated, info0, info1, framePixels, noteText,
                probesChunk, nuc, renderChunk, extremesChunk)
            // Locale.US keeps the timestamp digits ASCII regardless of the device locale.
            val ts = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
            val uri = PhotoSaver.saveMdt(context, mdt, "MAG160C_${ts}_edit.jpg")
            withContext(Dispatchers.Main) { onDone(uri != null) }
        }
    }
}
