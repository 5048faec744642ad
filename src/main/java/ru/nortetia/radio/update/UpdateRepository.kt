/*
 * Fetches an update manifest over HTTP, downloads the APK it describes into the app cache, and
 * checks that file before returning it. Both latest() and download() open connections through
 * connect(), which accepts only a 200 response, and each caller disconnects in a finally block.
 * download() reuses a cached APK when verifyReady accepts it. Otherwise it clears the updates
 * directory, streams into download.part, runs verifyPackage and renames the result into place.
 * verifyReady recomputes size and SHA-256 and then runs the same verifyPackage check.
 */
package ru.nortetia.radio.update

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.pm.PackageInfoCompat
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

class UpdateRepository(private val context: Context) {

    suspend fun latest(): UpdateRelease = withTimeout(30_000) { withContext(Dispatchers.IO) {
        val manifest = connect(UpdateRelease.MANIFEST_URL)
        try {
            // Drops media-type parameters, so "application/json; charset=utf-8" passes. A missing
            // header becomes an empty string and is rejected.
            val type = manifest.contentType.orEmpty().substringBefore(';').trim().lowercase()
            if (type != "application/json") throw IOException("Update manifest is not JSON")
            // Caps the body at 65536 bytes. The ensureActive callback lets cancellation or the
            // 30-second timeout stop the read between chunks.
            val body = manifest.inputStream.use { input ->
                readBytesBounded(input, 65536) { coroutineContext.ensureActive() }
            }
            // Kotlin's String(ByteArray) decodes as UTF-8.
            UpdateRelease.parse(String(body))
        } finally {
            manifest.disconnect()
        }
    } }

    suspend fun download(
        release: UpdateRelease,
        progress: (Int?) -> Unit,
    ): File = withTimeout(600_000) { withContext(Dispatchers.IO) {
        val directory = File(context.cacheDir, "updates").apply { mkdirs() }
        val target = File(directory, "app-${release.versionCode}.apk")
        // The cached file is named by versionCode and is reused only if the full size, hash and
        // package check passes. In that case progress jumps straight to 100.
        if (target.isFile) {
            try {
                verifyReady(target, release)
                progress(100)
                return@withContext target
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                // Recreate an interrupted, corrupt, or signature-mismatched APK below.
            }
        }
        // Deletes every file in the updates directory before writing, including APKs for other
        // versions and any stale partial file.
        directory.listFiles()?.forEach { it.delete() }
        val partial = File(directory, "download.part")
        val connection = connect(release.apkUrl)
        try {
            val declaredSize = connection.contentLengthLong
            // A value of -1 means the length is unknown, so the check is skipped. If the server
            // declares 1000 bytes but sizeBytes is 1200, it fails before reading.
            if (declaredSize >= 0 && declaredSize != release.sizeBytes) throw IOException("Unexpected APK size")
            connection.inputStream.use { input ->
                partial.outputStream().use { output ->
                    ApkDownload.copyVerified(input, output, release.sizeBytes, release.sha256,
                        { coroutineContext.ensureActive() }, progress)
                }
            }
            verifyPackage(partial, release)
            // Checked before the rename so that a cancelled download never becomes the cached
            // target.
            coroutineContext.ensureActive()
            if (!partial.renameTo(target)) throw IOException("Cannot save APK")
            target
        } finally {
            connection.disconnect()
            // After a successful rename the partial file no longer exists, so this only removes
            // leftovers from failed attempts.
            partial.delete()
        }
    } }

    suspend fun verifyReady(apk: File, release: UpdateRelease) = withContext(Dispatchers.IO) {
        // This cheap length check runs before the full hash is read.
        if (apk.length() != release.sizeBytes) throw IOException("APK is no longer available")
        val digest = MessageDigest.getInstance("SHA-256")
        apk.inputStream().use { input ->
            val buffer = ByteArray(32 * 1024)
            while (true) {
                coroutineContext.ensureActive()
                val count = input.read(buffer)
                if (count < 0) break
                digest.update(buffer, 0, count)
            }
        }
        // Produces lowercase hex, so a match requires release.sha256 to be lowercase too.
        val actual = digest.digest().joinToString("") { "%02x".format(it) }
        if (actual != release.sha256) throw IOException("APK checksum mismatch")
        verifyPackage(apk, release)
    }

    private fun verifyPackage(apk: File, release: UpdateRelease) {
        val packageManager = context.packageManager
        val archiveFlags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        }
        val archive = packageManager.getPackageArchiveInfo(apk.absolutePath, archiveFlags)
            ?: throw IOException("Invalid APK")
        val installed = packageManager.getPackageInfo(context.packageName, archiveFlags)
        // Rejects the APK unless it has this package name, exactly the release versionCode and
        // versionName, is newer than the installed build, and has a minSdk the device meets. A
        // missing applicationInfo counts as Int.MAX_VALUE and fails.
        if (archive.packageName != context.packageName || PackageInfoCompat.getLongVersionCode(archive) != release.versionCode.toLong() ||
            !release.isNewerThan(PackageInfoCompat.getLongVersionCode(installed)) || archive.versionName != release.versionName ||
            (archive.applicationInfo?.minSdkVersion ?: Int.MAX_VALUE) > Build.VERSION.SDK_INT) {
            throw IOException("Incompatible APK")
        }
        val installedSigners = signers(installed)
        // The sets must be equal in full, ignoring order. An empty installed set always fails.
        if (installedSigners.isEmpty() || installedSigners != signers(archive)) {
            throw IOException("APK signing key differs")
        }
    }

    private fun signers(info: PackageInfo): Set<String> {
        val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.signingInfo?.apkContentsSigners
        } else {
            @Suppress("DEPRECATION") info.signatures
        } ?: emptyArray()
        return signatures.map { it.toCharsString() }.toSet()
    }

    private fun connect(url: String): HttpURLConnection {
        UpdateRelease.trustedUrl(url)
        return (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 12_000
            readTimeout = 20_000
            // Redirects are not followed, so any 3xx response fails the 200 check.
            instanceFollowRedirects = false
            useCaches = false
            // Asks for uncompressed bytes so that Content-Length can be compared with sizeBytes.
            setRequestProperty("Accept-Encoding", "identity")
            setRequestProperty("Cache-Control", "no-cache")
            try {
                // Reading responseCode sends the request. Any failure disconnects before
                // rethrowing, because the caller's finally block is never reached.
                if (responseCode != HttpURLConnection.HTTP_OK) throw IOException("Update HTTP $responseCode")
            } catch (error: Exception) {
                disconnect()
                throw error
            }
        }
    }

    private fun readBytesBounded(
        input: java.io.InputStream,
        limit: Int,
        ensureActive: () -> Unit,
    ): ByteArray {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(4 * 1024)
        while (true) {
            ensureActive()
            val count = input.read(buffer)
            if (count < 0) break
            // Checked before writing, so the buffer never exceeds the limit. For example, 63488
            // buffered bytes plus 4096 more would throw.
            if (output.size() + count > limit) throw IOException("Manifest too large")
            output.write(buffer, 0, count)
        }
        return output.toByteArray()
    }
}
