/*
 * Renders a tile that toggles vm.externalPlayer: its subtitle shows the current value, and each
 * click passes the negated value to changeExternalPlayer, so true becomes false and back.
 */
package com.example.iptvplayer

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.OpenInNew
import androidx.compose.runtime.Composable

internal class SettingsPlayerTile(private val vm: IptvViewModel) {
@Composable
@JvmName("SettingsPlayerTile")
fun LazyGridItemScope.Content() {
    Tile(Icons.Outlined.OpenInNew, "Player",
        if (vm.externalPlayer) "External app" else "StreamBox player",
        onClick = { vm.changeExternalPlayer(!vm.externalPlayer) })
}
}
