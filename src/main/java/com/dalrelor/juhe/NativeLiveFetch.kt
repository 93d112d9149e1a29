/*
 * Fetches one JSON object over HTTP on the calling thread. Another thread may call cancel, which
 * sets a volatile flag and interrupts the recorded worker. Failures surface as
 * NativeLiveFetchException codes: network, membership, expired, unsupported or cancelled. Once
 * cancelled, every later read throws at once.
 */
package com.dalrelor.juhe

import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL

internal class NativeLiveFetch {
    @Volatile var cancelled = false
        private set
    @Volatile private var worker: Thread? = null

    fun cancel() {
        cancelled = true
        worker?.interrupt()
    }

    fun read(path: String, cookie: String): JSONObject {
        if (cancelled) throw NativeLiveFetchException("cancelled")
        // Recorded so that cancel can interrupt a blocked read; it is cleared in finally.
        worker = Thread.currentThread()
        val connection = URL(URL("https://service.example/"), path).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 8_000
            connection.readTimeout = 8_000
            // Redirects are not followed, so a 3xx response ends up as network.
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.setRequestProperty("Accept", "application/json")
            if (cookie.isNotEmpty()) connection.setRequestProperty("Cookie", cookie)
            if (connection.responseCode != 200) {
                throw NativeLiveFetchException(
                    when (connection.responseCode) {
                        401, 403 -> "membership"
                        410 -> "expired"
                        422 -> "unsupported"
                        else -> "network"
                    }
                )
            }
            val bytes = connection.inputStream.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(1024)
                while (!cancelled) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    // Bodies over 12 KiB are refused; for example 12,000 bytes plus a 1,024-byte
                    // chunk gives 13,024, which is above 12,288, so it throws.
                    if (output.size() + read > 12 * 1024) throw NativeLiveFetchException("network")
                    output.write(buffer, 0, read)
                }
                output.toByteArray()
            }
            // The loop exits quietly on cancel, so a partial body is rejected here instead of
            // being parsed.
            if (cancelled) throw NativeLiveFetchException("cancelled")
            return JSONObject(String(bytes, Charsets.UTF_8))
        } finally {
            worker = null
            connection.disconnect()
        }
    }
}
