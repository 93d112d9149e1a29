/*
 * Operations a page message can request from the player.
 */
package com.dalrelor.juhe

enum class PlayerDeviceOp { ACTIVATE, BEGIN_BRIGHTNESS, SET_BRIGHTNESS, END_BRIGHTNESS, SET_VOLUME, DEACTIVATE }
