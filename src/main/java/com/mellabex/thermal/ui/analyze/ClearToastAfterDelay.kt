package com.mellabex.thermal.ui.analyze

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

// Clears the toast text after 2.5 s.
internal suspend fun clearToastAfterDelay(toast: MutableState<String?>) {
    // Cancelling the caller's coroutine during the delay leaves the toast set.
    delay(2500)
    toast.value = null
}
