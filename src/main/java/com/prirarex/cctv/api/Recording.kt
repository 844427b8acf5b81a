package com.prirarex.cctv.api

/**
 * streamUrl defaults to null, so it may be absent.
 */
data class Recording(
    val id: String,
    val deviceId: String,
    val startTime: String,
    val endTime: String,
    val sizeBytes: Long,
    val streamUrl: String? = null
)
