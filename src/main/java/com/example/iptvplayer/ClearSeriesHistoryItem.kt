package com.example.iptvplayer

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.History
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class ClearSeriesHistoryItem(private val vm: IptvViewModel) : Function3<LazyGridItemScope, Composer, Int, Unit> {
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
        traceEventStart(912881682, changed, -1, "com.example.iptvplayer.SettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SettingsScreen.kt:101)")
      }
      // Same as the movie tile but for ContentType.SERIES. The click calls vm.clearHistory at
      // once; this item has no confirmation step.
      Tile(
          icon = Icons.Outlined.History,
          title = "Clear series history",
          desc = "And resume points",
          onClick = { vm.clearHistory(ContentType.SERIES) },
      )
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
}
