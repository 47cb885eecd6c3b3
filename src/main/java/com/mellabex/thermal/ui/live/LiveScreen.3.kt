package com.mellabex.thermal.ui.live

import android.view.SurfaceView
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.mellabex.thermal.R

// 状态码 → 显示文本；未知状态按异常/连接中处理，超过 30 字截断
private fun statusText(state: LiveViewModel.LiveState): String = when (state.status) {
    "rec_save_fail" -> "录像保存失败（查看调试日志）"
    "no_handshake" -> "相机无应答，请拔插热像仪重试"
    "no_stream_data" -> "已连接但无数据流（10秒），日志已记录"
    "rec_done" -> "录像已保存到相册（DCIM/MAG160C）"
    "rec_fail" -> "录像启动失败（查看调试日志）"
    "no_permission" -> "USB权限未授予"
    "saved" -> "已保存到相册（DCIM/MAG160C）"
    "ddt_fail" -> "标定文件加载失败"
    "save_fail" -> "照片保存失败（查看调试日志）"
    "no_device" -> "未检测到热像仪，请插入MAG160C"
    "no_endpoints" -> "未找到数据端点（查看调试日志）"
    "recording" -> "录像中…"
    "open_fail" -> "USB打开失败（查看调试日志）"
    "connect_fail" -> "连接流程异常（查看调试日志）"
    else -> {
        // Only codes with the "exception:" prefix show their detail; any other unknown code shows
        // the connecting text.
        var text = if (state.status.startsWith("exception:"))
            "异常：" + state.status.removePrefix("exception:")
        else "连接中…"
        // The limit counts the three-character prefix, so a long message keeps 27 of its own
        // characters; a 40-character text becomes 30 characters plus an ellipsis. The connecting
        // text is never cut.
        if (text.length > 30) {
            text = text.take(30) + "…"
        }
        text
    }
}

@Composable
private fun PaletteDialog(current: Int, onSelect: (Int) -> Unit, onDismiss: () -> Unit) {
    // With an empty confirm button, the dialog does not close itself on a pick; closing is left to
    // the caller.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        title = { Text(stringResource(R.string.palette)) },
        text = {
            // 12 种色板，3 列网格
            LazyVerticalGrid(columns = GridCells.Fixed(3), modifier = Modifier.height(320.dp)) {
                // Palette indices run from 0 to 11 inclusive and are passed to onSelect unchanged.
                items((0..11).toList()) { idx ->
                    Box(
                        modifier = Modifier
                            .padding(4.dp)
                            .fillMaxWidth()
                            .clickable { onSelect(idx) }
                    ) {
                        // Only the cell equal to current is highlighted; an out-of-range value
                        // highlights none.
                        Text(
                            text = idx.toString(),
                            fontSize = 11.sp,
                            color = if (idx == current)
                                MaterialTheme.colorScheme.primary
                            else MaterialTheme.colorScheme.onSurface
                        )
                    }
                }
            }
        }
    )
}

/* SurfaceView 承载 LiveRenderer，尺寸变化时回写到 vm */
@Composable
private fun AndroidSurface(vm: LiveViewModel) {
    // The factory runs once per view, so the renderer is created and attached only then, not on
    // every recomposition.
    AndroidView(
        factory = { ctx ->
            SurfaceView(ctx).also { sv ->
                LiveRenderer(sv, vm).also { it.attach() }
            }
        },
        modifier = Modifier
            .fillMaxSize()
            .onSizeChanged {
                // Sizes are in pixels and are sent again on every layout size change.
                vm.setUiViewW(it.width)
                vm.setUiViewH(it.height)
            }
    )
}
