/*
 * Renders a settings grid tile whose click only sets the shared showAbout flag to true; resetting
 * it to false is left to whoever reads that flag.
 */
package com.example.iptvplayer

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class SettingsAboutTile(private val showAbout: MutableState<Boolean>) {
@Composable
@JvmName("SettingsAboutTile")
fun LazyGridItemScope.Content() {
    Tile(Icons.Outlined.Info, "About", "Version 3.0",
        onClick = { showAbout.value = true })
}
}
