/*
 * The app host: not part of the app and not a test. Android here is Robolectric, so this file does
 * the device's part and no more: it launches MainActivity, lets the app's MediaController reach
 * RadioPlaybackService, shows the screen as text, delivers taps, runs the clock, and stands in for
 * the activities the app starts. Commands come from standard input, one per line (README).
 */
package ru.nortetia.radio.host

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper
import ru.nortetia.radio.MainActivity
import ru.nortetia.radio.playback.RadioPlaybackService

/** The device around the app: the bound playback service. Tests use it too. */
class Device : ExternalResource() {
    val app: Application get() = ApplicationProvider.getApplicationContext()
    lateinit var service: ServiceController<RadioPlaybackService>

    override fun before() {
        // Robolectric creates no service on bindService: create it and hand its binder on.
        service = Robolectric.buildService(RadioPlaybackService::class.java).create()
        val intent = Intent(MediaSessionService.SERVICE_INTERFACE).setClassName(app, RadioPlaybackService::class.java.name)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
            ComponentName(app, RadioPlaybackService::class.java), service.get().onBind(intent))
    }

    override fun after() {
        service.destroy()
    }

    /** Runs the device for [ms]: the main looper's clock in small steps, other threads in real time. */
    fun run(ms: Long) {
        repeat((ms / 10).toInt()) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
            Thread.sleep(2)
        }
    }

    /** The activities the app started since the last call, as a person would see them open. */
    fun startedActivities(): List<Intent> =
        generateSequence { shadowOf(app).nextStartedActivity }.toList()
}

@RunWith(RobolectricTestRunner::class)
class AppHost {
    private val device = Device()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:org.junit.Rule
    val rules: TestRule = RuleChain.outerRule(device).around(compose)

    @Test
    fun host() {
        while (true) {
            val line = readLine()?.trim() ?: break
            val word = line.substringBefore(' ')
            val rest = line.substringAfter(' ', "")
            when (word) {
                "" -> continue
                "quit" -> break
                "screen" -> screen(compose)
                "tap" -> tap(compose, rest)
                "wait" -> device.run((rest.toDouble() * 1000).toLong())
                "back" -> compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
                "allow-installs" -> shadowOf(device.app.packageManager).setCanRequestPackageInstalls(true)
                else -> println("? unknown command: $line")
            }
            device.run(100)
            for (intent in device.startedActivities()) {
                println("> activity started: action=${intent.action} data=${intent.data} type=${intent.type}")
                // The app goes to the background until `back`.
                compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
            }
        }
    }

    private fun screen(rule: AndroidComposeTestRule<*, *>) {
        rule.waitForIdle()
        println("--- screen")
        rule.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { print(it) }
        println("---")
    }

    private fun print(node: SemanticsNode) {
        val config = node.config
        val parts = listOfNotNull(
            config.getOrNull(SemanticsProperties.Text)?.joinToString(" ")?.replace('\n', ' '),
            config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")?.let { "[$it]" },
            "(disabled)".takeIf { config.contains(SemanticsProperties.Disabled) },
        )
        if (parts.isNotEmpty()) println(parts.joinToString(" "))
        node.children.forEach(::print)
    }

    private fun tap(rule: AndroidComposeTestRule<*, *>, text: String) {
        val nodes = rule.onAllNodes(hasText(text) or hasContentDescription(text))
        if (nodes.fetchSemanticsNodes().isEmpty()) println("? nothing shows \"$text\"")
        else nodes.onFirst().performClick()
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore().run(AppHost::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
