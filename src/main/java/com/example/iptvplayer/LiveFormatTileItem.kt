package com.example.iptvplayer

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.SettingsInputAntenna
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Grid item content for the live stream format tile. It reads vm.liveFormat when it runs and
 * changes it only from the click.
 */
internal class LiveFormatTileItem(private val vm: IptvViewModel) : Function3<LazyGridItemScope, Composer, Int, Unit> {
    override fun invoke(
      scope: LazyGridItemScope,
      composer: Composer,
      changed: Int,
    ) {
      // Nothing changed and the composer may skip: leave this item as it is
      if ((changed and 0x11 == 0x10) && composer.skipping) {
        // Skipping keeps this grid item's previous content and calls neither Tile nor the trace
        // functions.
        composer.skipToGroupEnd()
        // Returning here, before traceEventStart, keeps the start and end calls paired.
        return
      }
      // The trace start and end run only while a trace is in progress, and they wrap the Tile
      // call.
      if (isTraceInProgress()) {
        traceEventStart(-2080194571, changed, -1, "com.example.iptvplayer.SettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SettingsScreen.kt:95)")
      }
      // Only "ts" shows as MPEG-TS. Any other value shows "HLS", and a click sets it to "ts". From
      // "ts" a click sets "m3u8", so the two alternate.
      Tile(
          icon = Icons.Outlined.SettingsInputAntenna, title = "Live stream format", desc = if (vm.liveFormat == "ts") "MPEG-TS" else "HLS", onClick = {
        vm.changeLiveFormat(if (vm.liveFormat == "ts") "m3u8" else "ts")
      })
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
}
