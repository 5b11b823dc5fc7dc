/*
 * Runs full-screen playback of one item from a list and keeps all per-screen state in remembered
 * holders. The same holders are handed to the listener, key-handler and action objects and to the
 * top-level functions below, so every one of them reads and writes the same values. Opening a
 * screen starts the stream at its saved position. A zap goes through PlayerScreenChangeChannel: it
 * saves the old position, clears the per-stream info and delays the play call while presses come
 * quickly. The overlays follow the controls, recent-interaction and notice flags. The dialogs
 * change audio or subtitle tracks by rebuilding the player's track selection parameters.
 */
package com.example.iptvplayer

import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.view.WindowManager
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.C
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.CaptionStyleCompat
import androidx.media3.ui.PlayerView
import androidx.media3.ui.SubtitleView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The full-screen player for [screen]. The stream runs in [SharedPlayer]; the helper classes
 * (PlayerScreenKeyListener, PlayerScreenDisposableEffectListener, the channel and episode actions)
 * share the state kept here.
 */
@Composable
fun PlayerScreen(vm: IptvViewModel, screen: Screen.Play) {
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    val player = remember { SharedPlayer.get(context) }
    val list = screen.list
    // Keyed on screen, so a new Screen.Play starts these holders fresh, while zapping changes
    // channel and index in place without rebuilding them.
    val channel = remember(screen) { mutableStateOf(screen.channel) }
    val index = remember(screen) { mutableIntStateOf(screen.index) }
    val errorText = remember(screen) { mutableStateOf<String?>(null) }
    val resolution = remember(screen) { mutableStateOf<Pair<Int, Int>?>(null) }
    val nextIn = remember(screen) { mutableStateOf(0) }
    val bitrateKbps = remember(screen) { mutableStateOf(0L) }
    val decoder = remember(screen) { mutableStateOf<String?>(null) }
    val epg = remember(screen) { mutableStateOf<List<EpgEntry>>(emptyList()) }
    val notice = remember(screen) { mutableStateOf<String?>(null) }
    val isPlaying = remember(screen) { mutableStateOf(false) }
    val tracks = remember(screen) { mutableStateOf<Tracks?>(null) }
    val controls = remember(screen) { mutableStateOf(false) }
    // null means no dialog is open; 0 is info, 1 is audio and 2 is subtitles, as set by the
    // buttons below.
    val dialog = remember(screen) { mutableStateOf<Int?>(null) }
    // Holds the elapsedRealtime of the last zap, which sets the debounce in
    // PlayerScreenChangeChannel; zapJob holds its pending play so the next zap can cancel it.
    val lastZapAt = remember(screen) { mutableLongStateOf(0L) }
    val zapJob = remember(screen) { mutableStateOf<Job?>(null) }
    val zapScope = rememberCoroutineScope()
    // Reading channel.value here recomposes the screen on each zap, so isLive and favId follow the
    // current item rather than the one the screen opened with.
    val ch = channel.value
    val isLive = ch.type == ContentType.LIVE
    val favoriteId = screen.favoriteId
    // Episodes and the item first opened count under favoriteId (the show, or a catch-up'screen
    // channel); a channel zapped to counts under its own id.
    val favId = if (ch.type == ContentType.SERIES || ch == screen.channel) favoriteId else ch.id

    // Keyed on screen only, so a zap does not rerun it; zapped items are started by
    // PlayerScreenChangeChannel. The start position is looked up by the item's URL.
    LaunchedEffect(screen) {
        SharedPlayer.play(context, screen.channel.url, startMs = vm.storage.position(screen.channel.url), live = isLive)
        if (isLive) epg.value = vm.epgFor(screen.channel)
    }
    // Listeners and the ON_STOP pause; leaving saves the position and stops or hands over the stream.
    DisposableEffect(screen, PlayerScreenDisposableEffectListener(player, owner, channel, list, errorText, resolution, index, nextIn, bitrateKbps, decoder, isLive, epg, notice, vm, context, isPlaying, tracks))
    // Full screen while playing: system bars hidden and the picture drawn into a display cutout.
    DisposableEffect(Unit) {
        // Without an Activity, window is null, and the safe calls skip both the bar hiding and the
        // cutout change.
        val window = (context as? Activity)?.window
        val controller = window?.let { WindowCompat.getInsetsController(it, it.decorView) }
        controller?.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller?.hide(WindowInsetsCompat.Type.systemBars())
        // Stays null below Android P or without a window; otherwise it keeps the mode that was
        // replaced, so PlayerWindowDisposable has it.
        var oldCutout: Int? = null
        if (window != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // The attributes are read, changed and assigned back because a changed LayoutParams
            // object takes effect only when it is set on the window again.
            val lp = window.attributes
            oldCutout = lp.layoutInDisplayCutoutMode
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            window.attributes = lp
        }
        PlayerWindowDisposable(controller, window, oldCutout)
    }

    // Rebuilt on every composition around the same state holders, so each action always sees
    // current values; they are used directly as onClick handlers.
    val previous = PlayerScreenPreviousChannelAction(list, vm, zapScope, channel, player, index, lastZapAt, zapJob, favoriteId, context, errorText, resolution, decoder, bitrateKbps, epg, notice, isPlaying, tracks)
    val next = PlayerScreenNextChannelAction(list, vm, zapScope, channel, player, index, lastZapAt, zapJob, favoriteId, context, errorText, resolution, decoder, bitrateKbps, epg, notice, isPlaying, tracks)
    val nextEpisode = PlayerScreenNextEpisodeAction(nextIn, list, vm, zapScope, channel, player, index, lastZapAt, zapJob, favoriteId, context, errorText, resolution, decoder, bitrateKbps, epg, notice, isPlaying, tracks)

    // The countdown PlayerScreenPlayerListener starts at an episode's end; at zero the next one plays.
    LaunchedEffect(nextIn.value) {
        // A zero or negative count ends the countdown. Each decrement changes the key and
        // relaunches this effect, so it ticks once per second.
        if (nextIn.value <= 0) return@LaunchedEffect
        delay(1000)
        // At 1 the next episode plays instead of stepping to 0. For example, 5 ticks down to 1
        // over four seconds, and the fifth second calls nextEpisode.
        if (nextIn.value == 1) nextEpisode() else nextIn.value -= 1
    }
    // Another item chosen meanwhile drops the countdown.
    LaunchedEffect(ch) { nextIn.value = 0 }
    // Controls hide after 5 s without a key or click (vm.touch()).
    LaunchedEffect(controls.value, dialog.value, vm.lastInteraction) {
        // The keys include vm.lastInteraction, so each vm.touch() restarts the 5 s wait; an open
        // dialog keeps the controls up indefinitely.
        if (controls.value && dialog.value == null) { delay(5000); controls.value = false }
    }
    // Any interaction shows the title (and for movies the position) for 3 s.
    var recent by remember { mutableStateOf(true) }
    // recent starts true, so the title also shows for 3 s when the screen opens.
    LaunchedEffect(vm.lastInteraction) { recent = true; delay(3000); recent = false }
    // Live streams never show the progress bar, since they have no fixed length.
    val showBar = !isLive && (controls.value || recent)
    var position by remember { mutableLongStateOf(0L) }
    var duration by remember { mutableLongStateOf(0L) }
    LaunchedEffect(showBar) {
        // The loop polls every 500 ms while the bar is visible and is cancelled when showBar
        // changes. duration is coerced because Media3 reports a negative C.TIME_UNSET while the
        // length is unknown.
        while (showBar) { position = player.currentPosition; duration = player.duration.coerceAtLeast(0L); delay(500) }
    }

    val focus = remember { FocusRequester() }
    val controlsFocus = remember { FocusRequester() }
    LaunchedEffect(controls.value) {
        // requestFocus throws if the requester is not yet attached, for example before the
        // controls row is composed, so failures are ignored.
        runCatching { if (controls.value) controlsFocus.requestFocus() else focus.requestFocus() }
    }

    val reconnecting = SharedPlayer.reconnecting.intValue
    // A snapshot of the give-up counter, taken when the channel changed. The message below shows
    // only if the counter moved since then: 2 at the zap and 3 now shows it, and the next zap
    // snapshots 3 and hides it.
    val gaveUpAt = remember(ch) { SharedPlayer.gaveUp.intValue }
    // Order sets priority: a running reconnect beats an error text, which beats the gave-up
    // message.
    val status = when {
        reconnecting > 0 -> "Reconnecting… (try $reconnecting)"
        errorText.value != null -> errorText.value
        SharedPlayer.gaveUp.intValue != gaveUpAt -> "The stream stopped and could not be restarted. Press Back to return."
        else -> null
    }
    // now is taken at composition, so the on-air entry only updates when something else recomposes
    // the screen.
    val now = System.currentTimeMillis()
    val onAir = epg.value.firstOrNull { it.start <= now && now < it.end }
    // Resolution and bitrate each appear only when known; with neither, tech is an empty string.
    val tech = listOfNotNull(
        resolution.value?.let { "${it.first}×${it.second}" },
        bitrateKbps.value.takeIf { it > 0 }?.let { "$it kbps" },
    ).joinToString("  ·  ")

    Box(
        Modifier.fillMaxSize().background(Color.Black)
            .onPreviewKeyEvent { if (controls.value) vm.touch(); false }
            .onPreviewKeyEvent(PlayerScreenKeyListener(isLive, vm, list, zapScope, channel, player, index, lastZapAt, zapJob, favoriteId, context, errorText, resolution, decoder, bitrateKbps, epg, notice, isPlaying, tracks, controls, dialog))
            .focusRequester(focus)
            .focusable()
    ) {
        VideoSurface(vm, Modifier.fillMaxSize())

        // A pending notice shows the top bar even when controls and recent are both off.
        if (controls.value || recent || notice.value != null) {
            Column(
                Modifier.fillMaxWidth().align(Alignment.TopStart)
                    .background(Brush.verticalGradient(listOf(Color(0xCC000000), Color.Transparent)))
                    .padding(horizontal = 32.dp, vertical = 24.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // While a zap notice is set, it replaces the name, for example "5  News".
                    Text(notice.value ?: ch.name, color = paper, fontWeight = FontWeight.Bold, fontSize = 20.sp,
                        maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                    Text(tech, color = muted, fontSize = 12.sp)
                }
                onAir?.let { e ->
                    Text("${formatTime(e.start)} – ${formatTime(e.end)}  ${e.title}", color = muted, fontSize = 14.sp,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }

        status?.let {
            Text(it, color = paper, fontSize = 16.sp,
                modifier = Modifier.align(Alignment.Center).padding(32.dp)
                    .background(Color(0xB3000000), RoundedCornerShape(12.dp)).padding(horizontal = 20.dp, vertical = 12.dp))
        }

        if (nextIn.value > 0) {
            Column(
                Modifier.align(Alignment.TopEnd).padding(32.dp)
                    .background(inkRaised, RoundedCornerShape(14.dp)).padding(18.dp)
            ) {
                Text("Next episode in ${nextIn.value} s", color = paper, fontWeight = FontWeight.Bold)
                // getOrNull leaves out the title when the current item is the last in the list.
                list.getOrNull(index.intValue + 1)?.let { Text(it.name, color = muted, maxLines = 1, overflow = TextOverflow.Ellipsis) }
            }
        }

        if (controls.value || showBar) {
            Column(
                Modifier.fillMaxWidth().align(Alignment.BottomCenter)
                    .background(Brush.verticalGradient(listOf(Color.Transparent, Color(0xCC000000))))
                    .padding(horizontal = 32.dp, vertical = 24.dp)
            ) {
                if (showBar) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(formatDuration(position), color = paper, fontSize = 12.sp)
                        // The progress is position over duration, for example 30 000 of 120 000 ms
                        // gives 0.25; an unknown (zero) duration shows an empty bar.
                        LinearProgressIndicator(
                            progress = { if (duration > 0) (position.toFloat() / duration).coerceIn(0f, 1f) else 0f },
                            modifier = Modifier.weight(1f).padding(horizontal = 12.dp),
                            color = marquee, trackColor = Color(0x33FFFFFF),
                        )
                        Text(formatDuration(duration), color = paper, fontSize = 12.sp)
                    }
                }
                if (controls.value) {
                    Row(
                        Modifier.fillMaxWidth().padding(top = 14.dp),
                        horizontalArrangement = Arrangement.spacedBy(14.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Skip buttons appear only for lists of two or more, matching the early
                        // return in PlayerScreenChangeChannel.
                        if (list.size > 1) ControlButton(Icons.Filled.SkipPrevious, "Previous", onClick = previous)
                        ControlButton(if (isPlaying.value) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                            if (isPlaying.value) "Pause" else "Play", Modifier.focusRequester(controlsFocus)) { PlayerScreenTogglePause(player, vm) }
                        // Series step with the episode action, and everything else steps with the
                        // channel action.
                        if (list.size > 1) ControlButton(Icons.Filled.SkipNext, "Next", onClick = if (ch.type == ContentType.SERIES) nextEpisode else next)
                        Spacer(Modifier.weight(1f))
                        ControlButton(DuoInfo, "Info", tint = Color.Unspecified) { dialog.value = 0 }
                        ControlButton(DuoAudio, "Audio", tint = Color.Unspecified) { dialog.value = 1 }
                        ControlButton(DuoSubtitles, "Subtitles", tint = Color.Unspecified) { dialog.value = 2 }
                        // Cycles 0, 1, 2 and back to 0, the Fit, Zoom and Stretch modes that
                        // VideoSurface maps.
                        ControlButton(DuoFit, "Picture size", tint = Color.Unspecified) { vm.changeVideoFit((vm.videoFit + 1) % 3); vm.touch() }
                        ControlButton(if (vm.isFavorite(favId)) DuoHeartOn else DuoHeart, "Favorite", tint = Color.Unspecified) { vm.toggleFavorite(favId); vm.touch() }
                    }
                }
            }
        }
    }

    dialog.value?.let { d ->
        val first = remember { FocusRequester() }
        // Focus is requested 100 ms after the dialog opens; runCatching covers a requester that is
        // not yet attached.
        LaunchedEffect(Unit) { delay(100); runCatching { first.requestFocus() } }
        Dialog(onDismissRequest = { dialog.value = null }) {
            Column(Modifier.widthIn(min = 280.dp, max = 520.dp).background(inkRaised, RoundedCornerShape(16.dp)).padding(22.dp)) {
                if (d == 0) {
                    Text(ch.name, color = paper, fontWeight = FontWeight.Bold, fontSize = 18.sp)
                    // The next three entries that have not ended, including the one on air.
                    epg.value.filter { it.end > now }.take(3).forEach { e ->
                        Text("${formatTime(e.start)} – ${formatTime(e.end)}  ${e.title}", color = paper, fontSize = 14.sp, modifier = Modifier.padding(top = 8.dp))
                        if (e.description.isNotBlank()) Text(e.description, color = muted, fontSize = 12.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
                    }
                    // ifEmpty drops an empty tech line, so no separator is shown before the
                    // decoder name.
                    Text(listOfNotNull(tech.ifEmpty { null }, decoder.value).joinToString("  ·  "), color = muted, fontSize = 12.sp, modifier = Modifier.padding(top = 12.dp))
                    Text("Reconnects this session: ${SharedPlayer.sessionReconnects}", color = muted, fontSize = 12.sp)
                    Button(
                        onClick = { vm.toggleFavorite(favId) },
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0x33FFFFFF)),
                        modifier = Modifier.padding(top = 14.dp).focusRequester(first).tvFocusable(RoundedCornerShape(50))
                    ) { FavoriteButtonContent(vm.isFavorite(favId))(this) }
                } else {
                    // Any dialog other than info is audio for 1 and subtitles otherwise.
                    val type = if (d == 1) C.TRACK_TYPE_AUDIO else C.TRACK_TYPE_TEXT
                    val params = player.trackSelectionParameters
                    // Every track of the type, numbered in order across its groups.
                    val choices = tracks.value?.groups.orEmpty().filter { it.type == type }.flatMap { g -> (0 until g.length).map { g to it } }
                    Text(if (d == 1) "Audio" else "Subtitles", color = paper, fontWeight = FontWeight.Bold, fontSize = 18.sp)
                    if (type == C.TRACK_TYPE_TEXT) {
                        // Only subtitles can be turned off. The row counts as selected while the
                        // text type is disabled, and it takes the first focus.
                        TrackRow("Off", type in params.disabledTrackTypes, Modifier.focusRequester(first)) {
                            player.trackSelectionParameters = params.buildUpon().setTrackTypeDisabled(type, true).build()
                            dialog.value = null
                        }
                    }
                    choices.forEachIndexed { n, (g, i) ->
                        val f = g.getTrackFormat(i)
                        // A track shows as selected only while its type is enabled and the group
                        // reports it selected.
                        TrackRow(f.label ?: f.language ?: "Track ${n + 1}", type !in params.disabledTrackTypes && g.isTrackSelected(i),
                            if (n == 0 && type != C.TRACK_TYPE_TEXT) Modifier.focusRequester(first) else Modifier) {
                            // The type is enabled again before the override is set, so choosing a
                            // subtitle after "Off" takes effect; setOverrideForType replaces any
                            // earlier override of that type.
                            player.trackSelectionParameters = params.buildUpon().setTrackTypeDisabled(type, false)
                                .setOverrideForType(TrackSelectionOverride(g.mediaTrackGroup, i)).build()
                            dialog.value = null
                        }
                    }
                    // Shown when the current tracks hold none of the type, including before any
                    // tracks are known.
                    if (choices.isEmpty()) Text("This stream has none to choose from.", color = muted, modifier = Modifier.padding(top = 8.dp))
                }
            }
        }
    }
}

@Composable
private fun ControlButton(icon: ImageVector, label: String, modifier: Modifier = Modifier, tint: Color = paper, onClick: () -> Unit) {
    // Click and focus sit on a fixed 52 dp circle; the modifier passed in comes first, so a focus
    // requester applies to this box.
    Box(
        modifier.size(52.dp).tvFocusable(CircleShape).clip(CircleShape).background(Color(0x33FFFFFF)).clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) { Icon(icon, label, tint = tint) }
}

@Composable
private fun TrackRow(label: String, selected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // The selected track is drawn bold in the marquee colour, and all others are plain paper.
    Text(
        label, color = if (selected) marquee else paper, fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
        modifier = modifier.fillMaxWidth().padding(top = 6.dp).tvFocusable(RoundedCornerShape(10.dp), focusScale = 1.02f)
            .clickable(onClick = onClick).padding(horizontal = 10.dp, vertical = 10.dp)
    )
}

/**
 * The video of [SharedPlayer] in a Media3 PlayerView, without its own controls. Picture size
 * follows vm.videoFit and subtitles vm.subSize and vm.subStyle (the Settings choices).
 */
@Composable
fun VideoSurface(vm: IptvViewModel, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // The same shared player instance as PlayerScreen, so the view only attaches to it.
    val player = remember { SharedPlayer.get(context) }
    // The factory runs once. update reruns when the state it reads (videoFit, subSize, subStyle)
    // changes, and onRelease detaches the player from the discarded view.
    AndroidView(
        factory = { PlayerView(it).apply { useController = false; keepScreenOn = true } },
        modifier = modifier,
        update = { view ->
            view.player = player
            // Fit, Zoom, Stretch.
            view.resizeMode = when (vm.videoFit) {
                // Values 1 and 2 are Zoom and Stretch; any other value falls back to Fit.
                1 -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                2 -> AspectRatioFrameLayout.RESIZE_MODE_FILL
                else -> AspectRatioFrameLayout.RESIZE_MODE_FIT
            }
            view.subtitleView?.apply {
                // Small, Normal, Large, Extra large.
                setFractionalTextSize(SubtitleView.DEFAULT_TEXT_SIZE_FRACTION * listOf(0.75f, 1f, 1.3f, 1.6f)[vm.subSize.coerceIn(0, 3)])
                // White, Yellow, White on black.
                setStyle(when (vm.subStyle) {
                    // Yellow text with a black outline and no background.
                    1 -> CaptionStyleCompat(android.graphics.Color.YELLOW, android.graphics.Color.TRANSPARENT, android.graphics.Color.TRANSPARENT, CaptionStyleCompat.EDGE_TYPE_OUTLINE, android.graphics.Color.BLACK, null)
                    // White text on a black background, without an outline.
                    2 -> CaptionStyleCompat(android.graphics.Color.WHITE, android.graphics.Color.BLACK, android.graphics.Color.TRANSPARENT, CaptionStyleCompat.EDGE_TYPE_NONE, android.graphics.Color.BLACK, null)
                    else -> CaptionStyleCompat(android.graphics.Color.WHITE, android.graphics.Color.TRANSPARENT, android.graphics.Color.TRANSPARENT, CaptionStyleCompat.EDGE_TYPE_OUTLINE, android.graphics.Color.BLACK, null)
                })
            }
        },
        onRelease = { it.player = null },
    )
}

/**
 * Steps [delta] entries through [list]: live channels wrap around at either end, movies and
 * episodes stop at the first and the last. Fast presses only move the title; the stream starts
 * once zapping rests for 500 ms.
 */
internal fun PlayerScreenChangeChannel(
    list: List<Channel>, vm: IptvViewModel, zapScope: CoroutineScope, channel: MutableState<Channel>, player: ExoPlayer,
    index: MutableIntState, lastZapAt: MutableLongState, zapJob: MutableState<Job?>, favoriteId: String?, context: Context,
    errorText: MutableState<String?>, resolution: MutableState<Pair<Int, Int>?>, decoder: MutableState<String?>,
    bitrateKbps: MutableState<Long>, epg: MutableState<List<EpgEntry>>, notice: MutableState<String?>,
    isPlaying: MutableState<Boolean>, tracks: MutableState<Tracks?>, delta: Int,
) {
    // With fewer than two items there is nowhere to step.
    if (list.size < 2) return
    val live = channel.value.type == ContentType.LIVE
    // Live wraps: index 0 with delta -1 in 10 channels gives 9. Others do not: 0 - 1 = -1 fails
    // the range check on the next line.
    val i = if (live) Math.floorMod(index.intValue + delta, list.size) else index.intValue + delta
    if (i !in list.indices) return
    // Saved before channel.value changes, while SharedPlayer.url still belongs to the outgoing
    // item, which savePosition requires.
    savePosition(player, vm, channel.value)
    val ch = list[i]
    index.intValue = i
    channel.value = ch
    // Per-stream details are cleared so the old stream's info is not shown for the new one.
    errorText.value = null; resolution.value = null; decoder.value = null; bitrateKbps.value = 0L
    tracks.value = null; isPlaying.value = false; epg.value = emptyList()
    // The notice is 1-based: i = 4 shows "5" before the name.
    notice.value = "${i + 1}  ${ch.name}"
    vm.touch()
    val now = SystemClock.elapsedRealtime()
    // A zap within 500 ms of the previous one waits 500 ms, and one after a rest plays at once.
    // Presses at 0, 200 and 400 ms each cancel the job before, so the last one plays at 900 ms.
    val wait = if (now - lastZapAt.longValue < 500) 500L else 0L
    lastZapAt.longValue = now
    // Cancelling the pending job means only the latest of a burst of zaps starts a stream.
    zapJob.value?.cancel()
    zapJob.value = zapScope.launch {
        delay(wait)
        SharedPlayer.play(context, ch.url, startMs = vm.storage.position(ch.url), live = live)
        // An episode counts in history under its show, like vm.play does.
        vm.noteWatched(if (ch.type == ContentType.SERIES) favoriteId ?: ch.id else ch.id)
        // The child job below clears the notice 3 s after play starts and is cancelled together
        // with zapJob.
        vm.notePlaying(ch.id)
        launch { delay(3000); notice.value = null }
        if (live) epg.value = vm.epgFor(ch)
    }
}

internal fun PlayerScreenTogglePause(player: ExoPlayer, vm: IptvViewModel) {
    // Flips playWhenReady rather than calling pause or play, so one function serves both buttons.
    player.playWhenReady = !player.playWhenReady
    vm.touch()
}

/** Seeks movies and episodes by [ms] within their length; live streams do not move. */
internal fun PlayerScreenSeekBy(isLive: Boolean, player: ExoPlayer, vm: IptvViewModel, ms: Long) {
    // Touched even when the seek is refused, so the controls stay up.
    vm.touch()
    if (isLive || !player.isCurrentMediaItemSeekable) return
    // The target is clamped at both ends: position 10 s with -30 s gives 0. Position 110 s with
    // +30 s in a 120 s item gives 120 s, and an unknown length has no upper limit.
    val to = (player.currentPosition + ms).coerceAtLeast(0L)
    player.seekTo(if (player.duration > 0) to.coerceAtMost(player.duration) else to)
}

/**
 * Saves where a movie or episode was left, for the next open (Storage.position). Within the last
 * 30 s it counts as watched and the position is cleared. Live has no position.
 */
internal fun savePosition(player: ExoPlayer, vm: IptvViewModel, ch: Channel) {
    // Only while the player still holds this item (a fast zap may not have started it yet).
    if (ch.type == ContentType.LIVE || SharedPlayer.url != ch.url) return
    val d = player.duration
    val p = player.currentPosition
    // Within the last 30 s the position is saved as 0: duration 3 600 000 with position 3 580 000
    // saves 0. An unknown (non-positive) duration always saves the position.
    vm.storage.savePosition(ch.url, if (d > 0 && p > d - 30_000) 0L else p)
}
