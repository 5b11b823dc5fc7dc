/*
 * Renders the Live TV section header with the channel count, for example Live TV (3) for three
 * channels.
 */
package com.example.iptvplayer

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class LiveTvSectionItem(
    private val channels: List<Channel>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Section("Live TV (${channels.size})")
    }
}
