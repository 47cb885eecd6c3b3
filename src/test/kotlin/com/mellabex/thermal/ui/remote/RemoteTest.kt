package com.mellabex.thermal.ui.remote

import com.mellabex.thermal.ui.AppScreenTest
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.viewModelScope
import com.mellabex.thermal.core.Palettes
import com.mellabex.thermal.net.RemoteHost
import com.mellabex.thermal.stubs.SimulatedMag160c
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Remote mode on one machine: the app hosts its camera and views its own stream over 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class RemoteTest : AppScreenTest() {
    /** The open viewer's model, reached through the renderer on its surface: the screen owns it. */
    private val viewer: RemoteViewerViewModel get() {
        val host = surface()?.callbacks()?.filterIsInstance<RemoteRendererHost>()?.firstOrNull() ?: error("no viewer")
        return RemoteRendererHost::class.java.getDeclaredField("vm").apply { isAccessible = true }.get(host) as RemoteViewerViewModel
    }

    /** Opens this host from the hosts list in 设置. */
    private fun openViewer() {
        compose.onNodeWithText("远程主机列表").performScrollTo().performClick()
        shows("127.0.0.1:47511")
        compose.onNodeWithText("127.0.0.1:47511", substring = true).performClick()
        until { runCatching { viewer.state.value.connected }.getOrDefault(false) }
    }

    /** Streams the camera, switches the host on in 设置 and opens this host from the hosts list. */
    private fun viewOwnStream() {
        streaming()
        openTab("设置")
        compose.onNodeWithText("远程主机（向局域网推送画面）").performScrollTo().performClick()
        until(2_000) { live.isRemoteHostRunning() }
        openViewer()
    }

    @Test
    fun leavingTheViewerClearsItsModel() {
        viewOwnStream()
        val first = viewer
        until { first.state.value.frames > 0 }
        compose.onNodeWithText("‹ 返回").performClick()
        shows("已退出远程查看")
        assertFalse(first.viewModelScope.isActive)
        openViewer()
        assertNotSame(first, viewer)
    }

    @Test
    fun viewerRendersTheHostsFramesAndItsControlsWork() {
        viewOwnStream()
        // The viewer needs the reference frames of an FFC; its FFC button asks the host for one.
        val ffcs = camera.commands.count { it == SimulatedMag160c.CMD_FFC }
        compose.onNodeWithText("FFC").performClick()
        until { camera.commands.count { it == SimulatedMag160c.CMD_FFC } >= ffcs + 2 }
        until { viewer.latestFrame != null && viewer.state.value.centerTempC != null }
        assertEquals(60.0, viewer.state.value.maxTempC!!.toDouble(), 1.0)
        compose.onNodeWithText("1×").performClick()
        shows("2×")
        compose.onNodeWithText(Palettes.NAMES[2]).performClick()
        shows(Palettes.NAMES[3])
        compose.onNodeWithText("追踪·开").performClick()
        shows("追踪")
        assertTrue(!viewer.state.value.maxTraceOn)
    }

    @Test
    fun secondClientGetsTheBusyLine() {
        viewOwnStream()
        val second = RemoteViewerViewModel(app)
        val busy = "主机正忙（已有客户端连接）"
        runBlocking {
            // Listening starts before connecting, so the notice cannot pass unheard. The screen
            // closes on the first notice, so the closed connection must not come before it.
            val notice = async(start = CoroutineStart.UNDISPATCHED) { second.disconnected.first() }
            second.connect("127.0.0.1", 47511)
            assertEquals(busy, withTimeout(10_000) { notice.await() })
        }
        second.disconnect()
    }

    @Test
    fun lostHostClosesTheViewerWithANotice() {
        viewOwnStream()
        live.setRemoteHostEnabled(false)
        shows("连接已断开")
        // The client's session ending does not turn the stopped host back to waiting.
        assertEquals(RemoteHost.State.STOPPED, live.remoteHost.state)
        compose.onNodeWithText("远程主机列表").assertExists()
    }
}
