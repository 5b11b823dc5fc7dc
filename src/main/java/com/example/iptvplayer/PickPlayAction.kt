/*
 * Handles pressing an EPG entry: marks it picked, then starts catch-up playback of that entry or
 * live playback of the channel.
 */
package com.example.iptvplayer

import androidx.compose.runtime.MutableState

internal class PickPlayAction(
    private val entry: EpgEntry,
    private val playable: Boolean,
    private val vm: IptvViewModel,
    private val channel: Channel,
    private val live: Boolean,
    private val shown: List<Channel>,
    private val picked: MutableState<EpgEntry?>,
) : () -> Unit {
    override fun invoke() {
        picked.value = entry
        // Catch-up takes priority over live; when neither flag holds, only the pick changes.
        when {
            playable -> vm.playCatchup(channel, entry)
            live -> vm.play(channel, list = shown)
        }
    }
}
