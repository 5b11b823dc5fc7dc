/*
 * Clears the view model's preview tap callback when the effect is disposed.
 */
package com.example.iptvplayer

import androidx.compose.runtime.DisposableEffectResult

internal class PreviewTapDisposable(private val vm: IptvViewModel) : DisposableEffectResult {
    override fun dispose() {
        vm.onPreviewTap = null
    }
}
