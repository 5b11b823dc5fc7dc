/*
 * Renders the support tile from the given name and contact strings.
 */
package com.example.iptvplayer

import android.content.Context
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.SupportAgent
import androidx.compose.runtime.Composable

internal class SettingsSupportTile(
private val supportName: String,
private val supportContact: String,
private val context: Context) {
@Composable
@JvmName("SettingsSupportTile")
fun LazyGridItemScope.Content() {
    // Blank parts are dropped before joining, so a name "Help" with a blank contact gives "Help",
    // and two blanks give an empty subtitle.
    val sub = listOf(supportName, supportContact).filter { it.isNotBlank() }.joinToString(" · ")
    Tile(Icons.Outlined.SupportAgent, "Support", sub,
        onClick = { if (supportContact.isNotBlank()) openSupportChat(context, supportContact) })
}
}
