/*
 * Stand-in for the station's Icecast server (not part of the app), started by the app host and the
 * tests: on the stream host, an endless MPEG-1 Layer III stream sent at real-time pace; on the
 * station's host, the Icecast status JSON built on each request from the title currently set.
 * Host names reach this machine through stubs/hosts; HTTPS uses the certificate the build makes.
 */
package ru.nortetia.radio.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

class StationStub : AutoCloseable {
    /** The current title, as the station's encoder reports it ("artist - title"). */
    @Volatile var title = ""
    /** Off: open streams end and new requests are refused. */
    @Volatile var streaming = true

    private val stream = HttpServer.create(InetSocketAddress("127.0.0.1", 8000), 0).apply {
        executor = threads
        createContext("/stream", ::stream)
        start()
    }
    private val status = httpsServer("127.0.0.1").apply {
        createContext("/api/status", ::status)
        start()
    }

    private fun stream(exchange: HttpExchange) = exchange.use {
        if (!streaming) return it.sendResponseHeaders(503, -1)
        it.responseHeaders["Content-Type"] = "audio/mpeg"
        it.sendResponseHeaders(200, 0)
        // 128 kbit/s, 44.1 kHz joint stereo: 417 bytes and 1152 samples a frame.
        val frame = ByteArray(417).also { header -> listOf(0xFF, 0xFB, 0x90, 0x64).forEachIndexed { i, b -> header[i] = b.toByte() } }
        val started = System.nanoTime()
        var sent = 0L
        try {
            while (streaming) {
                it.responseBody.write(frame)
                it.responseBody.flush()
                sent++
                // Like Icecast's burst on connect, the first 40 KB (2.5 s, what the player waits for) go at once.
                val ahead = (sent - 96) * 1152 * 1_000_000_000L / 44_100 - (System.nanoTime() - started)
                if (ahead > 0) Thread.sleep(ahead / 1_000_000)
            }
        } catch (_: IOException) {
            // The listener went away.
        }
    }

    private fun status(exchange: HttpExchange) = exchange.use {
        val source = JSONObject().put("listenurl", "http://stream-host.example:8000/stream").put("title", title)
        val body = JSONObject().put("icestats", JSONObject().put("source", source)).toString().toByteArray()
        it.responseHeaders["Content-Type"] = "application/json"
        it.sendResponseHeaders(200, body.size.toLong())
        it.responseBody.write(body)
    }

    override fun close() {
        stream.stop(0)
        status.stop(0)
    }
}

internal val threads = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }

/** A file that the build made for the stand-ins, beside the trust store of the run. */
fun stubFile(name: String): File = File(System.getProperty("javax.net.ssl.trustStore")).resolveSibling(name)

/** An HTTPS server on port 443 of [address], with the key the build made for the stand-ins. */
internal fun httpsServer(address: String): HttpsServer {
    val password = "changeit".toCharArray()
    val keys = KeyStore.getInstance("PKCS12").apply {
        stubFile("server.p12").inputStream().use { load(it, password) }
    }
    val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
    val tls = SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) }
    return HttpsServer.create(InetSocketAddress(address, 443), 0).apply {
        httpsConfigurator = HttpsConfigurator(tls)
        executor = threads
    }
}
