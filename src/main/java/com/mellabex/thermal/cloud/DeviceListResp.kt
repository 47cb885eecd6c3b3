/*
 * Response of devices(); an absent device list becomes empty, not null.
 */
package com.mellabex.thermal.cloud

data class DeviceListResp(
    val code: Int = 0,
    val devices: List<DeviceInfo> = emptyList()
)
