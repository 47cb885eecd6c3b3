/*
 * One device entry in DeviceListResp; missing fields keep empty-string defaults.
 */
package com.mellabex.thermal.cloud

data class DeviceInfo(
    val serial: String = "",
    val model: String = "",
    val name: String = ""
)
