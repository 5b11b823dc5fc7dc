/*
 * Shows the subtitle size as one of four labels, and each click advances the size through
 * cycleSubSize on the view model.
 */
package com.example.iptvplayer

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Subtitles
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class SettingsSubtitleSizeTile(
    private val vm: IptvViewModel,
) {
    @Composable
    fun LazyGridItemScope.Content() {
        Tile(
            Icons.Outlined.Subtitles, "Subtitle size",
            listOf("Small", "Normal", "Large", "Extra large")[vm.subSize.coerceIn(0, 3)],
            onClick = remember (vm){ { vm.cycleSubSize() } },
        )
    }
}
