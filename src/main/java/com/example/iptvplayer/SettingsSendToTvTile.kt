/*
 * Renders the send-to-TV tile with a fixed subtitle; a click only sets the shared showSendToTv
 * flag to true, and nothing here sets it back to false.
 */
package com.example.iptvplayer

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Tv
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class SettingsSendToTvTile(private val showSendToTv: MutableState<Boolean>) {
@Composable
@JvmName("SettingsSendToTvTile")
fun LazyGridItemScope.Content() {
    Tile(Icons.Outlined.Tv, "Send playlist to TV",
        "For StreamBox on Samsung TVs",
        onClick = { showSendToTv.value = true })
}
}
