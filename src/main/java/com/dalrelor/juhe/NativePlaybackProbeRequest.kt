/*
 * Validated probe address with its MIME type, null when unknown.
 */
package com.dalrelor.juhe

data class NativePlaybackProbeRequest(
    val address: String,
    val mimeType: String?,
)
