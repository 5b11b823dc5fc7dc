/*
 * Wraps a backward channel change as a no-argument callback, so callers can trigger it without
 * holding the state holders. It passes each captured value unchanged to PlayerScreenChangeChannel
 * with delta = -1. This is the same step that ChannelUp and D-pad Up use in the key handler.
 */
package com.example.iptvplayer

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class PlayerScreenPreviousChannelAction(private val list: List<Channel>, private val vm: IptvViewModel, private val zapScope: CoroutineScope, private val channel: MutableState<Channel>, private val player: ExoPlayer, private val index: MutableIntState, private val lastZapAt: MutableLongState, private val zapJob: MutableState<Job?>, private val favoriteId: String?, private val context: Context, private val errorText: MutableState<String?>, private val resolution: MutableState<Pair<Int, Int>?>, private val decoder: MutableState<String?>, private val bitrateKbps: MutableState<Long>, private val epg: MutableState<List<EpgEntry>>, private val notice: MutableState<String?>, private val isPlaying: MutableState<Boolean>, private val tracks: MutableState<Tracks?>) : Function0<Unit> {
    override fun invoke() {
        // Only the sign of delta differs from the next-channel action. Keep the two argument lists
        // in step whenever PlayerScreenChangeChannel's parameters change.
        PlayerScreenChangeChannel(list, vm, zapScope, channel, player, index, lastZapAt, zapJob, favoriteId, context, errorText, resolution, decoder, bitrateKbps, epg, notice, isPlaying, tracks, delta = -1)
    }
}
