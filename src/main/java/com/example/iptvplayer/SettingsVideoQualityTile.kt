/*
 * Shows the video-quality preference as a two-state tile, and a click flips it through
 * toggleBestQuality on the view model.
 */
package com.example.iptvplayer

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.HighQuality
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class SettingsVideoQualityTile(
    private val vm: IptvViewModel,
) {
    @Composable
    fun LazyGridItemScope.Content() {
        Tile(
            Icons.Outlined.HighQuality, "Video quality",
            if (vm.bestQuality) "Best available" else "Automatic (saves data)",
            onClick = remember (vm){ { vm.toggleBestQuality() } },
        )
    }
}
