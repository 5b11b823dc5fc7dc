package com.example.iptvplayer

import androidx.compose.runtime.MutableState

/**
 * Only features movie; unlike PlayOrSelectChannelAction, it never plays it.
 */
internal class SelectChannelAction(
    private val movie: Channel,
    private val featured: MutableState<Any?>
) : () -> Unit {
    override fun invoke() {
        featured.value = movie
    }
}
