/*
 * Renders the reload tile; its subtitle reads "Loading…" while vm.loading is true and is null
 * otherwise, and each click calls vm.reload without checking loading.
 */
package com.example.iptvplayer

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.runtime.Composable

internal class SettingsReloadTile(private val vm: IptvViewModel) {
@Composable
@JvmName("SettingsReloadTile")
fun LazyGridItemScope.Content() {
    Tile(Icons.Outlined.Refresh, "Reload playlist", if (vm.loading) "Loading…" else null,
        onClick = { vm.reload() })
}
}
