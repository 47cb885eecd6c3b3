package com.mellabex.thermal.cloud

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** 可选云功能客户端，须显式 opt-in 后才可使用 */
object CloudClient {
    const val BASE_URL = "https://cloudapi.vendor.example/"

    /** The server api() talks to: [BASE_URL] unless pointed elsewhere (runs on one machine use 127.0.0.1). */
    @Volatile var baseUrl = BASE_URL

    /**
     * Volatile so an opt-in set on one thread is seen by api() on another.
     */
    @Volatile private var optIn = false

    var enabled: Boolean
        get() = optIn
        set(value) { optIn = value }

    /** @throws IllegalStateException 未开启时 fail-fast，避免未 opt-in 就发起网络调用 */
    fun api(): CloudApi {
        check(optIn) { "cloud is disabled: CloudClient.api() must not be called unless the user opted in" }
        // A new Retrofit instance and service are built on every call.
        val retrofit = Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
        return retrofit.create(CloudApi::class.java)
    }
}
