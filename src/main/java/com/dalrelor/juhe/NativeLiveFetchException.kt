/*
 * Failure carrying a short string code in place of a message.
 */
package com.dalrelor.juhe

internal class NativeLiveFetchException(val code: String) : Exception()
