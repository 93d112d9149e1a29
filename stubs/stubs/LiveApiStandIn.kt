// Stand-in for the live API behind NativeLiveFetch (https://service.example/), which can't be had
// here: an HTTPS server on 127.0.0.1:443 answering GET /api/live?mode=native&ref=<ref> from the
// rooms its caller registers. Its certificate, CN and SAN service.example, is made at start.
package stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

class LiveApiStandIn(private val memberCookie: String) : AutoCloseable {
    private class Room(val address: String, val format: String, val membersOnly: Boolean)

    private val rooms = ConcurrentHashMap<String, Room>()
    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)

    /** Trusts the stand-in's certificate and serves it. */
    val sslContext: SSLContext

    init {
        val password = "stand-in".toCharArray()
        val store = File(Files.createTempDirectory("live-api").toFile(), "keys.p12")
        val keytool = ProcessBuilder(
            File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-alias", "service",
            "-keyalg", "RSA", "-dname", "CN=service.example", "-ext", "SAN=dns:service.example",
            "-validity", "2", "-storetype", "PKCS12", "-keystore", store.path,
            "-storepass", String(password), "-keypass", String(password)
        ).redirectErrorStream(true).start()
        check(keytool.waitFor() == 0) { keytool.inputStream.bufferedReader().readText() }
        val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, password) } }
        val trusted = KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry("service", keys.getCertificate("service"))
        }
        sslContext = SSLContext.getInstance("TLS").apply {
            init(
                KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }.keyManagers,
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(trusted) }.trustManagers,
                null
            )
        }
        server.httpsConfigurator = HttpsConfigurator(sslContext)
        server.createContext("/api/live") { exchange ->
            val ref = Regex("mode=native&ref=([a-f0-9]{32})").matchEntire(exchange.requestURI.rawQuery.orEmpty())?.groupValues?.get(1)
            val room = ref?.let { rooms[it] }
            val cookies = exchange.requestHeaders.getFirst("Cookie").orEmpty().split(";").map { it.trim() }
            val (status, body) = when {
                exchange.requestMethod != "GET" -> 405 to ""
                room == null -> 410 to ""
                room.membersOnly && memberCookie !in cookies -> 401 to ""
                else -> 200 to JSONObject().put("v", 1).put("address", room.address).put("format", room.format).toString()
            }
            val bytes = body.toByteArray()
            exchange.responseHeaders.set("Content-Type", "application/json")
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    fun register(ref: String, address: String, format: String, membersOnly: Boolean = false) {
        rooms[ref] = Room(address, format, membersOnly)
    }

    override fun close() = server.stop(0)
}
