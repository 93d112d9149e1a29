/*
 * Lists the three results a main-frame HTTP failure can map to.
 */
package com.dalrelor.juhe

enum class MainFrameHttpAction {
    IGNORE,
    GENERIC_ERROR,
    MAINTENANCE,
}
