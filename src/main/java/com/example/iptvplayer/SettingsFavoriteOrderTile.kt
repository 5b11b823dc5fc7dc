/*
 * Shows the favourite-channel sort mode, with the subtitle taken from az(vm.favAz), and flips it
 * on each click.
 */
package com.example.iptvplayer

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Sort
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class SettingsFavoriteOrderTile(
    private val vm: IptvViewModel,
) {
    @Composable
    fun LazyGridItemScope.Content() {
        Tile(
            Icons.AutoMirrored.Filled.Sort, "Favorite channels order",
            az(vm.favAz),
            onClick = remember (vm){ { vm.setFavoriteSortAz(!vm.favAz) } },
        )
    }
}
