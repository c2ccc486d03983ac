// Stand-in for the live-stream relay a managed playlist points at (its liveStreamProxyBaseUrl);
// not a real relay. It takes /live/<user>/<64-character token>/<pass>/<stream file> and fetches the
// stream from the provider it stands before, /live/<user>/<pass>/<stream file>.
// Tests start it in process on a free port.
package stubs.relay

import com.sun.net.httpserver.HttpServer
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL

class RelayStandIn(private val providerBaseUrl: String) : AutoCloseable {
    private var server: HttpServer? = null

    val baseUrl: String get() = "http://127.0.0.1:${server!!.address.port}"

    /** The relay base of one account, as the licence site hands it out with a managed playlist. */
    fun proxyBaseUrl(user: String, pass: String) = "$baseUrl/live/$user/${"a".repeat(64)}/$pass"

    fun start(): RelayStandIn {
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        http.createContext("/") { exchange ->
            exchange.use {
                val parts = exchange.requestURI.rawPath.trim('/').split('/')
                if (parts.size != 5 || parts[0] != "live" || parts[2].length != 64) {
                    exchange.sendResponseHeaders(403, -1)
                    return@use
                }
                val upstream = URL("$providerBaseUrl/live/${parts[1]}/${parts[3]}/${parts[4]}").openConnection() as HttpURLConnection
                val code = upstream.responseCode
                val bytes = (if (code < 400) upstream.inputStream else upstream.errorStream)?.use { it.readBytes() } ?: ByteArray(0)
                upstream.contentType?.let { exchange.responseHeaders.add("Content-Type", it) }
                exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
                if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
            }
        }
        http.start()
        server = http
        return this
    }

    override fun close() {
        server?.stop(0)
        server = null
    }
}
