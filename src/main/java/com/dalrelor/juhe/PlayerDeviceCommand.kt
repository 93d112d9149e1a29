/*
 * Validated message from the web page, built by PlayerDeviceMessagePolicy.
 */
package com.dalrelor.juhe

data class PlayerDeviceCommand(
    val op: PlayerDeviceOp,
    val sessionId: String,
    val requestId: Long?,
    val value: Double?,
)
