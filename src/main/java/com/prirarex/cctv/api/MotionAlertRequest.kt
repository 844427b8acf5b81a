/*
 * Motion alert body; confidence defaults to 1.0 when the caller omits it.
 */
package com.prirarex.cctv.api

data class MotionAlertRequest(val deviceId: String, val timestamp: String, val confidence: Double = 1.0)
