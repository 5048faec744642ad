/*
 * Tests the retry back-off and the status parser without Android. status wraps sources under
 * icestats.source, either as one object or as an array, and source builds an entry whose listenurl
 * ends in /stream by default. The parser must pick that entry, split its title into title and
 * artist, drop placeholder titles and repair mis-decoded Cyrillic.
 */
package ru.nortetia.radio

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import ru.nortetia.radio.data.TrackMetadata
import ru.nortetia.radio.data.TrackMetadataParser
import ru.nortetia.radio.playback.RetryPolicy

/** The rules that now playing and outage recovery rest on: the retry backoff and the status parser. */
class RulesTest {
    @Test
    fun retryBackoffStepsCapAndGiveUp() {
        // Attempts 0 to 6 double from 1 000 ms, but attempt 4 gives 15 000 rather than 16 000, and
        // from attempt 5 the delay stays at 30 000.
        assertEquals(listOf(1_000L, 2_000L, 4_000L, 8_000L, 15_000L, 30_000L, 30_000L),
            (0..6).map { RetryPolicy.delayMs(it, 0) })
        assertEquals(1_000L, RetryPolicy.delayMs(-1, 0))
        // Never past the five minutes.
        assertEquals(10_000L, RetryPolicy.delayMs(9, 290_000))
        // With 290 000 ms already spent, attempt 9's 30 000 is cut to the 10 000 left of 300 000;
        // with 300 000 spent nothing is left and null means give up.
        assertNull(RetryPolicy.delayMs(0, 300_000))
    }

    private fun status(vararg sources: Any, single: Boolean = false): String {
        val source: Any = if (single) sources.single() else JSONArray(sources.toList())
        return JSONObject().put("icestats", JSONObject().put("source", source)).toString()
    }

    private fun source(title: String, listenurl: String = "http://stream-host.example:8000/stream") =
        JSONObject().put("listenurl", listenurl).put("title", title)

    @Test
    fun parserPicksTheStreamSource() {
        assertEquals(TrackMetadata("Беспечный ангел", "Ария"),
            TrackMetadataParser.parse(status(source("Ария - Беспечный ангел"), single = true)))
        assertEquals(TrackMetadata("B", "A"), TrackMetadataParser.parse(
            status("text", source("X - Y", "http://host/other"), source("X - Y", "::bad"), source("A - B"))))
        // Only /stream matches, not a path that merely starts with it.
        assertNull(TrackMetadataParser.parse(status(source("A - B", "http://host/stream2"))))
        // Without icestats there is no source, so the result is null.
        assertNull(TrackMetadataParser.parse("{}"))
    }

    @Test
    fun parserTitlesAndSeparator() {
        // Blank titles and these placeholders, in the casings shown, give no metadata at all.
        for (title in listOf("", "   ", "Unknown", "undefined", "NULL")) {
            assertNull(title, TrackMetadataParser.parse(status(source(title))))
        }
        // The title is trimmed and split at the first " - ": the artist is A and the title keeps
        // "B - C".
        assertEquals(TrackMetadata("B - C", "A"), TrackMetadataParser.parse(status(source(" A - B - C "))))
        // After trimming, " - B" becomes "- B" and "A - " becomes "A -"; neither holds " - ", so
        // the whole text is the title and the artist is null.
        assertEquals(TrackMetadata("- B", null), TrackMetadataParser.parse(status(source(" - B"))))
        assertEquals(TrackMetadata("A -", null), TrackMetadataParser.parse(status(source("A - "))))
        assertEquals(TrackMetadata("Новости", null), TrackMetadataParser.parse(status(source("Новости"))))
    }

    @Test
    fun mojibakeRepairedOnlyWhenItGivesCyrillic() {
        // The UTF-8 bytes read as Latin-1 give mojibake, which repair turns back into Cyrillic.
        val mojibake = String("Ария".toByteArray(), Charsets.ISO_8859_1)
        assertEquals("Ария", TrackMetadataParser.repairEncoding(mojibake))
        assertEquals(TrackMetadata("Ария", null), TrackMetadataParser.parse(status(source(mojibake))))
        // Not valid UTF-8, or a char above 0xFF: left as is.
        for (kept in listOf("Ð", "Ðx€", "Ñ" + String("é".toByteArray(), Charsets.ISO_8859_1), "Ñ ok")) {
            assertEquals(kept, TrackMetadataParser.repairEncoding(kept))
        }
    }
}
