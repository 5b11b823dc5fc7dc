package com.example.iptvplayer

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class PlayOrSelectChannelAction(
    private val movie: Channel,
    private val vm: IptvViewModel,
    private val featured: MutableState<Any?>,
    private val latestMovies: State<List<Channel>>,
) : () -> Unit {
    override fun invoke() {
        // Playing needs movie already featured, and the queue is latestMovies as read at click time.
        if (featured.value == movie) vm.play(movie, list = latestMovies.value)
        else featured.value = movie
    }
}
