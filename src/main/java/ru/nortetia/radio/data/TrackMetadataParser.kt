/*
 * Reads the status JSON under icestats, picks the source whose listen URL path is /stream, repairs
 * mis-decoded text and splits artist from title. A missing object, no matching source or a
 * placeholder title gives null, but malformed JSON still throws.
 */
package ru.nortetia.radio.data

import java.net.URI
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import org.json.JSONArray
import org.json.JSONObject

object TrackMetadataParser {
    fun parse(json: String): TrackMetadata? {
        val source = JSONObject(json)
            .optJSONObject("icestats")
            ?: return null
        // A single source arrives as an object and several as an array; array entries that are not
        // objects are dropped.
        val streams = when (val value = source.opt("source")) {
            is JSONObject -> listOf(value)
            is JSONArray -> (0 until value.length()).mapNotNull(value::optJSONObject)
            else -> emptyList()
        }
        // Отображаем только тот источник, который проигрывает это приложение.
        val stream = streams.firstOrNull { runCatching { URI(it.optString("listenurl")).path == "/stream" }.getOrDefault(false) }
            ?: return null

        val raw = repairEncoding(stream.optString("title")).trim()
        if (raw.isBlank() || raw.lowercase() in setOf("unknown", "undefined", "null")) return null

        // Заголовок приходит строкой вида `artist - title`.
        val separator = raw.indexOf(" - ")
        // For "Band - Song" the separator is at 4, giving artist "Band" and title "Song"; a
        // separator at index 0 or at the very end keeps the whole string as the title.
        return if (separator > 0 && separator + 3 < raw.length) {
            TrackMetadata(
                title = raw.substring(separator + 3).trim(),
                artist = raw.substring(0, separator).trim(),
            )
        } else {
            TrackMetadata(title = raw, artist = null)
        }
    }

    /**
     * Некоторые заголовки приходят как UTF-8, но прочитаны как ISO-8859-1.
     * Патология отличима: Ð и Ñ почти всегда входят в такие последовательности.
     */
    fun repairEncoding(value: String): String {
        if (value.none { it == 'Ð' || it == 'Ñ' }) return value
        // Any char above 0xFF cannot come from ISO-8859-1 bytes and would be lost on re-encoding.
        if (value.any { it.code > 0xFF }) return value
        return try {
            val strict = Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
            val repaired = strict.decode(ByteBuffer.wrap(value.toByteArray(Charsets.ISO_8859_1))).toString()
            // The repair is kept only if it produces Cyrillic.
            if (repaired.any { it.code in 0x0400..0x04FF }) repaired else value
        } catch (_: CharacterCodingException) {
            value
        }
    }
}
