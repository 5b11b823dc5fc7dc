package com.example.iptvplayer

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Sort
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class LiveChannelOrderItem(private val vm: IptvViewModel) : Function3<LazyGridItemScope, Composer, Int, Unit> {
    override fun invoke(
      scope: LazyGridItemScope,
      composer: Composer,
      changed: Int,
    ) {
      // Nothing changed and the composer may skip: leave this item as it is
      if ((changed and 0x11 == 0x10) && composer.skipping) {
        composer.skipToGroupEnd()
        return
      }
      if (isTraceInProgress()) {
        traceEventStart(-389009361, changed, -1, "com.example.iptvplayer.SettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SettingsScreen.kt:108)")
      }
      // Uses the single vm.sortAz flag with no ContentType key, unlike the vm.catAz map behind the
      // category tiles. A click passes its negation.
      Tile(
          icon = Icons.AutoMirrored.Filled.Sort, title = "Live channel order", desc = az(vm.sortAz), onClick = {
        vm.setChannelSortAz(!vm.sortAz)
      })
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
}
