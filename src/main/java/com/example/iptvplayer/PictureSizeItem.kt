package com.example.iptvplayer

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AspectRatio
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class PictureSizeItem(private val vm: IptvViewModel) : Function3<LazyGridItemScope, Composer, Int, Unit> {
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
        traceEventStart(478918001, changed, -1, "com.example.iptvplayer.SettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SettingsScreen.kt:102)")
      }
      // coerceIn keeps the list index in range: a stored 5 shows "Stretch" and -1 shows "Fit".
      // Clicks step 0→1→2→0, since (2 + 1) % 3 = 0; a stored 5 becomes 6 % 3 = 0.
      Tile(
          icon = Icons.Outlined.AspectRatio, title = "Picture size", desc = listOf("Fit", "Zoom", "Stretch")[vm.videoFit.coerceIn(0, 2)], onClick = {
        vm.changeVideoFit((vm.videoFit + 1) % 3)
      })
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
}
