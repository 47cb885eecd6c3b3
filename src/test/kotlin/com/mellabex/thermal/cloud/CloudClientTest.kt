/*
 * Checks CloudClient's opt-in gate and its calls against a local CloudServer stub seeded with one
 * user and one device.
 */
package com.mellabex.thermal.cloud

import com.mellabex.thermal.stubs.CloudServer
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CloudClientTest {
    private val server = CloudServer(mapOf("inspector" to "s3cret"), listOf(mapOf("serial" to "160001", "model" to "MAG160C", "name" to "巡检1")))

    /**
     * CloudClient's `enabled` and `baseUrl` are shared global state, so each test puts them back
     * for the next one.
     */
    @After fun tearDown() { server.close(); CloudClient.enabled = false; CloudClient.baseUrl = CloudClient.BASE_URL }

    /**
     * `api()` throws IllegalStateException while cloud use is disabled.
     */
    @Test(expected = IllegalStateException::class)
    fun apiIsRefusedUntilTheUserOptsIn() {
        CloudClient.enabled = false
        CloudClient.api()
    }

    @Test
    fun apiCallsReachTheCloud() {
        CloudClient.baseUrl = server.baseUrl
        CloudClient.enabled = true
        val api = CloudClient.api()
        // With a wrong password the stub answers code 401 and no token; with the right one it
        // answers code 0.
        assertEquals(401, api.login(LoginReq("inspector", "wrong")).execute().body()!!.code)
        assertNull(api.login(LoginReq("inspector", "wrong")).execute().body()!!.token)
        assertEquals(0, api.login(LoginReq("inspector", "s3cret")).execute().body()!!.code)
        assertEquals(listOf(DeviceInfo("160001", "MAG160C", "巡检1")), api.devices().execute().body()!!.devices)
        // A 1234-byte upload to task T7 gets file id "f1" and is listed back with that size, while
        // task T8 stays empty.
        val up = api.upload("T7", ByteArray(1234).toRequestBody("application/octet-stream".toMediaType())).execute().body()!!
        assertEquals("f1", up.fileId)
        assertEquals(listOf(1234L), api.taskfiles("T7").execute().body()!!.files.map { it.size })
        assertEquals(emptyList<TaskFile>(), api.taskfiles("T8").execute().body()!!.files)
    }
}
