/*
 * Describes one app release parsed from a JSON manifest, checking every field before it is built.
 * parse fails through require, which throws IllegalArgumentException, and through JSONObject when
 * a key is missing. trustedUrl pins where the APK may come from, and MAX_APK_BYTES also caps the
 * download copy.
 */
package ru.nortetia.radio.update

import java.net.URI
import org.json.JSONObject

data class UpdateRelease(val versionCode: Int, val versionName: String, val apkUrl: String, val sha256: String, val sizeBytes: Long, val minSdk: Int, val notes: String) {
    /**
     * The installed code is a Long, so it is compared directly with no narrowing.
     */
    fun isNewerThan(installedCode: Long) = versionCode > installedCode
    companion object {
        const val MANIFEST_URL = "https://radio-updates.example/app/latest.json"
        const val MAX_APK_BYTES = 150L * 1024 * 1024

        fun parse(json: String): UpdateRelease {
            // strictLong rejects strings and fractions, so "5" or 5.0 fails; versionCode must fit
            // in a positive Int because it is narrowed with toInt below.
            val data = JSONObject(json); require(data.strictLong("schemaVersion") == 1L); require(data.getString("applicationId") == "ru.nortetia.radio"); val code = data.strictLong("versionCode"); require(code in 1..Int.MAX_VALUE.toLong())
            // The path must name a .apk file under /app/ and use only letters, digits, underscore,
            // dot, slash and hyphen.
            val name = data.getString("versionName"); require(name.isNotBlank() && name.length <= 40 && name.none(Char::isISOControl)); val url = data.getString("apkUrl"); val uri = trustedUrl(url); require(uri.path.matches(Regex("/app/[A-Za-z0-9_./-]+\\.apk")))
            // The hash is lowercased before matching, so uppercase hex in the manifest is
            // accepted.
            val hash = data.getString("sha256").lowercase(); require(hash.matches(Regex("[a-f0-9]{64}"))); val size = data.strictLong("sizeBytes"); require(size in 1..MAX_APK_BYTES); val minSdk = data.strictLong("minSdk"); require(minSdk in 26..1000)
            // Notes are optional and default to empty; more than 1500 characters fails.
            val notes = if (data.has("notes")) data.getString("notes") else ""; require(notes.length <= 1500)
            return UpdateRelease(code.toInt(), name, url, hash, size, minSdk.toInt(), notes)
        }

        // Accepts only plain HTTPS URLs on the update host under /app/, with no user info, query, fragment or path tricks
        internal fun trustedUrl(url: String): URI { val uri = URI(url); require(uri.scheme == "https" && uri.host == "radio-updates.example"); require(uri.port == -1 || uri.port == 443); require(uri.userInfo == null && uri.fragment == null && uri.query == null); require(uri.normalize() == uri && uri.rawPath == uri.path && uri.path.startsWith("/app/")); return uri }

        // Reads a JSON number that must be integral; strings and fractional values are rejected
        private fun JSONObject.strictLong(key: String): Long { val value = get(key); require(value is Number); return requireNotNull(value.toString().toLongOrNull()) }
    }
}
