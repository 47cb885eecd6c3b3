package com.mellabex.thermal.ui

/** A tab entry (label + icon resource). */
internal data class Tab(val label: String, val icon: Int)
