/*
 * Grid tile that shows the channel sort flag vm.sortAz through az and, on click, stores its
 * opposite via setChannelSortAz.
 */
package com.example.iptvplayer

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Sort
import androidx.compose.runtime.Composable

internal class LiveChannelOrderItem(private val vm: IptvViewModel) : GridContent() {
    @Composable
    override fun invoke(scope: LazyGridItemScope) {
      // Unlike category order, this is one Boolean rather than a per-type map entry.
      Tile(
          icon = Icons.AutoMirrored.Filled.Sort, title = "Live channel order", desc = az(vm.sortAz), onClick = {
        vm.setChannelSortAz(!vm.sortAz)
      })
    }
}
