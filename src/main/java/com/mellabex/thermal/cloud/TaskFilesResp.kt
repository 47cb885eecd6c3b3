/*
 * Response of taskfiles(); files defaults to an empty list.
 */
package com.mellabex.thermal.cloud

data class TaskFilesResp(
    val code: Int = 0,
    val files: List<TaskFile> = emptyList()
)
