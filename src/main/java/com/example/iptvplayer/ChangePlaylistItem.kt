/*
 * Grid tile that shows the active playlist's name and, on click, asks the view model to open the
 * playlists screen.
 */
package com.example.iptvplayer

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.SwapHoriz
import androidx.compose.runtime.Composable

internal class ChangePlaylistItem(private val vm: IptvViewModel) : GridContent() {
    @Composable
    override fun invoke(scope: LazyGridItemScope) {
      // When vm.active is null, the safe call passes a null subtitle.
      Tile(
          icon = Icons.Outlined.SwapHoriz, title = "Change playlist", desc = vm.active?.name, onClick = { vm.open(
        Screen.Playlists) })
    }
}
