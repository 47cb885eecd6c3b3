package com.mellabex.thermal.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import java.math.BigDecimal
import java.math.RoundingMode

// Values are passed in and returned in tenths of a degree; the slider works in whole degrees.
@Composable
fun AlarmTempDialog(initialC: Int, onDone: (Int) -> Unit) {
    // Tenths become degrees here, so 200 starts the slider at 20.0. The value is remembered
    // without keys, so a later initialC does not reset it.
    var value by remember { mutableStateOf(initialC / 10f) }
    // Dismissing hands back initialC unchanged, so closing without confirming returns what the
    // caller passed in.
    val cancel = remember(onDone, initialC) { { onDone(initialC) } }
    AlertDialog(onDismissRequest = cancel, confirmButton = {
        val ok = remember(onDone) { { onDone(BigDecimal(value.toDouble()).setScale(1, RoundingMode.HALF_UP).unscaledValue().toInt()) } }
        TextButton(onClick = ok) { Text("确定") }
    }, title = {
        Text("报警温度")
    }, text = {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(String.format("超过 %.1f℃ 报警", value))
            // A range of -20..500 degrees is -200..5000 tenths. Confirming rounds half up like
            // the text above, so 20.37 becomes 204.
            Slider(value = value, onValueChange = { value = it }, valueRange = -20f..500f)
        }
    })
}
