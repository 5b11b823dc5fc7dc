/*
 * Shows the auto-start setting as a two-state grid tile: the subtitle is picked from vm.autoStart
 * and a click flips the setting through the view model.
 */
package com.example.iptvplayer

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PlayCircle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class SettingsAutoStartTile(
    private val vm: IptvViewModel,
) {
    @Composable
    fun LazyGridItemScope.Content() {
        Tile(
            Icons.Outlined.PlayCircle, "Auto-start",
            if (vm.autoStart) "Opens last channel" else "Off",
            onClick = remember (vm){ { vm.toggleAutoStart() } },
        )
    }
}
