/*
 * Lists the three outcomes a back press can resolve to.
 */
package com.dalrelor.juhe

internal enum class BackAction { EXIT_FULLSCREEN, WEB_BACK, CONFIRM_EXIT }
