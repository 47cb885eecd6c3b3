package com.mellabex.thermal.ui

/** 탭 항목(라벨 + 아이콘 리소스). */
internal data class Tab(val label: String, val icon: Int)
