/*
 * Checks loosely typed message maps and turns only well-formed ones into typed values: validate
 * yields a NativeLiveCommand, source hands address and format to NativePlaybackProbePolicy, and
 * normalizeTitle cleans display text.
 */
package com.dalrelor.juhe

internal object NativeLiveBridgePolicy {
    @JvmStatic
    fun validate(fields: Map<String, Any?>): NativeLiveCommand? {
        // The version must be numerically 1, so 1 and 1.0 pass but the string "1" does not.
        if ((fields["v"] as? Number)?.toDouble() != 1.0) return null
        val op = fields["op"] as? String ?: return null
        val id = fields["id"] as? String ?: return null
        if (!id.matches(Regex("[a-f0-9]{32}"))) return null
        return when {
            // The key set must match exactly, so any extra or missing key rejects the message.
            op == "close" && fields.keys == setOf("v", "op", "id") -> NativeLiveCommand(op, id, null)
            op == "open" && (fields.keys == setOf("v", "op", "id", "path") || fields.keys == setOf("v", "op", "id", "path", "title")) -> {
                val path = fields["path"] as? String ?: return null
                // The path must be exactly this endpoint with a 32-hex ref and no other query
                // parameters.
                if (!path.matches(Regex("/api/live\\?mode=native&ref=[a-f0-9]{32}"))) return null
                NativeLiveCommand(op, id, path, normalizeTitle(fields["title"]))
            }
            else -> null
        }
    }

    @JvmStatic
    fun normalizeTitle(value: Any?): String {
        val raw = value as? String ?: return "直播间"
        // Runs of whitespace and control characters collapse to one space, and the text is cut to
        // 80 chars; a blank result falls back to the default title.
        val normalized = raw.replace(Regex("[\\s\\p{Z}\\u0000-\\u001f\\u007f-\\u009f\\uFEFF]+"), " ")
            .trim()
            .take(80)
            // Drop a high surrogate left unpaired by the cut
            .let { if (it.lastOrNull()?.isHighSurrogate() == true) it.dropLast(1) else it }
            .trim()
        return normalized.ifEmpty { "直播间" }
    }

    @JvmStatic
    fun source(fields: Map<String, Any?>): NativePlaybackProbeRequest? {
        if ((fields["v"] as? Number)?.toDouble() != 1.0) return null
        val address = fields["address"] as? String ?: return null
        val format = fields["format"] as? String ?: return null
        return NativePlaybackProbePolicy.validate(address, format)
    }
}
