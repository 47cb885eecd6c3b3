/*
 * Reply from login(); token and message are null when omitted.
 */
package com.mellabex.thermal.cloud

data class LoginResp(val code: Int = 0, val token: String? = null, val message: String? = null)
