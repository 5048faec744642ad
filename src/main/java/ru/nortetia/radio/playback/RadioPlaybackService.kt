/*
 * Plays a single live audio stream from a media session service and routes every play, pause and
 * stop from any controller through startRadio and stopRadio via a wrapping player. The
 * intendedToPlay flag is the shared state: the player listeners, the retry coroutine, the metadata
 * poller and the network callback all check it before acting, so stopRadio clearing it halts each
 * of them. Player errors and stream end feed scheduleRetry, which backs off according to
 * RetryPolicy until playback resumes or the outage is abandoned. status reports a message and the
 * requested flag to controllers through session extras.
 */
package ru.nortetia.radio.playback

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

import androidx.annotation.RequiresApi
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.session.DefaultMediaNotificationProvider
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService

import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import ru.nortetia.radio.MainActivity
import ru.nortetia.radio.R
import ru.nortetia.radio.data.MetadataRepository
import ru.nortetia.radio.data.TrackMetadata

@RequiresApi(Build.VERSION_CODES.O)
@SuppressLint("UnsafeOptInUsageError")
class RadioPlaybackService : MediaSessionService() {
    /**
     * Coroutines run on the main thread, where the player was built, and SupervisorJob keeps one
     * failing child from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Moves network callbacks, which arrive off the main thread, onto it; pending posts are
     * dropped in onDestroy.
     */
    private val main = Handler(Looper.getMainLooper())
    private lateinit var engine: ExoPlayer
    private var session: MediaSession? = null
    private lateinit var artwork: ByteArray
    private var metadataJob: Job? = null
    private var retryJob: Job? = null
    /**
     * True from startRadio until stopRadio; it records the request to play, not the player's
     * actual state, and stays set through errors and retries.
     */
    internal var intendedToPlay = false
    /**
     * Elapsed-realtime milliseconds of the first failure in the current outage; 0 means no outage
     * is in progress.
     */
    internal var outageStart = 0L
    internal var retryAttempt = 0
    /**
     * Set while this class drives the player itself, so onPlayWhenReadyChanged does not mistake
     * those calls for a user pause.
     */
    private var changingState = false

    override fun onCreate() {
        super.onCreate()
        artwork = resources.openRawResource(R.raw.station_artwork).use { it.readBytes() }
        val httpFactory = DefaultHttpDataSource.Factory()
            .setUserAgent("VolnaFm/0.1 Android")
            .setConnectTimeoutMs(12_000)
            .setReadTimeoutMs(15_000)
        val mediaSourceFactory = DefaultMediaSourceFactory(DefaultDataSource.Factory(this, httpFactory))
            .setLoadErrorHandlingPolicy(DefaultLoadErrorHandlingPolicy(0))
        engine = ExoPlayer.Builder(this)
            .setMediaSourceFactory(mediaSourceFactory)
            .build()
            .apply {
                // The second argument makes the player manage audio focus.
                setAudioAttributes(AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build(), true)
                setHandleAudioBecomingNoisy(true)
                setWakeMode(C.WAKE_MODE_NETWORK)
                addListener(object : Player.Listener {
                    override fun onPlayerError(error: PlaybackException) {
                        if (intendedToPlay) scheduleRetry()
                    }

                    override fun onIsPlayingChanged(isPlaying: Boolean) {
                        // Real playback ends the outage, so the next failure starts a fresh
                        // backoff from attempt 0.
                        if (isPlaying) {
                            outageStart = 0L
                            retryAttempt = 0
                            retryJob?.cancel()
                            status("")
                        }
                    }

                    override fun onPlaybackStateChanged(playbackState: Int) {
                        // For a live stream, reaching the end is treated like an error and
                        // retried.
                        if (playbackState == Player.STATE_ENDED && intendedToPlay) scheduleRetry()
                    }

                    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                        // A pause raised inside the engine, such as headphones being unplugged,
                        // goes through stopRadio so the service state matches; pauses made by this
                        // class are excluded through changingState.
                        if (!playWhenReady && !changingState && intendedToPlay) stopRadio()
                    }
                })
            }
        val controlledPlayer = object : ForwardingPlayer(engine) {
            override fun play() = startRadio()
            override fun setPlayWhenReady(playWhenReady: Boolean) {
                if (playWhenReady) startRadio() else stopRadio()
            }
            override fun pause() = stopRadio()
            override fun stop() = stopRadio()

            // The stream is one live item, so skip and seek commands are hidden from controllers.
            override fun getAvailableCommands(): Player.Commands =
                super.getAvailableCommands().buildUpon()
                    .remove(Player.COMMAND_SEEK_TO_NEXT)
                    .remove(Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM)
                    .remove(Player.COMMAND_SEEK_TO_PREVIOUS)
                    .remove(Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM)
                    .remove(Player.COMMAND_SEEK_BACK)
                    .remove(Player.COMMAND_SEEK_FORWARD)
                    .remove(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM).build()

            // Answers from the filtered set; delegating would report the removed commands as
            // available.
            override fun isCommandAvailable(command: Int): Boolean = command in availableCommands
        }
        val intent = PendingIntent.getActivity(this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        session = MediaSession.Builder(this, controlledPlayer)
            .setSessionActivity(intent)
            .setCallback(object : MediaSession.Callback {
                override fun onConnectAsync(session: MediaSession, controller: MediaSession.ControllerInfo): ListenableFuture<MediaSession.ConnectionResult> {
                    // Only controllers from this app's own package or those the platform marks
                    // isTrusted are accepted.
                    val trusted = controller.packageName == packageName || controller.isTrusted
                    val result = if (trusted) MediaSession.ConnectionResult.AcceptedResultBuilder(session, controller).build()
                    else MediaSession.ConnectionResult.reject()
                    return Futures.immediateFuture(result)
                }
                // Resumption always offers the live item at index 0 rather than any saved
                // position.
                override fun onPlaybackResumption(
                    mediaSession: MediaSession,
                    controller: MediaSession.ControllerInfo,
                    isForPlayback: Boolean
                ): ListenableFuture<MediaSession.MediaItemsWithStartPosition> =
                    Futures.immediateFuture(MediaSession.MediaItemsWithStartPosition(listOf(liveItem()), 0, C.TIME_UNSET))
            })
            .build()
        val notifications = DefaultMediaNotificationProvider.Builder(this)
            .setChannelId("radio_playback")
            .setChannelName(R.string.playback_channel)
            .build()
        notifications.setSmallIcon(R.drawable.ic_notification)
        setMediaNotificationProvider(notifications)
        connectivity = getSystemService(ConnectivityManager::class.java)
        // Registration may throw; callbackRegistered keeps onDestroy from unregistering a callback
        // that was never added.
        runCatching {
            connectivity.registerDefaultNetworkCallback(networkCallback)
            callbackRegistered = true
        }
    }
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = session

    /**
     * Without a track, the station name and a live-broadcast label are shown; a track with a title
     * but a null artist shows that title with the station name as artist.
     */
    private fun liveItem(track: TrackMetadata? = null): MediaItem =
        MediaItem.Builder().setMediaId("nortetia-live").setUri(STREAM_URL).setMimeType(MimeTypes.AUDIO_MPEG)
            .setMediaMetadata(MediaMetadata.Builder()
                .setTitle(track?.title ?: "Волна Юга")
                .setArtist(track?.artist ?: if (track == null) "Прямой эфир • volna·fm" else "Волна Юга")
                .setStation("Волна Юга")
                .setArtworkData(artwork, MediaMetadata.PICTURE_TYPE_FRONT_COVER)
                .setIsBrowsable(false).setIsPlayable(true)
                .setMediaType(MediaMetadata.MEDIA_TYPE_RADIO_STATION).build())
            .build()

    // Entry point for every play request coming through the session player.
    internal fun startRadio() {
        // Repeated play requests while already playing or buffering are ignored so the stream is
        // not restarted.
        if (intendedToPlay && (engine.isPlaying || engine.playbackState == Player.STATE_BUFFERING)) return
        intendedToPlay = true
        retryAttempt = 0
        outageStart = 0L
        retryJob?.cancel()
        status("")
        connectToLive()
        // Poll track metadata for as long as playback is requested.
        if (metadataJob?.isActive != true) {
            metadataJob = scope.launch {
                val repo = MetadataRepository()
                var lastFresh = 0L
                while (isActive && intendedToPlay) {
                    val track = runCatching { repo.currentTrack() }
                    // If stopRadio cancelled the job during the fetch, stop here rather than touch
                    // the cleared player.
                    ensureActive()
                    if (track.isSuccess) lastFresh = SystemClock.elapsedRealtime()
                    // Keep the last good notification visible briefly during an
                    // API hiccup, then revert to the station-only state.
                    val allowMetadata = track.isSuccess ||
                        SystemClock.elapsedRealtime() - lastFresh > METADATA_GRACE_MS
                    // With the 60 s grace, a failure 30 s after the last success leaves the
                    // previous track shown, while one 75 s after shows the station-only item.
                    // Because lastFresh starts at 0, a failed first fetch shows the station item
                    // at once. The item count check skips updates after stopRadio has cleared the
                    // playlist.
                    if (allowMetadata && engine.mediaItemCount > 0) {
                        engine.replaceMediaItem(0, liveItem(track.getOrNull()))
                    }
                    // Polls every 15 seconds.
                    delay(15_000)
                }
            }
        }
    }

    internal fun connectToLive() {
        if (!intendedToPlay) return
        changingState = true
        try {
            // Reusing the current item keeps the latest polled metadata across reconnects.
            val item = engine.currentMediaItem ?: liveItem()
            // Passing true resets the position, so a reconnect rejoins the stream fresh.
            engine.setMediaItem(item, true)
            engine.prepare()
            engine.play()
        } finally {
            changingState = false
        }
    }

    /**
     * The message goes to controllers; an empty one clears any shown status.
     */
    internal fun stopRadio(message: String = "") {
        // Cleared first so listeners fired by the stop below schedule no retry and the poller loop
        // exits.
        intendedToPlay = false
        retryJob?.cancel()
        metadataJob?.cancel()
        changingState = true
        try {
            engine.stop()
            engine.playWhenReady = false
            engine.clearMediaItems()
        } finally {
            changingState = false
        }
        outageStart = 0L
        retryAttempt = 0
        status(message)
    }

    private fun scheduleRetry(immediate: Boolean = false) {
        retryJob?.cancel()
        val now = SystemClock.elapsedRealtime()
        // Set only on the first failure, so the elapsed time spans the whole outage across
        // attempts.
        if (outageStart == 0L) outageStart = now
        val delayMs = RetryPolicy.delayMs(retryAttempt, now - outageStart)
        // A null delay from RetryPolicy means give up.
        if (delayMs == null) {
            stopRadio("Эфир недоступен. Попробуйте ещё раз.")
            return
        }
        status(if (connectivity.activeNetwork == null) "Нет интернета. Ждём соединение…" else "Восстанавливаем эфир…")
        retryJob = scope.launch {
            // An immediate retry waits only 200 ms, whatever the backoff.
            delay(if (immediate) 200 else delayMs)
            // The user may have stopped playback during the wait.
            if (!intendedToPlay) return@launch
            // Whatever the policy says, an outage lasting 300 s or more ends playback.
            if (SystemClock.elapsedRealtime() - outageStart >= RetryPolicy.MAX_OUTAGE_MS) {
                stopRadio("Эфир недоступен. Попробуйте ещё раз.")
                return@launch
            }
            // With no network, only the attempt count advances and the wait repeats; otherwise the
            // player reconnects, and a further failure returns here through onPlayerError.
            if (connectivity.activeNetwork == null) {
                retryAttempt++
                scheduleRetry()
            } else {
                retryAttempt++
                connectToLive()
            }
        }
    }

    /**
     * Controllers read radio_status and radio_requested from the session extras.
     */
    private fun status(message: String) {
        session?.setSessionExtras(Bundle().apply {
            putString("radio_status", message)
            putBoolean("radio_requested", intendedToPlay)
        })
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        // When the task is swiped away, the service stays alive only while playback is requested.
        if (!intendedToPlay) stopSelf()
    }

    override fun onDestroy() {
        if (callbackRegistered) connectivity.unregisterNetworkCallback(networkCallback)
        main.removeCallbacksAndMessages(null)
        scope.cancel()
        session?.release()
        engine.release()
        super.onDestroy()
    }

    private lateinit var connectivity: ConnectivityManager
    private var callbackRegistered = false
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            main.post {
                // Acts only while the player is in an error state; the immediate retry cancels any
                // pending backoff through scheduleRetry.
                if (intendedToPlay && engine.playerError != null) scheduleRetry(immediate = true)
            }
        }
    }

    private companion object {
        /**
         * How long the last good track stays shown after metadata fetches begin failing.
         */
        const val METADATA_GRACE_MS = 60_000L
        const val STREAM_URL = "http://stream-host.example:8000/stream"
    }
}
