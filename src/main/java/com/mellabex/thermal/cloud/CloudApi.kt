/*
 * Retrofit endpoint declarations for the cloud account service; each method returns an unexecuted
 * Call, and paths resolve against the base URL given to the builder.
 */
package com.mellabex.thermal.cloud

import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

interface CloudApi {
    @POST("v1/account/login")
    fun login(@Body body: LoginReq): Call<LoginResp>

    @POST("v1/account/taskfiles/{taskId}")
    fun upload(@Path("taskId") taskId: String, @Body body: RequestBody): Call<UploadResp>

    @GET("v1/account/devices")
    fun devices(): Call<DeviceListResp>

    @GET("v1/account/taskfiles/{taskId}")
    fun taskfiles(@Path("taskId") taskId: String): Call<TaskFilesResp>
}
