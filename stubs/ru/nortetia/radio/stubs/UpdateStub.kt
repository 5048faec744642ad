/*
 * Stand-in for the app's update server (not part of the app), started by the app host and the
 * tests: on UpdateRelease.MANIFEST_URL's host, /app/latest.json is the manifest of the release
 * currently published, computed from the APK file it serves, and /app/<file name> is that file.
 * With no release published the manifest answers 404.
 */
package ru.nortetia.radio.stubs

import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.security.MessageDigest
import org.json.JSONObject

class UpdateStub : AutoCloseable {
    @Volatile private var published: Pair<JSONObject, File>? = null

    private val server = httpsServer("127.0.0.2").apply {
        createContext("/app/", ::serve)
        start()
    }

    fun publish(versionCode: Long, versionName: String, minSdk: Int, apk: File, notes: String = "") {
        val bytes = apk.readBytes()
        val sha256 = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        published = JSONObject().put("schemaVersion", 1).put("applicationId", "ru.nortetia.radio")
            .put("versionCode", versionCode).put("versionName", versionName)
            .put("apkUrl", "https://radio-updates.example/app/${apk.name}").put("sha256", sha256)
            .put("sizeBytes", bytes.size).put("minSdk", minSdk).put("notes", notes) to apk
    }

    private fun serve(exchange: HttpExchange) = exchange.use {
        val (manifest, apk) = published ?: return it.sendResponseHeaders(404, -1)
        val (type, body) = when (it.requestURI.path) {
            "/app/latest.json" -> "application/json; charset=utf-8" to manifest.toString().toByteArray()
            "/app/${apk.name}" -> "application/vnd.android.package-archive" to apk.readBytes()
            else -> return it.sendResponseHeaders(404, -1)
        }
        it.responseHeaders["Content-Type"] = type
        it.sendResponseHeaders(200, body.size.toLong())
        it.responseBody.write(body)
    }

    override fun close() = server.stop(0)
}
