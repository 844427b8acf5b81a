/*
 * Upload response: server message plus the recording that was created.
 */
package com.prirarex.cctv.api

data class UploadSegmentResponse(
    val message: String,
    val recording: Recording
)
