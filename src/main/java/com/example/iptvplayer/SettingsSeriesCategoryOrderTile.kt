/*
 * Shows and flips the A-Z sort flag for series categories, which the view model keeps per content
 * type in the catAz map.
 */
package com.example.iptvplayer

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Sort
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class SettingsSeriesCategoryOrderTile(
    private val vm: IptvViewModel,
) {
    @Composable
    fun LazyGridItemScope.Content() {
        Tile(
            Icons.AutoMirrored.Filled.Sort, "Series category order",
            az(vm.catAz[ContentType.SERIES] == true),
            onClick = remember (vm){ { vm.setCategorySortAz(ContentType.SERIES,vm.catAz[ContentType.SERIES] != true) } },
        )
    }
}
