/*
 * One task row: id, display name, list position and captured flag.
 */
package com.mellabex.thermal.task

data class TaskItem(
    val id: Long,
    val name: String,
    val order: Int,
    val captured: Boolean
)
