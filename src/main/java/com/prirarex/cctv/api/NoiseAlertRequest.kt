/*
 * Request body carrying one device's measured noise level and timestamp.
 */
package com.prirarex.cctv.api

data class NoiseAlertRequest(
    val deviceId: String,
    val rmsLevel: Double,
    val timestamp: String
)
