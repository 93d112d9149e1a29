/*
 * Phases that StartupLoadState moves a startup load through.
 */
package com.dalrelor.juhe

enum class StartupPhase {
    IDLE,
    LOADING,
    TIMED_OUT,
    FAILED,
    READY,
    DESTROYED,
}
