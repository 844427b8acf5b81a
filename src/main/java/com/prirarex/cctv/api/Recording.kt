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
) {
    /** The URL a player loads: streamUrl resolved against the API base URL, with the token. */
    fun getStreamUrl(baseUrl: String, token: String): String {
        val url = streamUrl ?: return ""
        val absolute = if (url.contains("://")) url else baseUrl.trimEnd('/') + "/" + url.trimStart('/')
        return absolute + (if (absolute.contains('?')) "&" else "?") + "token=" + token
    }
}
