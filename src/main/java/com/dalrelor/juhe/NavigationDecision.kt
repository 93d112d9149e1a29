/*
 * Outcome of NavigationPolicy.decide for a requested URL.
 */
package com.dalrelor.juhe

enum class NavigationDecision { INTERNAL, EXTERNAL, BLOCK }
