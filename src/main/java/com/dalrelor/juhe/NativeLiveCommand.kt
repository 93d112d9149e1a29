/*
 * Holds a validated open or close command; close carries no path.
 */
package com.dalrelor.juhe

internal data class NativeLiveCommand(
    val op: String,
    val id: String,
    val path: String?,
    val title: String = "直播间"
)
