/*
 * Click handler that plays the channel and reads the favorites list only when clicked, not when
 * created.
 */
package com.example.iptvplayer

import androidx.compose.runtime.State

internal class PlayChannelOnClick(
    private val vm: IptvViewModel,
    private val ch: Channel,
    private val favChannels: State<List<Channel>>
) : () -> Unit {
    override fun invoke() {
        vm.play(ch, list = favChannels.value)
    }
}
