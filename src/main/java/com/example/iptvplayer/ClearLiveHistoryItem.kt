package com.example.iptvplayer

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.History
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class ClearLiveHistoryItem(private val vm: IptvViewModel) : Function3<LazyGridItemScope, Composer, Int, Unit> {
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
        traceEventStart(1780809044, changed, -1, "com.example.iptvplayer.SettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SettingsScreen.kt:99)")
      }
      // Clears history for ContentType.LIVE only; movies and series have their own tiles. desc is
      // null, so this tile gets no description text.
      Tile(
          icon = Icons.Outlined.History,
          title = "Clear channel history",
          desc = null,
          onClick = { vm.clearHistory(ContentType.LIVE) },
      )
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
}
