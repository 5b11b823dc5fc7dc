/*
 * Shows the subtitle style as one of three labels, and each click advances the style through
 * cycleSubStyle on the view model.
 */
package com.example.iptvplayer

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FormatColorText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class SettingsSubtitleStyleTile(
    private val vm: IptvViewModel,
) {
    @Composable
    fun LazyGridItemScope.Content() {
        Tile(
            Icons.Outlined.FormatColorText, "Subtitle style",
            listOf("White", "Yellow", "White on black")[vm.subStyle.coerceIn(0, 2)],
            onClick = remember (vm){ { vm.cycleSubStyle() } },
        )
    }
}
