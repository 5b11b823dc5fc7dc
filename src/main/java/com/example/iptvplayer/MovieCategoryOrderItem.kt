package com.example.iptvplayer

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Sort
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class MovieCategoryOrderItem(private val vm: IptvViewModel) : Function3<LazyGridItemScope, Composer, Int, Unit> {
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
        traceEventStart(-822973042, changed, -1, "com.example.iptvplayer.SettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SettingsScreen.kt:109)")
      }
      // Same rule as the live category tile, keyed by ContentType.MOVIE. A missing entry reads as
      // false, so the first click sets it to true.
      Tile(
          icon = Icons.AutoMirrored.Filled.Sort,
          title = "Movie category order",
          desc = az(vm.catAz[ContentType.MOVIE] == true),
          onClick = { vm.setCategorySortAz(ContentType.MOVIE, vm.catAz[ContentType.MOVIE] != true) },
      )
      // Closes the trace section opened above only while tracing is on, matching the guard on
      // traceEventStart.
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
}
