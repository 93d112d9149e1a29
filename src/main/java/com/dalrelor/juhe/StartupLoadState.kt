/*
 * Tracks startup as phases guarded by a generation token. start issues a token, and timeout,
 * pageReady and fail act only on the latest token, so callbacks from superseded or destroyed
 * attempts are dropped. The visibility flags follow from the phase.
 */
package com.dalrelor.juhe

class StartupLoadState {
    var phase = StartupPhase.IDLE
        private set

    val overlayVisible: Boolean
        get() = phase == StartupPhase.LOADING || phase == StartupPhase.TIMED_OUT

    val retryVisible: Boolean
        get() = phase == StartupPhase.TIMED_OUT

    private var generation = 0L

    fun start(): Long? {
        // READY and DESTROYED are final. From TIMED_OUT or FAILED, a restart issues a new token.
        if (phase == StartupPhase.READY || phase == StartupPhase.DESTROYED) return null
        generation++
        phase = StartupPhase.LOADING
        return generation
    }

    fun timeout(token: Long): Boolean {
        if (token != generation || phase != StartupPhase.LOADING) return false
        phase = StartupPhase.TIMED_OUT
        return true
    }

    fun pageReady(token: Long): Boolean {
        // A page can still become ready after a timeout, and this clears the retry state.
        if (token != generation || phase !in setOf(StartupPhase.LOADING, StartupPhase.TIMED_OUT)) return false
        phase = StartupPhase.READY
        return true
    }

    fun fail(token: Long): Boolean {
        if (token != generation || phase !in setOf(StartupPhase.LOADING, StartupPhase.TIMED_OUT)) return false
        phase = StartupPhase.FAILED
        return true
    }

    fun destroy() {
        // Incrementing here makes every outstanding token stale.
        generation++
        phase = StartupPhase.DESTROYED
    }
}
