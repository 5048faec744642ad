/*
 * The app host: not part of the app and not a test. Android here is Robolectric, so this file does
 * the device's part and no more: it launches MainActivity, lets the app's MediaController reach
 * RadioPlaybackService, shows the screen as text, delivers taps, runs the clock, and stands in for
 * the activities the app starts, the network, the notification shade, an MP3 decoder and the
 * package checks of updates; it starts the station's and the update server's stand-ins. Commands
 * come from standard input, one per line (README).
 */
package ru.nortetia.radio.host

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.media.AudioTrack
import android.media.MediaFormat
import android.net.ConnectivityManager
import android.os.SystemClock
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
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import androidx.media3.common.MimeTypes
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.security.cert.Certificate
import java.util.jar.JarFile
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
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowApplicationPackageManager
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowPackageParser
import org.robolectric.shadows.ShadowSigningInfo
import ru.nortetia.radio.MainActivity
import ru.nortetia.radio.playback.RadioPlaybackService
import ru.nortetia.radio.stubs.StationStub
import ru.nortetia.radio.stubs.UpdateStub
import ru.nortetia.radio.stubs.stubFile

/** The device around the app, and the stand-in servers: the host's and the tests' part. */
class Device : ExternalResource() {
    val app: Application get() = ApplicationProvider.getApplicationContext()
    lateinit var service: ServiceController<RadioPlaybackService>
    lateinit var station: StationStub
    lateinit var updates: UpdateStub
    private var realStart = 0L
    private var clockStart = 0L

    override fun before() {
        station = StationStub()
        updates = UpdateStub()
        // The installed app carries the release key's certificate, as an installed build does.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo = signingInfo(
            KeyStore.getInstance("PKCS12").apply { stubFile("release.p12").inputStream().use { load(it, "changeit".toCharArray()) } }
                .getCertificate("release"))
        realStart = System.nanoTime()
        clockStart = SystemClock.uptimeMillis()
        // A first look-up through stubs/hosts before the player's own (seen flaky without it).
        InetAddress.getByName("stream-host.example")
        shadowOf(app).grantPermissions(Manifest.permission.WAKE_LOCK)
        // An MP3 decoder: it takes each frame and gives 1152 silent stereo samples.
        MediaCodecUtil.clearDecoderInfoCache()
        ShadowMediaCodecList.reset()
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("device.mp3.decoder")
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat().apply { setString(MediaFormat.KEY_MIME, MimeTypes.AUDIO_MPEG) }).build())
            .build())
        ShadowMediaCodec.addDecoder("device.mp3.decoder", ShadowMediaCodec.CodecConfig(65536, 65536) { input, output ->
            input.position(input.limit())
            output.put(ByteArray(1152 * 4))
        })
        // Robolectric creates no service on bindService: create it and hand its binder on.
        service = Robolectric.buildService(RadioPlaybackService::class.java).create()
        val intent = Intent(MediaSessionService.SERVICE_INTERFACE).setClassName(app, RadioPlaybackService::class.java.name)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
            ComponentName(app, RadioPlaybackService::class.java), service.get().onBind(intent))
    }

    override fun after() {
        service.destroy()
        station.close()
        updates.close()
    }

    /** The default network goes or returns, with the callbacks the app registered. */
    fun network(on: Boolean) {
        val manager = app.getSystemService(ConnectivityManager::class.java)
        val lost = manager.activeNetwork.takeIf { !on }
        shadowOf(manager).setDefaultNetworkActive(on)
        val network = lost ?: manager.activeNetwork ?: return
        shadowOf(manager).networkCallbacks.forEach { if (on) it.onAvailable(network) else it.onLost(network) }
    }

    fun notifications(): List<Notification> =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /** Presses a notification action: the device delivers its intent to the service. */
    fun press(action: String): Boolean {
        val pressed = notifications().flatMap { it.actions.orEmpty().asList() }.firstOrNull { it.title.toString() == action }
            ?: return false
        service.withIntent(shadowOf(pressed.actionIntent).savedIntent).startCommand(0, 1)
        return true
    }

    /** Runs the device for [ms]: the main looper's clock keeps up with real time in small steps. */
    fun run(ms: Long) {
        val end = System.nanoTime() + ms * 1_000_000
        do {
            Thread.sleep(5)
            val behind = (System.nanoTime() - realStart) / 1_000_000 - (SystemClock.uptimeMillis() - clockStart)
            if (behind > 0) ShadowLooper.idleMainLooper(behind, TimeUnit.MILLISECONDS)
        } while (System.nanoTime() < end)
    }

    /** The activities the app started since the last call, as a person would see them open. */
    fun startedActivities(): List<Intent> =
        generateSequence { shadowOf(app).nextStartedActivity }.toList()
}

/** The device's audio output plays in real time, as a speaker does; Robolectric's plays all at once. */
@Implements(AudioTrack::class)
class RealTimeAudioTrack : ShadowAudioTrack() {
    @RealObject
    private lateinit var track: AudioTrack
    private var started = -1L

    @Implementation
    override fun play() {
        super.play()
        if (started < 0) started = SystemClock.elapsedRealtime()
    }

    @Implementation
    override fun getPlaybackHeadPosition(): Int {
        val played = if (started < 0) 0L else (SystemClock.elapsedRealtime() - started) * track.sampleRate / 1000
        return minOf(super.getPlaybackHeadPosition().toLong(), played).toInt()
    }
}

private fun signingInfo(vararg certificates: Certificate) = SigningInfo().also {
    Shadow.extract<ShadowSigningInfo>(it).setSignatures(certificates.map { c -> Signature(c.encoded) }.toTypedArray())
}

/** The device's package manager reads an archive as a device does: its manifest and its signer. */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
class ArchiveReadingPackageManager : ShadowApplicationPackageManager() {
    @Implementation
    override fun getPackageArchiveInfo(archiveFilePath: String, flags: Int): PackageInfo? {
        val parsed = runCatching { ShadowPackageParser.callParsePackage(File(archiveFilePath).toPath()) }.getOrNull() ?: return null
        val signers = JarFile(archiveFilePath, true).use { jar ->
            // A signed entry's certificates are known once it has been read whole.
            val manifest = jar.getJarEntry("AndroidManifest.xml")
            jar.getInputStream(manifest).use { it.readBytes() }
            manifest.certificates.orEmpty()
        }
        return PackageInfo().apply {
            packageName = parsed.packageName
            longVersionCode = parsed.longVersionCode
            versionName = parsed.mVersionName
            applicationInfo = parsed.applicationInfo
            signingInfo = signingInfo(*signers)
        }
    }
}

/** Clicks what shows [text] as its text or content description, scrolled into view as a person would. */
fun AndroidComposeTestRule<*, *>.tap(text: String): Boolean {
    val nodes = onAllNodes(hasText(text) or hasContentDescription(text))
    if (nodes.fetchSemanticsNodes().isEmpty()) return false
    runCatching { nodes.onFirst().performScrollTo() }
    nodes.onFirst().performClick()
    return true
}

@RunWith(RobolectricTestRunner::class)
class AppHost {
    private val device = Device()
    private val compose = createAndroidComposeRule<MainActivity>()
    private var background = false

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
                "screen" -> if (background) println("--- screen: another app is open (back returns)") else screen(compose)
                "tap" -> if (!compose.tap(rest)) println("? nothing shows \"$rest\"")
                "wait" -> device.run((rest.toDouble() * 1000).toLong())
                "back" -> {
                    compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
                    background = false
                }
                "title" -> device.station.title = rest
                "stream" -> device.station.streaming = rest == "on"
                "network" -> device.network(rest == "on")
                "notification" -> device.notifications().forEach {
                    println("notification: channel=${it.channelId} title=${it.extras.getCharSequence(Notification.EXTRA_TITLE)} " +
                        "text=${it.extras.getCharSequence(Notification.EXTRA_TEXT)} actions=${it.actions.orEmpty().map { a -> a.title }}")
                }
                "notify" -> if (!device.press(rest)) println("? no notification action \"$rest\"")
                "release" -> rest.split(' ', limit = 5).let {
                    device.updates.publish(it[0].toLong(), it[1], it[2].toInt(), File(it[3]), it.getOrElse(4) { "" })
                }
                "allow-installs" -> shadowOf(device.app.packageManager).setCanRequestPackageInstalls(true)
                else -> println("? unknown command: $line")
            }
            device.run(100)
            for (intent in device.startedActivities()) {
                println("> activity started: action=${intent.action} data=${intent.data} type=${intent.type}")
                // The app goes to the background until `back`.
                compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
                background = true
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


    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore().run(AppHost::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
