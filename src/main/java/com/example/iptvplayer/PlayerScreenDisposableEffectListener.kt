/*
 * Serves as the body of a Compose DisposableEffect for the player screen. When invoked, it builds
 * a playback listener and an analytics listener over the screen's shared state holders, along with
 * a lifecycle observer, and attaches all three to the player or the lifecycle. Because the state
 * objects are the ones the screen reads, each player callback shows up directly in the UI. The
 * result it returns receives every object attached here.
 */
package com.example.iptvplayer

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer

internal class PlayerScreenDisposableEffectListener(private val player: ExoPlayer, private val owner: LifecycleOwner, private val channel: MutableState<Channel>, private val list: List<Channel>, private val errorText: MutableState<String?>, private val resolution: MutableState<Pair<Int, Int>?>, private val index: MutableIntState, private val nextIn: MutableState<Int>, private val bitrateKbps: MutableState<Long>, private val decoder: MutableState<String?>, private val isLive: Boolean, private val epg: MutableState<List<EpgEntry>>, private val notice: MutableState<String?>, private val vm: IptvViewModel, private val context: Context, private val isPlaying: MutableState<Boolean>, private val tracks: MutableState<Tracks?>) : Function1<DisposableEffectScope, DisposableEffectResult> {
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        val listener = PlayerScreenPlayerListener(isPlaying, list, errorText, channel, index, nextIn, resolution, tracks, isLive)
        val analytics = PlayerScreenAnalyticsListener(bitrateKbps, decoder)
        // Pausing on ON_STOP halts playback once the screen is no longer visible. This observer
        // does not resume playback on ON_START.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) player.pause()
        }
        player.addListener(listener)
        player.addAnalyticsListener(analytics)
        owner.lifecycle.addObserver(observer)

        // The owner, observer, player and both listeners are handed on so that the returned result
        // can reach them when the effect leaves composition. Without this, the listeners would
        // stay attached and keep writing to this screen's state.
        return PlayerScreenDisposable(owner, observer, player, listener, analytics, vm, channel)
    }
}
