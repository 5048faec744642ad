/*
 * Connects to RadioPlaybackService through a Media3 MediaController and publishes its playback as
 * a StateFlow of RadioUiState. Construction starts the asynchronous connect. When the future
 * completes on the main thread, the controller gets a player listener, and each player event or
 * session-extras change rebuilds the state in refresh. toggle reconnects when there is no
 * controller and otherwise pauses or plays. close detaches the listener and releases the
 * controller future.
 */
package ru.nortetia.radio.playback

import android.content.ComponentName
import android.content.Context
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class RadioConnection(
    private val context: Context,
) : AutoCloseable {
    private val mutableState = MutableStateFlow(RadioUiState())
    val state: StateFlow<RadioUiState> = mutableState.asStateFlow()

    private var controller: MediaController? = null
    private var future: ListenableFuture<MediaController>? = null
    /**
     * Set by close so that a connect future finishing afterwards neither stores a controller nor
     * publishes state.
     */
    private var closed = false

    private val events = object : Player.Listener {
        override fun onEvents(player: Player, events: Player.Events) = refresh()
    }

    init {
        connect()
    }

    private fun connect() {
        // Copies the current state so the title and artist stay visible while connecting, and
        // clears any old message.
        mutableState.value = mutableState.value.copy(connecting = true, message = "")
        val token = SessionToken(context, ComponentName(context, RadioPlaybackService::class.java))
        val connected = MediaController.Builder(context, token)
            .setListener(object : MediaController.Listener {
                override fun onExtrasChanged(controller: MediaController, extras: Bundle) = refresh()
                override fun onDisconnected(controller: MediaController) {
                    // Clearing the controller makes the next toggle reconnect instead of calling a
                    // disconnected controller.
                    this@RadioConnection.controller = null
                    mutableState.value = RadioUiState(
                        connecting = false,
                        message = "Плеер отключён. Нажмите, чтобы подключить.",
                    )
                }
            })
            .buildAsync()
        future = connected
        connected.addListener(
            {
                if (closed) return@addListener
                // get does not block here, because this listener runs only after the future
                // completes; a failed connect goes to onFailure.
                runCatching { connected.get() }
                    .onSuccess {
                        controller = it
                        it.addListener(events)
                        refresh()
                    }
                    .onFailure {
                        mutableState.value = RadioUiState(
                            connecting = false,
                            message = "Не удалось подключить плеер",
                        )
                    }
            },
            ContextCompat.getMainExecutor(context),
        )
    }

    fun toggle() {
        val current = controller
        if (current == null) {
            // A connect already in progress is left alone, so repeated taps do not start several
            // controllers.
            if (!mutableState.value.connecting) {
                // Releases the previous future, and any controller it produced, before a new one
                // is built.
                future?.let { MediaController.releaseFuture(it) }
                connect()
            }
            return
        }
        // Requested playback counts as on even while buffering, so a tap during buffering pauses
        // instead of calling play again.
        if (mutableState.value.requested || current.isPlaying) current.pause() else current.play()
    }

    private fun refresh() {
        val current = controller ?: return
        // Playback counts as requested if the service flagged it or the player is set to play.
        val requested = current.sessionExtras.getBoolean("radio_requested", false) ||
            current.playWhenReady
        mutableState.value = RadioUiState(
            connected = true,
            connecting = false,
            requested = requested,
            playing = current.isPlaying,
            buffering = requested && current.playbackState == Player.STATE_BUFFERING,
            title = current.mediaMetadata.title?.toString()?.takeIf(String::isNotBlank) ?: "Таврида Сегодня",
            artist = current.mediaMetadata.artist?.toString()?.takeIf(String::isNotBlank) ?: "Рок. Новости. Живой эфир.",
            message = current.sessionExtras.getString("radio_status").orEmpty(),
        )
    }

    override fun close() {
        closed = true
        // The listener is removed before the future is released so that no later event calls
        // refresh.
        controller?.removeListener(events)
        future?.let { MediaController.releaseFuture(it) }
        controller = null
    }
}
