package com.example.iptvplayer

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Cleanup for the preview player: clears the focus flag, detaches the lifecycle
 * observer and stops the shared player unless fullscreen playback takes over.
 */
internal class PreviewPlayerDisposable(
    private val vm: IptvViewModel?,
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        // Leaving the preview drops the "video is focused" flag.
        vm?.previewFocused = false
        // Detaching the observer stops lifecycle events from reaching the disposed preview.
        owner.lifecycle.removeObserver(observer)
        // Keep the shared player running only when switching to the play screen.
        if (vm?.screen !is Screen.Play) SharedPlayer.stop()
    }
}
