package com.mellabex.thermal.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * 하단 내비게이션 영역의 높이(px)를 여러 화면이 공통으로 참조하도록 한 곳에 둔다.
 *
 * - 초기값 0: 아직 측정되지 않았을 때는 아무 여유도 더해지지 않는다.
 */
object UiInsets {
    /**
     * This is snapshot state, so every Compose reader recomposes when it changes.
     */
    var navPx by mutableStateOf(0)
}
