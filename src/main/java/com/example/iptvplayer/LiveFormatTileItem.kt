/*
 * Grid tile that toggles the live stream format between "ts" and "m3u8", showing them as MPEG-TS
 * and HLS.
 */
package com.example.iptvplayer

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.SettingsInputAntenna
import androidx.compose.runtime.Composable

internal class LiveFormatTileItem(private val vm: IptvViewModel) : GridContent() {
    @Composable
    override fun invoke(scope: LazyGridItemScope) {
      // Any value other than "ts", even an unknown string, shows as HLS and switches to "ts" on
      // click.
      Tile(
          icon = Icons.Outlined.SettingsInputAntenna, title = "Live stream format", desc = if (vm.liveFormat == "ts") "MPEG-TS" else "HLS", onClick = {
        vm.changeLiveFormat(if (vm.liveFormat == "ts") "m3u8" else "ts")
      })
    }
}
