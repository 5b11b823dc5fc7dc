/*
 * Shows the automatic-update setting as a tile, but a click does not change the setting: it sets a
 * Boolean flag held in a MutableState that the tile's creator passes in and shares.
 */
package com.example.iptvplayer

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Update
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class SettingsAutoUpdateTile(
    private val vm: IptvViewModel,
    private val showAutoUpdate: MutableState<Boolean>,
) {
    @Composable
    fun LazyGridItemScope.Content() {
        Tile(
            Icons.Outlined.Update, "Automatic update",
            AUTO_UPDATE_SHORT[vm.autoUpdate.coerceIn(0, 3)],
            // Opens the auto-update dialog
            onClick = remember { { showAutoUpdate.value = true } },
        )
    }
}
