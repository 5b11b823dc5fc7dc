/*
 * Renders a settings grid tile that has no subtitle, and whose click asks the view model to open
 * the add-playlist screen.
 */
package com.example.iptvplayer

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.PlaylistAdd
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class SettingsAddPlaylistTile(
    private val vm: IptvViewModel,
) {
    @Composable
    fun LazyGridItemScope.Content() {
        Tile(
            Icons.AutoMirrored.Filled.PlaylistAdd, "Add playlist", null,
            onClick = remember (vm){ { vm.open(Screen.AddPlaylist) } },
        )
    }
}
