/*
 * Streams an APK from input to output while capping its size, hashing it with SHA-256 and
 * reporting whole-percent progress, then throws IOException if the download is short or its hash
 * does not match.
 */
package ru.nortetia.radio.update

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest

object ApkDownload {
    fun copyVerified(input: InputStream, output: OutputStream, expectedSize: Long, expectedHash: String, ensureActive: () -> Unit = {}, progress: (Int) -> Unit = {}) { require(expectedSize in 1..UpdateRelease.MAX_APK_BYTES); val digest = MessageDigest.getInstance("SHA-256"); val buffer = ByteArray(32*1024); var copied = 0L; var last = -1
        // The size check runs before writing, so output never receives more than expectedSize
        // bytes; progress fires only when the integer percent changes (for example, 512 KiB of 1
        // MiB reports 50 once).
        while (true) { ensureActive(); val count = input.read(buffer); if (count < 0) break; copied += count; if (copied > expectedSize) throw IOException("APK exceeds declared size"); output.write(buffer, 0, count); digest.update(buffer, 0, count); val percent = ((copied*100)/expectedSize).toInt(); if (percent != last) { last = percent; progress(percent) } }
        if (copied != expectedSize) throw IOException("Incomplete APK"); if (digest.digest().joinToString("") { "%02x".format(it) }.equals(expectedHash, ignoreCase = true).not()) throw IOException("APK checksum mismatch")
    }
}
