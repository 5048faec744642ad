package ru.nortetia.radio

import android.content.Intent
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.nortetia.radio.host.Device

/** J1 open the app, J6 the about sheet: through MainActivity as the app joins it. */
@RunWith(RobolectricTestRunner::class)
class ScreenTest {
    private val device = Device()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: TestRule = RuleChain.outerRule(device).around(compose)

    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun screenShowsStationAndButtonFollowsConnection() {
        compose.onNodeWithText("ТАВРИДА\nСЕГОДНЯ").assertExists()
        compose.onNodeWithText("ПРЯМОЙ ЭФИР").assertExists()
        waitForText("Слушать радио")
        compose.onNodeWithContentDescription("Слушать радио").assertIsEnabled()
        // The service goes away: the controller disconnects and the button offers a retry.
        device.service.destroy()
        waitForText("Повторить")
        compose.onNodeWithText("Плеер отключён. Нажмите, чтобы подключить.").assertExists()
    }

    @Test
    fun infoButtonOpensSheetWithVersionAndSite() {
        compose.onNodeWithContentDescription("О радиостанции").performClick()
        compose.onNodeWithText("nortetia·radio  /  Версия 0.1.1").assertExists()
        compose.onNodeWithText("Перейти на сайт").performClick()
        val opened = device.startedActivities().single()
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://station.example/", opened.dataString)
    }
}
