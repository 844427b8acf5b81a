/*
 * One Retrofit ApiService shared by every API caller in the process.
 */
package com.prirarex.cctv.api

import com.prirarex.cctv.CCTVApplication
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Builds the ApiService on first use from the saved API base URL; resetService() drops it so the
 * next use takes the URL saved since.
 */
object ApiClient {
    private var cachedService: ApiService? = null

    val service: ApiService
        /**
         * The getter and resetService lock the same object, so a reset cannot interleave with a
         * build, and the first get after a reset reads the base URL again.
         */
        @Synchronized get() = cachedService ?: Retrofit.Builder()
            .baseUrl(CCTVApplication.instance.getApiBaseUrl())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
            .also { cachedService = it }

    @Synchronized
    fun resetService() {
        cachedService = null
    }
}
