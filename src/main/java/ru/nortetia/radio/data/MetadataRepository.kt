/*
 * Fetches the status JSON over HTTP on the IO dispatcher, hands the body to TrackMetadataParser,
 * and returns its parsed track or null. A non-200 response or a body over the size cap throws
 * IllegalArgumentException from require, which reaches the caller. The finally block disconnects
 * the connection both on success and on failure.
 */
package ru.nortetia.radio.data

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MetadataRepository {
    /*
     * Запрашивает короткий JSON состояния и разбирает из него текущий трек.
     * Размер ответа ограничен 128 КБ.
     */
    suspend fun currentTrack(): TrackMetadata? = withContext(Dispatchers.IO) {
        val connection = URL(Station.STATUS_URL).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 8_000
            connection.readTimeout = 8_000
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("User-Agent", "NortetiaRadio/0.1 Android")

            require(connection.responseCode == HttpURLConnection.HTTP_OK)
            val body = connection.inputStream.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(4096)
                var transferred = 0
                while (true) {
                    val count = input.read(buffer)
                    if (count < 0) break
                    transferred += count
                    // The check runs before the write, so a body of exactly 131072 bytes passes,
                    // but any chunk that pushes the total past it throws.
                    require(transferred <= 128 * 1024)
                    output.write(buffer, 0, count)
                }
                output.toByteArray()
            }
            TrackMetadataParser.parse(body.toString(Charsets.UTF_8))
        } finally {
            connection.disconnect()
        }
    }
}
