package com.mellabex.thermal.ui.analyze

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

// 2.5초 뒤 토스트 문구를 지운다.
internal suspend fun clearToastAfterDelay(toast: MutableState<String?>) {
    // Cancelling the caller's coroutine during the delay leaves the toast set.
    delay(2500)
    toast.value = null
}
