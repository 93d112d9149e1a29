/*
 * Decides whether two URL strings name the same document, ignoring any fragment.
 */
package com.dalrelor.juhe

import java.net.URI

object StartupDocumentPolicy {
    fun isSameDocument(expectedUrl: String?, currentUrl: String?): Boolean {
        // A null or unparseable URL on either side gives false.
        val expected = expectedUrl?.toUriOrNull() ?: return false
        val current = currentUrl?.toUriOrNull() ?: return false
        // Scheme and host ignore case, but path and query compare raw. A percent-encoding
        // difference is a mismatch, and an absent port (-1) differs from an explicit 443.
        return expected.scheme.equals(current.scheme, ignoreCase = true) &&
            expected.userInfo == current.userInfo &&
            expected.host.equals(current.host, ignoreCase = true) &&
            expected.port == current.port &&
            expected.rawPath == current.rawPath &&
            expected.rawQuery == current.rawQuery
    }

    private fun String.toUriOrNull(): URI? = runCatching { URI(this) }.getOrNull()
}
