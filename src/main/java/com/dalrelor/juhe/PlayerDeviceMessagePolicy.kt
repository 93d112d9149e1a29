/*
 * Turns a field map from the web page into a PlayerDeviceCommand and returns null at the first
 * broken rule. Unknown keys are refused. The session id must be a canonical UUID and, except for
 * activate, must equal the active session. The requestId and value rules depend on the op.
 */
package com.dalrelor.juhe

import java.util.UUID

object PlayerDeviceMessagePolicy {
    private val allowedFields = setOf("v", "sessionId", "requestId", "op", "value")

    fun validate(fields: Map<String, Any?>, activeSessionId: String?): PlayerDeviceCommand? {
        // The comparison needs an Int 1, so a Long 1 or a Double 1.0 is rejected.
        if (!allowedFields.containsAll(fields.keys) || fields["v"] != 1) return null
        val sessionId = fields["sessionId"] as? String ?: return null
        // Only canonical UUID strings are accepted as session ids
        if (runCatching { UUID.fromString(sessionId).toString() }.getOrNull() != sessionId) return null
        val op = when (fields["op"] as? String ?: return null) {
            "activate" -> PlayerDeviceOp.ACTIVATE
            "beginBrightness" -> PlayerDeviceOp.BEGIN_BRIGHTNESS
            "setBrightness" -> PlayerDeviceOp.SET_BRIGHTNESS
            "endBrightness" -> PlayerDeviceOp.END_BRIGHTNESS
            "setVolume" -> PlayerDeviceOp.SET_VOLUME
            "deactivate" -> PlayerDeviceOp.DEACTIVATE
            else -> return null
        }
        if (op != PlayerDeviceOp.ACTIVATE && sessionId != activeSessionId) return null
        val requestId = when (val rawRequestId = fields["requestId"]) {
            null -> null
            is Byte, is Short, is Int, is Long -> rawRequestId.toLong()
            else -> return null
        }
        // Ids run from 1 to 2^53 - 1, the largest integer a JavaScript number holds exactly. Only
        // END_BRIGHTNESS and DEACTIVATE may omit one.
        if (requestId != null && requestId !in 1L..MAX_SAFE_INTEGER) return null
        if (requestId == null && op != PlayerDeviceOp.END_BRIGHTNESS && op != PlayerDeviceOp.DEACTIVATE) return null
        val hasValue = fields.containsKey("value")
        val value = (fields["value"] as? Number)?.toDouble()
        // The two set ops need a finite value in 0..1, and an Int 1 becomes 1.0. Any other op
        // rejects a value key, even one mapped to null.
        when (op) {
            PlayerDeviceOp.SET_BRIGHTNESS, PlayerDeviceOp.SET_VOLUME -> if (value == null || !value.isFinite() || value !in 0.0..1.0) return null
            else -> if (hasValue) return null
        }
        return PlayerDeviceCommand(op, sessionId, requestId, value)
    }

    private const val MAX_SAFE_INTEGER = 9_007_199_254_740_991L
}
