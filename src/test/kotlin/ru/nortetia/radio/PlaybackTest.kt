package ru.nortetia.radio

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.nortetia.radio.host.Device
import ru.nortetia.radio.host.tap

/** J2–J5: RadioConnection, RadioPlaybackService and the station's stand-in, as the app joins them. */
@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    private val device = Device()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: TestRule = RuleChain.outerRule(device).around(compose)

    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(text: String) {
        repeat(100) {
            if (shows(text)) return
            device.run(200)
        }
        fail("\"$text\" is not shown")
    }

    private fun listen() {
        waitFor("Слушать радио")
        assertTrue(compose.tap("Слушать радио"))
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
        val notification = device.notifications().single()
        assertEquals("radio_playback", notification.channelId)
        assertTrue(device.press("Pause"))
        waitFor("Слушать радио")
    }
}
