package com.example.iptvplayer

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Sort
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class LiveCategoryOrderItem(private val vm: IptvViewModel) : Function3<LazyGridItemScope, Composer, Int, Unit> {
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
        traceEventStart(44954320, changed, -1, "com.example.iptvplayer.SettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SettingsScreen.kt:106)")
      }
      // A missing LIVE entry in vm.catAz reads as false. The click passes the negation, so missing
      // or false becomes true and true becomes false.
      Tile(
          icon = Icons.AutoMirrored.Filled.Sort, title = "Live category order", desc = az(vm.catAz[ContentType.LIVE] == true), onClick = {
        vm.setCategorySortAz(ContentType.LIVE, vm.catAz[ContentType.LIVE] != true)
      })
      // Guarded by the same check as traceEventStart, so an end is called only when a start was.
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
}
