/*
 * Grid tile that shows whether live categories are sorted A–Z and flips that setting, reading the
 * per-type flag from vm.catAz.
 */
package com.example.iptvplayer

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Sort
import androidx.compose.runtime.Composable

internal class LiveCategoryOrderItem(private val vm: IptvViewModel) : GridContent() {
    @Composable
    override fun invoke(scope: LazyGridItemScope) {
      // A missing LIVE entry reads as false in both checks, so the first click stores true.
      Tile(
          icon = Icons.AutoMirrored.Filled.Sort, title = "Live category order", desc = az(vm.catAz[ContentType.LIVE] == true), onClick = {
        vm.setCategorySortAz(ContentType.LIVE, vm.catAz[ContentType.LIVE] != true)
      })
    }
}
