/*
 * Skips straight to the next item in the list as a no-argument callback. It first sets nextIn to
 * 0, clearing the countdown value that PlayerScreenPlayerListener sets to 10 when a series item
 * ends. It then performs the same +1 change as the next-channel action.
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

/**
 * Apart from nextIn, the captured values match those of the next-channel action and reach
 * PlayerScreenChangeChannel in the same order. If that function's parameters change, both classes
 * need the same update.
 */
internal class PlayerScreenNextEpisodeAction(private val nextIn: MutableState<Int>, private val list: List<Channel>, private val vm: IptvViewModel, private val zapScope: CoroutineScope, private val channel: MutableState<Channel>, private val player: ExoPlayer, private val index: MutableIntState, private val lastZapAt: MutableLongState, private val zapJob: MutableState<Job?>, private val favoriteId: String?, private val context: Context, private val errorText: MutableState<String?>, private val resolution: MutableState<Pair<Int, Int>?>, private val decoder: MutableState<String?>, private val bitrateKbps: MutableState<Long>, private val epg: MutableState<List<EpgEntry>>, private val notice: MutableState<String?>, private val isPlaying: MutableState<Boolean>, private val tracks: MutableState<Tracks?>) : Function0<Unit> {
    override fun invoke() {
        // Cancel a pending auto-next and move to the next episode immediately.
        nextIn.value = 0; PlayerScreenChangeChannel(list, vm, zapScope, channel, player, index, lastZapAt, zapJob, favoriteId, context, errorText, resolution, decoder, bitrateKbps, epg, notice, isPlaying, tracks, 1)
    }
}
