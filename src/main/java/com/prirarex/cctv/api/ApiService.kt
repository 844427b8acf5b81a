/*
 * Declares the HTTP endpoints as Retrofit suspend functions that return raw Response wrappers, so
 * callers must check the status code and body themselves. Register and login are the only calls
 * without credentials, and every other call takes the full Authorization header value from the
 * caller. Paths are relative, so they resolve against whatever base URL the Retrofit instance is
 * built with.
 */
package com.prirarex.cctv.api

import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

interface ApiService {
    @POST("register")
    suspend fun register(@Body request: RegisterRequest): Response<AuthResponse>

    @POST("login")
    suspend fun login(@Body request: LoginRequest): Response<AuthResponse>

    @POST("devices")
    suspend fun registerOrUpdateDevice(
        @Header("Authorization") token: String,
        @Body device: Device
    ): Response<Map<String, Device>>

    @GET("devices")
    suspend fun getDevices(
        @Header("Authorization") token: String
    ): Response<DeviceListResponse>

    @POST("fcm-token")
    suspend fun updateFcmToken(
        @Header("Authorization") token: String,
        @Body body: Map<String, String>
    ): Response<GenericResponse>

    @POST("alert/motion")
    suspend fun sendMotionAlert(
        @Header("Authorization") token: String,
        @Body request: MotionAlertRequest
    ): Response<GenericResponse>

    @POST("alert/noise")
    suspend fun sendNoiseAlert(
        @Header("Authorization") token: String,
        @Body request: NoiseAlertRequest
    ): Response<GenericResponse>

    /**
     * Sent as multipart form data, with the three text fields passed as RequestBody parts and the
     * video as a prebuilt part that carries its own field and file name.
     */
    @Multipart
    @POST("upload-segment")
    suspend fun uploadSegment(
        @Header("Authorization") token: String,
        @Part("deviceId") deviceId: RequestBody,
        @Part("startTime") startTime: RequestBody,
        @Part("endTime") endTime: RequestBody,
        @Part video: MultipartBody.Part
    ): Response<UploadSegmentResponse>

    @GET("timeline")
    suspend fun getTimeline(
        @Header("Authorization") token: String,
        @Query("deviceId") deviceId: String,
        @Query("date") date: String? = null
    ): Response<TimelineResponse>
}
