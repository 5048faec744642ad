/*
 * Checks the opening screen and the about sheet through MainActivity. The first test waits for the
 * listen button to be enabled once the controller connects, then destroys the service so the
 * button turns into a retry. The second opens the sheet, checks the version line and follows the
 * site link to a started activity.
 */
package ru.nortetia.radio

import android.content.Intent
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Opening the app and the about sheet: through MainActivity as the app joins it. */
@RunWith(RobolectricTestRunner::class)
class ScreenTest : AppTest() {
    @Test
    fun screenShowsStationAndButtonFollowsConnection() {
        // The station name is one text node with a line break, so the match needs the \n.
        compose.onNodeWithText("ТАВРИДА\nСЕГОДНЯ").assertExists()
        compose.onNodeWithText("ПРЯМОЙ ЭФИР").assertExists()
        waitFor("Слушать радио")
        compose.onNodeWithContentDescription("Слушать радио").assertIsEnabled()
        // The service goes away: the controller disconnects and the button offers a retry.
        device.service.destroy()
        waitFor("Повторить")
        compose.onNodeWithText("Плеер отключён. Нажмите, чтобы подключить.").assertExists()
    }

    @Test
    fun infoButtonOpensSheetWithVersionAndSite() {
        compose.onNodeWithContentDescription("О радиостанции").performClick()
        compose.onNodeWithText("nortetia·radio  /  Версия 0.1.1").assertExists()
        compose.onNodeWithText("Перейти на сайт").performClick()
        // startedActivities drains the queue, so single() means the tap started exactly one
        // activity.
        val opened = device.startedActivities().single()
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://station.example/", opened.dataString)
    }
}
