package ru.nortetia.radio

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import ru.nortetia.radio.host.Device

/** MainActivity on the app host's device, as the app starts. */
abstract class AppTest {
    protected val device = Device()
    protected val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: TestRule = RuleChain.outerRule(device).around(compose)

    protected fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    protected fun waitFor(text: String) {
        repeat(100) {
            if (shows(text)) return
            device.run(200)
        }
        fail("\"$text\" is not shown")
    }
}
