package com.example.iptvplayer

import androidx.compose.runtime.MutableState

/**
 * Only features m; unlike PlayOrSelectChannelAction, it never plays it.
 */
internal class SelectChannelAction(
    private val m: Channel,
    private val featured: MutableState<Any?>
) : () -> Unit {
    override fun invoke() {
        featured.value = m
    }
}
