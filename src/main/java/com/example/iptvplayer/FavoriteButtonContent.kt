/*
 * Draws the inside of a favorite toggle button: a heart icon, a 6 dp gap and a label. The single
 * fav flag passed at construction switches the icon shape, its tint and the label text.
 */
package com.example.iptvplayer

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class FavoriteButtonContent(private val fav: Boolean) {
    @Composable
    operator fun invoke(button: RowScope) {
        val icon = if (fav) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder
        // The icon has no content description because the text label beside it already states the
        // favorite state.
        val contentDescription = null
        val tint = if (fav) marquee else paper
        Icon(icon, contentDescription, tint = tint)

        Spacer(Modifier.width(6.dp))

        Text(if (fav) "Favorite" else "Add to favorites", color = paper)
    }
}
