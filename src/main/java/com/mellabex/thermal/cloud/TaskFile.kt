/*
 * One file entry in TaskFilesResp; size defaults to zero.
 */
package com.mellabex.thermal.cloud

data class TaskFile(
    val fileId: String = "",
    val name: String = "",
    val size: Long = 0L,
    val createdAt: String = ""
)
