/*
 * Reply from upload(); fileId and message are null when omitted.
 */
package com.mellabex.thermal.cloud

data class UploadResp(val code: Int = 0, val fileId: String? = null, val message: String? = null)
