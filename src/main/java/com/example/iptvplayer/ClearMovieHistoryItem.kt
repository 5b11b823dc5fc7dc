package com.example.iptvplayer

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.History
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class ClearMovieHistoryItem(private val vm: IptvViewModel) : Function3<LazyGridItemScope, Composer, Int, Unit> {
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
        traceEventStart(1346845363, changed, -1, "com.example.iptvplayer.SettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SettingsScreen.kt:100)")
      }
      // Clears only ContentType.MOVIE history. Whether resume points also go, as the "And resume
      // points" text says, depends on vm.clearHistory for that type.
      Tile(
          icon = Icons.Outlined.History,
          title = "Clear movie history",
          desc = "And resume points",
          onClick = { vm.clearHistory(ContentType.MOVIE) },
      )
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
}
