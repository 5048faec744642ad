/*
 * Tests the release manifest parser and the verified copy without Android. manifest builds a valid
 * manifest and applies changes on top of it, where a null value removes the key. copy runs
 * ApkDownload.copyVerified with the data's own size and SHA-256 unless a test overrides one of
 * them. The tests cover what UpdateRelease.parse accepts, normalises and refuses, and how the copy
 * reports progress and fails.
 */
package ru.nortetia.radio

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import ru.nortetia.radio.update.ApkDownload
import ru.nortetia.radio.update.UpdateRelease

/** The rules that update checks and downloads rest on: the release manifest and the verified copy. */
class UpdateRulesTest {
    /**
     * 64 lowercase hex characters, the length of a SHA-256 digest.
     */
    private val hash = "ab".repeat(32)

    private fun manifest(vararg changes: Pair<String, Any?>): String {
        val json = JSONObject().put("schemaVersion", 1).put("applicationId", "ru.nortetia.radio").put("versionCode", 3)
            .put("versionName", "0.1.2").put("apkUrl", "https://radio-updates.example/app/update-3.apk")
            .put("sha256", hash).put("sizeBytes", 1000).put("minSdk", 26).put("notes", "Исправления")
        changes.forEach { (key, value) -> if (value == null) json.remove(key) else json.put(key, value) }
        return json.toString()
    }

    @Test
    fun releaseParsesAndNormalises() {
        assertEquals(UpdateRelease(3, "0.1.2", "https://radio-updates.example/app/update-3.apk", hash, 1000, 26, "Исправления"),
            UpdateRelease.parse(manifest()))
        // An uppercase hash comes back lowercase, missing notes become an empty string, and an
        // explicit :443 port with a deeper path under /app/ is accepted.
        val release = UpdateRelease.parse(manifest("sha256" to hash.uppercase(), "notes" to null,
            "apkUrl" to "https://radio-updates.example:443/app/v/update-3.apk"))
        assertEquals(hash, release.sha256)
        assertEquals("", release.notes)
    }

    @Test
    fun releaseRefusesWhatItsRulesForbid() {
        // Each change is applied alone to an otherwise valid manifest. For example, schemaVersion
        // must be the number 1, not the string "1", and versionCode must be a whole number from 1
        // to Int.MAX_VALUE. versionName must be non-blank, have at most 40 characters and contain
        // no newline. minSdk is refused at 25 and at 1001. apkUrl must use https on
        // radio-updates.example at the default port. It must have no user part, query, fragment or
        // dot segments, even percent-encoded, and must end in .apk under /app/.
        val refused = listOf(
            "schemaVersion" to 2, "schemaVersion" to "1", "applicationId" to "ru.other",
            "versionCode" to 3.5, "versionCode" to 0, "versionCode" to Int.MAX_VALUE + 1L, "versionCode" to null,
            "versionName" to " ", "versionName" to "x".repeat(41), "versionName" to "0.1\n2",
            "sha256" to "ab".repeat(31), "sha256" to "zz".repeat(32),
            "sizeBytes" to 0, "sizeBytes" to UpdateRelease.MAX_APK_BYTES + 1, "sizeBytes" to 10.5,
            "minSdk" to 25, "minSdk" to 1001, "notes" to "x".repeat(1501),
        ) + listOf(
            "http://radio-updates.example/app/a.apk", "https://updates.example/app/a.apk",
            "https://radio-updates.example:8443/app/a.apk", "https://user@radio-updates.example/app/a.apk",
            "https://radio-updates.example/app/a.apk?x=1", "https://radio-updates.example/app/a.apk#x",
            "https://radio-updates.example/app/../a.apk", "https://radio-updates.example/app/%2e%2e/a.apk",
            "https://radio-updates.example/other/a.apk", "https://radio-updates.example/app/a.zip",
            "https://radio-updates.example/app/a%20b.apk",
        ).map { "apkUrl" to it }
        for (change in refused) {
            // Any exception type satisfies the check; the message only names the change that
            // failed.
            assertThrows(change.toString(), Exception::class.java) { UpdateRelease.parse(manifest(change)) }
        }
    }

    private fun copy(data: ByteArray, size: Long = data.size.toLong(), sha: String = sha256(data),
                     input: InputStream = ByteArrayInputStream(data), progress: (Int) -> Unit = {}) =
        ByteArrayOutputStream().also { ApkDownload.copyVerified(input, it, size, sha, progress = progress) }.toByteArray()

    /**
     * Lowercase hex, two digits per byte, as copyVerified receives it by default.
     */
    private fun sha256(data: ByteArray) = MessageDigest.getInstance("SHA-256").digest(data).joinToString("") { "%02x".format(it) }

    @Test
    fun copyVerifiesSizeAndChecksum() {
        val data = ByteArray(200) { it.toByte() }
        val percents = mutableListOf<Int>()
        // One byte a read: each percent is reported once.
        val slow = object : InputStream() {
            val source = ByteArrayInputStream(data)
            override fun read() = source.read()
            // At most one byte per read, so progress is checked at its finest step.
            override fun read(b: ByteArray, off: Int, len: Int) = source.read(b, off, minOf(len, 1))
        }
        assertArrayEquals(data, copy(data, input = slow) { percents += it })
        // 200 bytes give 2 bytes per percent; each value from 0 to 100 is reported exactly once
        // and in order.
        assertEquals((0..100).toList(), percents)
        // The checksum comparison accepts uppercase hex.
        assertArrayEquals(data, copy(data, sha = sha256(data).uppercase()))

        // A declared size of 199 is exceeded by the 200th byte, and 201 is never reached before
        // the stream ends; each failure has its own message.
        assertEquals("APK exceeds declared size", assertThrows(IOException::class.java) { copy(data, size = 199) }.message)
        assertEquals("Incomplete APK", assertThrows(IOException::class.java) { copy(data, size = 201) }.message)
        assertEquals("APK checksum mismatch", assertThrows(IOException::class.java) { copy(data, sha = hash) }.message)
        // An empty file declares size 0, which is refused as an argument error rather than as an
        // IOException.
        assertThrows(IllegalArgumentException::class.java) { copy(ByteArray(0)) }
    }
}
