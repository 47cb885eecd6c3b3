/*
 * Shows every editable setting, the remote host switch and the link to the host list, and writes
 * each change through to an AppSettings instance. Rows read their values from `settings` and write
 * them through `edit`. `edit` changes the stored object and then bumps `version`, and that bump
 * recomposes the rows with fresh values. The host switch only records what the caller's
 * `onToggleRemote` accepts. The alarm temperature is not edited in place: it goes through a dialog
 * that opens from its row.
 */
package com.mellabex.thermal.ui.settings

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.mellabex.thermal.core.Palettes
import com.mellabex.thermal.ui.live.LiveViewModel

/** 设置页：编辑 AppSettings 的每一项，远程主机开关与远程主机列表入口。 */
@Composable
fun SettingsScreen(onShowHosts: () -> Unit, hostRunning: Boolean, onToggleRemote: (Boolean) -> Boolean) {
    val context = LocalContext.current
    val stored = remember { AppSettings(context) }
    // AppSettings reads its file on every access; keyed on this counter, the rows read it again after a change.
    var version by remember { mutableStateOf(0) }
    // Always the same object; keying `remember` on `version` is what makes this screen read
    // `version` and so recompose after each edit.
    val settings = remember(version) { stored }
    // The write happens before the bump, so the recomposition it triggers already reads the new
    // value.
    fun edit(block: AppSettings.() -> Unit) { stored.block(); version++ }
    // Seeded from `hostRunning` only on first composition; a later change to that parameter does
    // not reach the switch.
    var hostOn by remember { mutableStateOf(hostRunning) }
    // Set when the caller refuses a toggle; it drives the error line under the switch until a
    // later toggle is accepted.
    var hostRefused by remember { mutableStateOf(false) }
    // Opens the alarm dialog drawn after the Column.
    var showAlarm by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("设置", style = MaterialTheme.typography.titleMedium)
        Choices("默认伪彩", Palettes.NAMES, settings.defaultPaletteIndex) { edit { defaultPaletteIndex = it } }
        // Chip index i becomes `TraceMode.fromOrdinal(i)`, so these labels must stay in the enum's
        // ordinal order.
        Choices("最高/最低温追踪", listOf("追高", "追低", "追高·低", "关闭"), settings.traceMode.ordinal) {
            edit { traceMode = LiveViewModel.TraceMode.fromOrdinal(it) }
        }
        Text("图像增强 ${settings.enhanceLevel}")
        // `toInt` truncates the slider's float, e.g. 12.7 is stored as 12; the range keeps the
        // value within 0..32.
        Slider(settings.enhanceLevel.toFloat(), { v -> edit { enhanceLevel = v.toInt() } }, valueRange = 0f..32f)
        Text("默认发射率 ${settings.defaultEmissivityPercent}%")
        // Stored as a whole percent from 1 to 100, never 0.
        Slider(settings.defaultEmissivityPercent.toFloat(), { v -> edit { defaultEmissivityPercent = v.toInt() } }, valueRange = 1f..100f)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // `alarmTempC` is kept in tenths of a degree: 655 shows as "65.5℃".
            Text("报警温度 ${"%.1f".format(settings.alarmTempC / 10f)}℃", Modifier.weight(1f))
            TextButton(onClick = { showAlarm = true }) { Text("修改") }
        }
        // A stored language missing from LANGUAGES gives -1, which `coerceAtLeast(0)` turns into
        // the first chip, "auto".
        Choices("语言", listOf("跟随系统", "中文", "English"), LANGUAGES.indexOf(settings.language).coerceAtLeast(0)) {
            edit { language = LANGUAGES[it] }
        }
        HorizontalDivider()
        // Chip index is degrees / 90 (270 → 3), and a pick stores index * 90; a stored 45 would
        // select the 0° chip by integer division.
        Choices("图像旋转", listOf("0°", "90°", "180°", "270°"), settings.imageRotateDeg / 90) { edit { imageRotateDeg = it * 90 } }
        Toggle("水平镜像", settings.imageFlipH) { edit { imageFlipH = it } }
        Toggle("垂直镜像", settings.imageFlipV) { edit { imageFlipV = it } }
        Toggle("允许云协作", settings.cloudEnabled) { edit { cloudEnabled = it } }
        HorizontalDivider()
        Toggle("远程主机（向局域网推送画面）", hostOn) { want ->
            // The host starts only while the camera streams; a refused start leaves the switch off.
            hostRefused = !onToggleRemote(want)
            // On refusal `hostOn` keeps its old value, so the switch does not move.
            if (!hostRefused) hostOn = want
        }
        if (hostRefused) Text("请先连接热像仪再开启远程主机", color = MaterialTheme.colorScheme.error)
        Button(onClick = onShowHosts, modifier = Modifier.fillMaxWidth()) { Text("远程主机列表") }
    }

    // The dialog receives the current value in tenths of a degree and hands back a value that is
    // stored the same way; confirming saves it and closes the dialog.
    if (showAlarm) AlarmTempDialog(settings.alarmTempC) { edit { alarmTempC = it }; showAlarm = false }
}

/**
 * Indexed in step with the "语言" chip labels: auto, zh, en.
 */
private val LANGUAGES = listOf("auto", "zh", "en")

@Composable
private fun Toggle(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The whole row handles the toggle; the Switch gets a null callback, so a tap is handled only
    // once, by the row.
    Row(Modifier.fillMaxWidth().toggleable(checked, onValueChange = onChange), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        Switch(checked, null)
    }
}

@Composable
private fun Choices(label: String, options: List<String>, selected: Int, onSelect: (Int) -> Unit) {
    Text(label)
    // Scrolls sideways so that a long option list, such as the palette names, stays reachable.
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        options.forEachIndexed { i, name -> FilterChip(i == selected, { onSelect(i) }, { Text(name) }) }
    }
}
