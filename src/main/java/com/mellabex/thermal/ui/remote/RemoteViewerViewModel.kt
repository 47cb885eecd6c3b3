/*
 * Connects to a remote host, renders the thermal frames it streams on this device, and exposes the
 * picture and readings to the UI. connect runs one coroutine that opens the session, loads the
 * renderer table and starts child collectors for lines, frames and link closure. It then polls
 * temperatures every 400 ms until cancelled. The render collector writes latestFrame, and the poll
 * loop and control methods update a shared State flow. The disconnected flow carries notices for
 * the UI to show.
 */
package com.mellabex.thermal.ui.remote

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.mellabex.thermal.core.RenderPipeline
import com.mellabex.thermal.core.TempMath
import com.mellabex.thermal.media.DebugLog
import com.mellabex.thermal.net.RemoteClient
import com.mellabex.thermal.net.RemoteContract
import com.mellabex.thermal.net.RemoteSession
import com.mellabex.thermal.ui.live.ImageTransform
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.flow.updateAndGet

/**
 * 接收端 ViewModel：连接主机 → 收协议帧 → RenderPipeline.frameRemote 在本机渲染 →
 * latestFrame；提供温度/调色板/FFC 等控制命令。
 */
class RemoteViewerViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Immutable snapshot for the UI; every change goes through copy inside _state.update, so
     * concurrent writers from different coroutines do not lose each other's fields.
     */
    data class State(
        val connected: Boolean = false,
        val host: String = "",
        val frames: Int = 0,
        val centerTempC: Float? = null,
        val maxTempC: Float? = null,
        val minTempC: Float? = null,
        val maxPos: Int = -1,
        val minPos: Int = -1,
        val paletteIndex: Int = 2,
        val zoom: Int = 1,
        val maxTraceOn: Boolean = true,
        val status: String = "",
    )

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state

    /**
     * Each successful render publishes a fresh copy, so a reader keeps a stable array while the
     * shared render buffer is overwritten by the next frame.
     */
    @Volatile var latestFrame: IntArray? = null
        private set

    private var session: RemoteSession? = null
    private var pipeline: RenderPipeline? = null
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling its siblings or the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var renderJob: Job? = null
    // The connect coroutine: polling loop, line and closed collectors.
    private var connectJob: Job? = null

    // 视图尺寸与上下留白（px）
    @Volatile var uiTopPx = 0f
    @Volatile var uiBottomPx = 0f
    @Volatile var uiViewW = 1080f
    @Volatile var uiViewH = 2280f

    // 显示变换（仅保存在 ViewModel 内存中）
    @Volatile var userRotateDeg = 0
    @Volatile var flipH = false
    @Volatile var flipV = false
    fun imageParams() = ImageTransform.params(userRotateDeg, flipH, flipV)

    // 断开/失败提示（extraBufferCapacity = 1，tryEmit 不挂起）
    val disconnected = MutableSharedFlow<String>(extraBufferCapacity = 1)

    fun connect(host: String, port: Int) {
        // Coroutines launched inside this block are its children, so cancelling connectJob also
        // stops the collectors and the polling loop.
        connectJob = scope.launch {
            val s = RemoteClient.connect(host, port, scope)
            if (s == null) {
                _state.update { it.copy(connected = false, status = "connect_fail") }
                disconnected.tryEmit("无法连接主机")
                return@launch
            }
            session = s
            _state.update { it.copy(connected = true, host = "$host:$port") }
            DebugLog.log("remote", "client connected to $host:$port")
            // 读取本地 ddt 供渲染器用（读取失败则为空数组）
            val ddt = runCatching { getApplication<Application>().assets.open("mag160c.ddt").use { it.readBytes() } }.getOrDefault(ByteArray(0))
            val pipe = RenderPipeline(160, 120)
            // If the table does not load, the method returns before any collector or polling
            // starts, leaving pipeline null and the status at ddt_fail.
            if (!pipe.loadDdt(ddt)) {
                DebugLog.log("remote", "ddt load failed -> cannot render remote frames")
                _state.update { it.copy(status = "ddt_fail") }
                return@launch
            }
            // Applies the palette already held in state, so a palette picked before connecting
            // still takes effect.
            pipe.setPalette(_state.value.paletteIndex)
            pipeline = pipe
            // 监听 busy
            launch { s.lines.collect { line ->
                DebugLog.log("remote", "line: $line")
                if (RemoteContract.isBusyLine(line)) {
                    _state.update { it.copy(status = "busy") }
                    disconnected.tryEmit("主机正忙（已有客户端连接）")
                }
            } }
            // 渲染协程：收帧 → 渲染 → 出图
            val out = IntArray(76800)
            // The out buffer is reused for every frame; only frames that frameRemote reports as
            // rendered replace latestFrame.
            renderJob = launch {
                s.frames.collect { rf ->
                    val n = _state.updateAndGet { it.copy(frames = it.frames + 1) }.frames
                    if (n == 1) DebugLog.log("remote", "first remote frame")
                    if (pipe.frameRemote(rf.pixels, rf.ffcPhase, rf.shutter, out)) {
                        latestFrame = out.copyOf()
                    }
                }
            }
            // 链路断开：更新状态并 tryEmit 提示
            // A busy host closes right after its busy line, whose notice already says why.
            launch { s.closedFlow.collect {
                // Checks the lines still held in the flow's replay cache for a busy line, so a
                // busy rejection keeps the busy status and its earlier notice.
                val busy = s.lines.replayCache.any(RemoteContract::isBusyLine)
                _state.update { it.copy(connected = false, status = if (busy) "busy" else "disconnected") }
                if (!busy) disconnected.tryEmit("连接已断开")
            } }
            s.hello("mag160c-client")
            s.startStream()
            // 温度轮询（~400ms）
            while (true) {
                delay(400)
                refreshTemps()
            }
        }
    }

    /**
     * Skips the update until the pipeline exists and reports temperatures ready. Values are
     * converted from millidegrees, for example 36500 to 36.5 °C.
     */
    private fun refreshTemps() {
        val pipe = pipeline ?: return
        if (!pipe.tempsReady()) return
        val centerMc = pipe.probeTemp(80, 60)
        val nuc = IntArray(19200); pipe.copyNuc(nuc)
        // Scans the 160x120 counts (19200) once, keeping the first index of the lowest and highest
        // values. Because mx starts at -1, maxTempC stays null if no count is zero or above.
        var mx = -1; var mn = Int.MAX_VALUE; var mxPos = -1; var mnPos = -1
        for (i in nuc.indices) {
            val c = nuc[i]
            if (c < mn) { mn = c; mnPos = i }
            if (c > mx) { mx = c; mxPos = i }
        }
        _state.update { it.copy(
            centerTempC = centerMc / 1000f,
            maxTempC = if (mx >= 0) TempMath.countsToTempMc(mx) / 1000f else null,
            minTempC = if (mn <= Int.MAX_VALUE) TempMath.countsToTempMc(mn) / 1000f else null,
            maxPos = mxPos, minPos = mnPos,
        ) }
    }

    fun setPalette(index: Int) { pipeline?.setPalette(index); _state.update { it.copy(paletteIndex = index) } }
    /**
     * Clamps the zoom, so 7 becomes 4 and 0 becomes 1.
     */
    fun setZoom(z: Int) { _state.update { it.copy(zoom = z.coerceIn(1, 4)) } }
    fun toggleMaxTrace() { _state.update { it.copy(maxTraceOn = !it.maxTraceOn) } }
    fun requestFfc() { session?.requestFfc() }

    fun disconnect() {
        // Stops the stream before closing the session, then cancels the jobs so no collector runs
        // on a closed session.
        session?.stopStream(); session?.close(); session = null
        renderJob?.cancel(); renderJob = null
        connectJob?.cancel(); connectJob = null
        _state.update { it.copy(connected = false) }
    }

    override fun onCleared() { disconnect(); scope.cancel(); super.onCleared() }
}
