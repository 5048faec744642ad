package ru.nortetia.radio

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.nortetia.radio.host.tap

/** Listening, now playing, outage recovery and the notification: RadioConnection, RadioPlaybackService and the station's stand-in, as the app joins them. */
@RunWith(RobolectricTestRunner::class)
class PlaybackTest : AppTest() {
    private fun listen() {
        waitFor("Слушать радио")
        assertTrue(compose.tap("Слушать радио"))
        // Text matching is exact, so the label's two leading spaces must stay.
        waitFor("  В ЭФИРЕ")
        assertTrue(shows("Остановить"))
    }

    @Test
    fun playThenStop() {
        listen()
        assertTrue(shows("Вы в эфире. Можно выключить экран."))
        compose.tap("Остановить")
        waitFor("Слушать радио")
        assertTrue(shows("  ТВОЯ ВОЛНА"))
    }

    @Test
    fun titleFromStatusApiReachesScreen() {
        device.station.title = "Ария - Беспечный ангел"
        listen()
        waitFor("Беспечный ангел")
        assertTrue(shows("Ария"))
    }

    @Test
    fun droppedStreamRecoversWhenItReturns() {
        listen()
        device.station.streaming = false
        waitFor("Восстанавливаем эфир…")
        device.station.streaming = true
        waitFor("Вы в эфире. Можно выключить экран.")
    }

    @Test
    fun notificationPauseStopsPlayback() {
        listen()
        // single() fails unless exactly one notification is posted while playing.
        val notification = device.notifications().single()
        assertEquals("radio_playback", notification.channelId)
        // press returns false when no posted action is titled "Pause".
        assertTrue(device.press("Pause"))
        waitFor("Слушать радио")
    }
}
