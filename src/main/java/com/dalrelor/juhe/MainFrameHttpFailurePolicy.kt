/*
 * Maps an HTTP error response to the action the main frame should take.
 */
package com.dalrelor.juhe

object MainFrameHttpFailurePolicy {
    fun classify(
        isMainFrame: Boolean,
        isTrusted: Boolean,
        statusCode: Int,
    ): MainFrameHttpAction = when {
        // Subframe or untrusted responses are ignored before the status is read, so even a 503
        // there gives IGNORE.
        !isMainFrame || !isTrusted -> MainFrameHttpAction.IGNORE
        // Any 5xx, such as 503, means MAINTENANCE, while 404 gives GENERIC_ERROR.
        statusCode in 500..599 -> MainFrameHttpAction.MAINTENANCE
        else -> MainFrameHttpAction.GENERIC_ERROR
    }
}
