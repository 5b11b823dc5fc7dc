/*
 * Handles remote and keyboard key presses on the player screen and returns whether each one was
 * consumed. Only key-down events are considered. Channel and media transport keys are always
 * handled. D-pad keys are handled only while neither the controls overlay nor a dialog is open.
 * Channel changes go through PlayerScreenChangeChannel with a delta of -1 or 1. Seeks go through
 * PlayerScreenSeekBy with a signed offset in milliseconds, and play/pause goes through
 * PlayerScreenTogglePause.
 */
package com.example.iptvplayer

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class PlayerScreenKeyListener(private val isLive: Boolean, private val vm: IptvViewModel, private val list: List<Channel>, private val zapScope: CoroutineScope, private val channel: MutableState<Channel>, private val player: ExoPlayer, private val index: MutableIntState, private val lastZapAt: MutableLongState, private val zapJob: MutableState<Job?>, private val favoriteId: String?, private val context: Context, private val errorText: MutableState<String?>, private val resolution: MutableState<Pair<Int, Int>?>, private val decoder: MutableState<String?>, private val bitrateKbps: MutableState<Long>, private val epg: MutableState<List<EpgEntry>>, private val notice: MutableState<String?>, private val isPlaying: MutableState<Boolean>, private val tracks: MutableState<Tracks?>, private val controls: MutableState<Boolean>, private val dialog: MutableState<Int?>) : Function1<KeyEvent, Boolean> {
    override fun invoke(event: KeyEvent): Boolean {
        // Key-up events are ignored and left unconsumed, so a single press acts once rather than
        // on both its down and up events.
        if (event.type != KeyEventType.KeyDown) return false
        when (event.key) {
            Key.ChannelUp -> {
                // ChannelUp passes delta -1, the same step as D-pad Up and the previous-channel
                // action. ChannelDown passes 1.
                PlayerScreenChangeChannel(list, vm, zapScope, channel, player, index, lastZapAt, zapJob, favoriteId, context, errorText, resolution, decoder, bitrateKbps, epg, notice, isPlaying, tracks, -1)
                return true
            }

            Key.ChannelDown -> {
                PlayerScreenChangeChannel(list, vm, zapScope, channel, player, index, lastZapAt, zapJob, favoriteId, context, errorText, resolution, decoder, bitrateKbps, epg, notice, isPlaying, tracks, 1)
                return true
            }

            // All three media keys share one toggle path. MediaPlay and MediaPause therefore
            // toggle playback rather than setting a fixed state.
            Key.MediaPlayPause, Key.MediaPlay, Key.MediaPause -> {
                PlayerScreenTogglePause(player, vm)
                return true
            }

            Key.MediaFastForward -> {
                // Transport keys seek by 30,000 ms, three times the 10,000 ms D-pad step. isLive
                // is passed along so the seek helper knows whether the stream is live.
                PlayerScreenSeekBy(isLive, player, vm, 30000L)
                return true
            }

            Key.MediaRewind -> {
                PlayerScreenSeekBy(isLive, player, vm, -30000L)
                return true
            }
        }

        // The D-pad only drives playback while neither the controls nor a dialog is shown.
        if (controls.value || dialog.value != null) return false
        when (event.key) {
            Key.DirectionUp -> {
                // Up and Down change channel only for live content. Otherwise they do nothing but
                // still return true, so the event stops here.
                if (isLive) {
                    PlayerScreenChangeChannel(list, vm, zapScope, channel, player, index, lastZapAt, zapJob, favoriteId, context, errorText, resolution, decoder, bitrateKbps, epg, notice, isPlaying, tracks, -1)
                }
                return true
            }

            Key.DirectionDown -> {
                if (isLive) {
                    PlayerScreenChangeChannel(list, vm, zapScope, channel, player, index, lastZapAt, zapJob, favoriteId, context, errorText, resolution, decoder, bitrateKbps, epg, notice, isPlaying, tracks, 1)
                }
                return true
            }

            Key.DirectionLeft -> {
                // Left and Right seek by 10 seconds backward or forward.
                PlayerScreenSeekBy(isLive, player, vm, -10000L)
                return true
            }

            Key.DirectionRight -> {
                PlayerScreenSeekBy(isLive, player, vm, 10000L)
                return true
            }

            // Select opens the controls overlay and calls vm.touch(). From then on, controls is
            // true, so the check above returns false for later D-pad presses and leaves them to
            // the overlay.
            Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> {
                controls.value = true
                vm.touch()
                return true
            }
        }
        // Any key not matched above is left unconsumed for the rest of the UI.
        return false
    }
}
