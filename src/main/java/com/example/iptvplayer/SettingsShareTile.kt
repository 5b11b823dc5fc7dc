/*
 * Renders the share tile with a fixed subtitle; a click sets the shared showShare flag to true,
 * and this class never sets it back to false.
 */
package com.example.iptvplayer

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Share
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class SettingsShareTile(private val showShare: MutableState<Boolean>) {
@Composable
@JvmName("SettingsShareTile")
fun LazyGridItemScope.Content() {
    Tile(Icons.Outlined.Share, "Share playlist", "Send a login to a customer",
        onClick = { showShare.value = true })
}
}
