/*
 * Keeps a list of hosts found by discovery and shows them in a lazy list. Tapping a row passes its
 * address and port to onConnect. The header shows a count, and a searching hint appears while
 * nothing has been found.
 */
package com.mellabex.thermal.ui.remote

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.mellabex.thermal.net.RemoteClient
import com.mellabex.thermal.net.RemoteContract

/** 远程主机列表：列出局域网信标发现的主机，点选即连接。 */
@Composable
fun RemoteClientListScreen(onBack: () -> Unit, onConnect: (host: String, port: Int) -> Unit) {
    // The remembered snapshot list survives recomposition, and changes to it recompose the header
    // and rows.
    val hosts = remember { mutableStateListOf<RemoteContract.HostInfo>() }
    // Listening lasts as long as this screen is shown; a host seen again replaces its old entry.
    LaunchedEffect(Unit) {
        RemoteClient.discover(this).collect { h ->
            val i = hosts.indexOfFirst { it.address == h.address && it.tcpPort == h.tcpPort }
            if (i >= 0) hosts[i] = h else hosts += h
        }
    }
    // Back is always intercepted and routed to onBack.
    BackHandler(true) { onBack() }

    Column(Modifier.fillMaxSize().padding(bottom = 84.dp)) {
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text("‹ 返回") }
            Text("远程主机 (${hosts.size})", style = MaterialTheme.typography.titleMedium)
        }
        // The hint shows only while the list is empty; the empty LazyColumn below it is still
        // composed.
        if (hosts.isEmpty()) Text("正在搜索局域网内的主机…", Modifier.padding(16.dp))
        LazyColumn {
            items(hosts) { h ->
                Column(Modifier.fillMaxWidth().clickable { onConnect(h.address, h.tcpPort) }.padding(16.dp)) {
                    Text(h.name, style = MaterialTheme.typography.titleSmall)
                    // The second line of each row shows address:port and the serial.
                    Text("${h.address}:${h.tcpPort}  序列号 ${h.serial}", style = MaterialTheme.typography.bodySmall)
                }
                HorizontalDivider()
            }
        }
    }
}
