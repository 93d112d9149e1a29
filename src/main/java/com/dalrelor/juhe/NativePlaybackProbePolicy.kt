/*
 * Checks playback addresses before native probing. isDeviceSupported gates RTMP on the device page
 * size. validate turns a raw address and a format name into a NativePlaybackProbeRequest, or null.
 * It accepts only https and rtmp URIs that have a host and carry no user info or fragment, and
 * takes the MIME type from the format, or from the path extension for AUTO.
 */
package com.dalrelor.juhe

import java.net.URI
import java.util.Locale

object NativePlaybackProbePolicy {
    @JvmStatic
    fun isDeviceSupported(address: String, pageSize: Long): Boolean {
        // Any scheme other than rtmp passes whatever the page size is.
        val scheme = URI(address).scheme.lowercase(Locale.ROOT)
        // RTMP playback is only allowed on 4 KiB or 16 KiB memory pages
        return scheme != "rtmp" || pageSize == 4_096L || pageSize == 16_384L
    }

    @JvmStatic
    fun validate(raw: String, format: String): NativePlaybackProbeRequest? {
        val address = raw.trim()
        if (address.isEmpty() || address.length > 8_192) return null
        if (address.any { character -> character.code < 0x20 || character.code == 0x7F }) return null
        val uri = runCatching { URI(address) }.getOrNull() ?: return null
        val scheme = uri.scheme?.lowercase(Locale.ROOT) ?: return null
        if (scheme !in setOf("https", "rtmp")) return null
        if (uri.host.isNullOrBlank() || uri.rawUserInfo != null || uri.rawFragment != null) return null
        if (uri.port < -1 || uri.port > 65_535) return null
        if (format !in setOf("AUTO", "HLS", "FLV", "MP4")) return null
        if (scheme == "rtmp" && format !in setOf("AUTO", "FLV")) return null
        val mimeType = if (scheme == "rtmp") {
            "video/x-flv"
        } else {
            when (format) {
                "FLV" -> "video/x-flv"
                "HLS" -> "application/x-mpegURL"
                "MP4" -> "video/mp4"
                else -> {
                    // AUTO: infer the type from the path extension
                    val path = uri.path.orEmpty()
                    when {
                        path.endsWith(".m3u8", ignoreCase = true) -> "application/x-mpegURL"
                        path.endsWith(".flv", ignoreCase = true) -> "video/x-flv"
                        path.endsWith(".mp4", ignoreCase = true) -> "video/mp4"
                        else -> null
                    }
                }
            }
        }
        return NativePlaybackProbeRequest(address, mimeType)
    }
}
