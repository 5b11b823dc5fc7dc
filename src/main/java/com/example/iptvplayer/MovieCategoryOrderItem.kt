/*
 * Grid tile like the live category order tile, but it reads and writes the MOVIE entry of
 * vm.catAz.
 */
package com.example.iptvplayer

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Sort
import androidx.compose.runtime.Composable

internal class MovieCategoryOrderItem(private val vm: IptvViewModel) : GridContent() {
    @Composable
    override fun invoke(scope: LazyGridItemScope) {
      Tile(
          icon = Icons.AutoMirrored.Filled.Sort,
          title = "Movie category order",
          desc = az(vm.catAz[ContentType.MOVIE] == true),
          onClick = { vm.setCategorySortAz(ContentType.MOVIE, vm.catAz[ContentType.MOVIE] != true) },
      )
    }
}
