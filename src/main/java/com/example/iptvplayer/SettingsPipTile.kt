/*
 * Shows the picture-in-picture setting as a tile: the subtitle is one of two texts chosen by
 * vm.pipEnabled, and a click calls togglePip on the view model.
 */
package com.example.iptvplayer

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PictureInPicture
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class SettingsPipTile(
    private val vm: IptvViewModel,
) {
    @Composable
    fun LazyGridItemScope.Content() {
        Tile(
            Icons.Outlined.PictureInPicture, "Picture-in-picture",
            if (vm.pipEnabled) "On (phone Home button)" else "Off",
            onClick = remember (vm){ { vm.togglePip() } },
        )
    }
}
