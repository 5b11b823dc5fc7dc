package com.example.iptvplayer

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter

import java.util.Locale

/** One Media3 player for the WHOLE app.
 *   • get()  = lazily gets/creates the ONE instance (safe from any screen).
 *   • play() = sets the stream & auto-plays.
 *   • stop() = QUIESCE (stop + clear stream) — the view is removed
 *     separately by the owning screen.
 *   • release() = frees the player instance.
 */
object SharedPlayer {
    private var exo: ExoPlayer? = null
    var url: String? = null
        private set
    /** True once a stream has been started; stop() sets it false. */
    val active = mutableStateOf(false)

    // --- Auto-reconnect state ---
    private const val MAX_TRIES = 3
    private var tries = 0
    /** Moment the current stream first became READY (0 = not yet). */
    private var readyAt = 0L
    /** Current reconnect attempt (0 = none) — used to show "Reconnecting" UI */
    val reconnecting = mutableIntStateOf(0)

    /**
     * Runs on the main looper like the player's callbacks, and removeCallbacksAndMessages(null) on
     * it drops every pending stall check, stability reset and backoff at once.
     */
    private val handler = Handler(Looper.getMainLooper())

    /** Bumped each time reconnecting gives up — composables can observe it. */
    val gaveUp = mutableIntStateOf(0)

    /**
     * exhausted makes play() restart the same link instead of only resuming it; observers see
     * gaveUp change.
     */
    private fun giveUp() {
        exhausted = true
        reconnecting.intValue = 0
        gaveUp.intValue += 1
    }

    // ── Background keep-alive ──
    // Reconnects are software-only:
    // • stall watchdog (BUFFERING longer than STALL_MS → retry())
    // • only declare "gave up" once the retries are used up
    // • while the app is stopped, hold the reconnect until it starts again
    private const val STALL_MS = 15_000L
    private var appStopped = false
    private var pendingReconnect = false

    /**
     * Counts scheduled retries and instant live reconnects; nothing here resets it.
     */
    var sessionReconnects = 0
        private set

    fun onAppStarted() {
        appStopped = false
        if (pendingReconnect) {
            pendingReconnect = false
            // The reconnect brings new state changes, which arm the watchdogs again.
            reconnectNow()
            return
        }
        // It might've hiccuped while away: re-arm the stall watchdog
        exo?.let {
            // IDLE and ENDED need no timer.
            when (it.playbackState) {
                Player.STATE_BUFFERING ->
                    handler.postDelayed(stallCheck, STALL_MS)
                Player.STATE_READY ->
                    handler.postDelayed(stabilityReset, 8_000)
            }
        }
    }

    fun onAppStopped() {
        appStopped = true
        // Keep a reconnect in progress so onAppStarted() can finish it.
        if (reconnecting.intValue > 0) pendingReconnect = true
        // onAppStarted() arms these again.
        handler.removeCallbacksAndMessages(null) // stall & backoffs wait
    }

    /** Still buffering after STALL_MS while meant to play → reconnect. */
    private val stallCheck = Runnable {
        val p = exo ?: return@Runnable
        if (p.playbackState == Player.STATE_BUFFERING && p.playWhenReady) {
            if (!retry()) giveUp()
        }
    }

    private fun reconnectNow(resumeAt: Long = 0L) {
        val p = exo ?: return
        val last = url ?: return
        // Held while the app is stopped; onAppStarted() runs it.
        if (appStopped) {
            pendingReconnect = true
            return
        }
        p.setMediaItem(mediaItemFor(last), resumeAt)
        p.prepare()
    }

    fun retry(): Boolean {
        val p = exo ?: return false
        val last = url ?: return false
        // Only the 8 s stability reset or resetTries() lowers tries; the caller decides whether to
        // give up.
        if (tries >= MAX_TRIES) {
            reconnecting.intValue = 0
            return false
        }
        tries++
        sessionReconnects++
        reconnecting.intValue = tries

        // VOD/series: resume where we left off. Live: always start fresh.
        val resumeAt = if (!liveNow() && p.duration > 0) p.currentPosition else 0L
        // Cancels the stall check and stability reset so they can't race the backoff.
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed({
            // play() or stop() changed url after this was scheduled.
            if (url != last) return@postDelayed // video changed meanwhile
            reconnectNow(resumeAt)
        }, tries * 1500L)
        return true // a reconnect has been scheduled
    }

    /** Reset once the session is stable again (8 s of playback). */
    private val stabilityReset = Runnable { tries = 0 ; exhausted = false }

    /** Reset the whole cycle on DELIBERATE navigation (new link, stop). */
    private fun resetTries() {
        tries = 0; readyAt = 0L; exhausted = false; pendingReconnect = false
        reconnecting.intValue = 0
        handler.removeCallbacksAndMessages(null)
    }

    /** Is the current stream a live TV channel? Controller hint (optional) →
     *  ExoPlayer's own verdict → URL heuristic (Xtream VOD/series are files
     *  by URL: /movie/, /series/, or a video extension). */
    private var liveFlag: Boolean? = null
    private var exhausted = false  // set when reconnecting has failed

    private fun liveNow(): Boolean =
        liveFlag ?: (exo?.isCurrentMediaItemLive == true || isLiveLink(url))

    private fun isLiveLink(u: String?): Boolean {
        // Locale.ROOT avoids locale-specific lowercasing; the query is ignored.
        val lu = u?.substringBefore('?')?.lowercase(Locale.ROOT) ?: return false
        // e.g. "/live/u/p/1.ts" is live, "/movie/u/p/5.mkv" is not; no extension also counts as
        // live.
        if (lu.contains(Regex("/(movie|series|timeshift)/"))) return false
        return lu.contains("/live/") ||
            !lu.contains(Regex("\\.(mp4|mkv|avi|mov|m4v|webm)$"))
    }

    /** Listener: retries on failure, arms the stall watchdog and the stability reset. */
    private val watcher = object : Player.Listener {
        override fun onPlayerError(error: PlaybackException) {
            // After the last retry it gives up: play() of the same link restarts it and
            // observers see gaveUp change.
            if (!retry()) giveUp()
        }
        override fun onPlaybackStateChanged(state: Int) {
            handler.removeCallbacks(stallCheck)
            handler.removeCallbacks(stabilityReset)
            when (state) {
                Player.STATE_BUFFERING ->
                    handler.postDelayed(stallCheck, STALL_MS) // server silent = stuck
                Player.STATE_READY -> {
                    reconnecting.intValue = 0
                    // Only the first READY of a stream counts; live ENDED and resetTries() clear
                    // it.
                    if (readyAt == 0L) readyAt = SystemClock.elapsedRealtime()
                    // Don't reset tries at once: only after 8 s of steady playback,
                    // otherwise a ready → dead loop would never use up the retries.
                    handler.postDelayed(stabilityReset, 8_000)
                }
                Player.STATE_ENDED -> when {
                    url == null -> { /* just quiesced/released — no reconnect */ }
                    // Live stream ended: if it had played more than 8 s,
                    // reconnect at once; otherwise go through retry().
                    liveNow() -> {
                        // e.g. ready at 100000 ms, ended at 112000 ms: 12000 > 8000, so reconnect
                        // at once without using a try.
                        val playedLong = readyAt > 0 &&
                            SystemClock.elapsedRealtime() - readyAt > 8_000
                        readyAt = 0L
                        if (playedLong) {
                            sessionReconnects++ // legit reconnect → show it
                            reconnectNow()      // instant resume
                        } else if (!retry()) giveUp()
                    }
                    // ended well before the end of a video == connection dropped
                    else -> exo?.let {
                        val d = it.duration
                        val p = it.currentPosition
                        // e.g. duration 3600000, position 1000000 → retry; position 3580000 is a
                        // normal end.
                        if (d > 0 && p > 0 && p < d - 30_000) { if (!retry()) giveUp() }
                    }
                }
            }
        }
    }

    // Attach the watcher whenever a new instance is created
    fun get(context: Context): ExoPlayer {
        // Timeouts, bitrate estimate and renderers apply only when the instance is built here.
        exo?.let { return it }
        // 15 s connect/read timeouts.
        // Forced HIGHEST bitrate: Exo otherwise starts conservative and climbs.
        val http = DefaultHttpDataSource.Factory()
            .setUserAgent("IPTVPlayer/1.0 (Android)")
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(15_000)
            .setReadTimeoutMs(15_000)
        // The object outlives every screen, so only the application context is held.
        val created = ExoPlayer.Builder(context.applicationContext, SurfaceSafeRenderers(context.applicationContext, false))
            .setMediaSourceFactory(DefaultMediaSourceFactory(http))
            .setBandwidthMeter(
                DefaultBandwidthMeter.Builder(context.applicationContext)
                    .setInitialBitrateEstimate(50_000_000L) // 50 Mbps — forces start at max resolution
                    .build()
            )
            .build()
        exo = created
        applyQuality(context, created)
        created.addListener(watcher)
        return created
    }

    private fun mediaItemFor(link: String) = MediaItem.Builder()
        .setUri(link)
        .apply {
            // Forces HLS even when the path doesn't end in .m3u8, e.g. before a query.
            if (link.contains(".m3u8", ignoreCase = true)) {
                setMimeType(androidx.media3.common.MimeTypes.APPLICATION_M3U8)
            }
        }
        .build()

    /** Plays [link]. When it's the stream already loaded and still healthy, it is
     *  not restarted, only resumed. A dead/error/new link is always restarted.
     *  [startMs] resumes, [live] is a hint that overrides Exo's live detection. */
    fun play(context: Context, link: String, startMs: Long = 0L, live: Boolean? = null) {
        val p = get(context)
        // An error, exhaustion, IDLE or ENDED means the stream must be reloaded.
        val alive = p.playerError == null && !exhausted &&
            (p.playbackState == Player.STATE_READY || p.playbackState == Player.STATE_BUFFERING)
        if (link == url && alive) {
            // Without a new hint the earlier liveFlag stays.
            live?.let { liveFlag = it }
            p.playWhenReady = true // already running — resume if paused, don't restart
            return
        }
        // Set before loading so a pending backoff for the old link sees the change and skips.
        url = link
        liveFlag = live
        resetTries()
        active.value = true
        p.setMediaItem(mediaItemFor(link), startMs)
        p.prepare()
        p.playWhenReady = true
    }

    /** Quiesce only (screen owner removes its view). */
    fun stop() {
        resetTries()
        active.value = false
        exo?.apply { stop(); clearMediaItems() }
        // Null url makes the ENDED handler and pending backoffs do nothing.
        url = null
        liveFlag = null
    }

    /** Releases the player; the next get() creates a new one. */
    fun release() {
        exo?.release()
        exo = null
        url = null
    }

    /** true = always highest resolution, false = cap to screen. */
    private var best = true

    fun setBestQuality(context: Context, on: Boolean) {
        best = on
        // Otherwise get() applies it when the player is built.
        exo?.let { applyQuality(context, it) }
    }

    private fun applyQuality(context: Context, p: ExoPlayer) {
        val b = p.trackSelectionParameters.buildUpon()
            .setForceHighestSupportedBitrate(best)
        if (best) b.clearViewportSizeConstraints()
        else b.setViewportSizeToPhysicalDisplaySize(context.applicationContext, true)
        p.trackSelectionParameters = b.build()
    }
}
