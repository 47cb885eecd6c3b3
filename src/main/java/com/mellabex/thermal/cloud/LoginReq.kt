/*
 * Request body for login(), which Gson serializes to JSON.
 */
package com.mellabex.thermal.cloud

data class LoginReq(val account: String, val password: String)
