package com.mellabex.thermal.media

import android.content.Context
import android.net.Uri

/** Tells the photos that can be measured offline: .mdt files that hold temperature (NUC) data. */
object MdtProbe {
    fun isMeasurable(context: Context, uri: Uri): Boolean = runCatching {
        context.contentResolver.openInputStream(uri)?.use { Mdt.parse(it.readBytes())?.hasTemperatureData }
    }.getOrNull() == true
}
