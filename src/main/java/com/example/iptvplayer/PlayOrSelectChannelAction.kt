package com.example.iptvplayer

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class PlayOrSelectChannelAction(
    private val m: Channel,
    private val vm: IptvViewModel,
    private val featured: MutableState<Any?>,
    private val latestMovies: State<List<Channel>>,
) : () -> Unit {
    override fun invoke() {
        // Playing needs m already featured, and the queue is latestMovies as read at click time.
        if (featured.value == m) vm.play(m, list = latestMovies.value)
        else featured.value = m
    }
}
