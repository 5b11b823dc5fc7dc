package com.example.iptvplayer

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener

/**
 * DisposableEffect onDispose: save position, unbind this screen, and stop playback unless a live
 * channel is left for the live Browse screen (there it stays on as the preview).
 */
internal class PlayerScreenDisposable(
    private val lifecycleOwner: androidx.lifecycle.LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val player: ExoPlayer,
    private val listener: Player.Listener,
    private val analytics: AnalyticsListener,
    private val vm: IptvViewModel,
    private val channelState: MutableState<Channel>
) : DisposableEffectResult {
    override fun dispose() {
        // Read the channel at dispose time, not at effect start, so the position is saved for
        // whatever channel was playing last.
        val ch = channelState.value
        // Save before detaching listeners and before any stop, while the player still reports this
        // channel's position.
        savePosition(player, vm, ch)
        lifecycleOwner.lifecycle.removeObserver(observer)
        player.removeListener(listener)
        player.removeAnalyticsListener(analytics)
        // By dispose, vm.screen already holds the screen being navigated to. The explicit cast is
        // needed because the property can't be smart-cast.
        val toBrowse = ch.type == ContentType.LIVE && vm.screen is Screen.Browse && (vm.screen as Screen.Browse).type == ContentType.LIVE
        if (toBrowse) {
            // Playback keeps running. The Browse screen picks this id up as its preview.
            vm.previewChannelId = ch.id
        } else {
            SharedPlayer.stop()
        }
    }
}
