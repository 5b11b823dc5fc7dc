package com.example.iptvplayer

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class FavoriteButtonContent(private val fav: Boolean) : (RowScope, Composer, Int) -> Unit {
    override fun invoke(
        button: RowScope,
        composer: Composer,
        changed: Int
    ) {
        // Skips the body when the flags show no change and the composer is skipping.
        if ((changed and 0x11) == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    1785352787,
                    changed, -1,
                    "com.example.iptvplayer.LiveScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (LiveScreen.kt:216)"
                )
            }

            val fav = fav
            // A filled heart and the marquee tint mark a favorite, and an outlined heart with
            // paper marks a non-favorite. The label colour stays paper in both cases.
            val group = if (fav) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder
            // The icon has no content description because the text beside it carries the meaning.
            val subject = null
            val group1 = if (fav) marquee else paper
            Icon(group, subject, null, group1, composer, 48, 4)

            Spacer(Modifier.width(6.dp), composer, 6)

            Text(
                if (fav) "Favorite" else "Add to favorites", null, paper, 0L, null, null, null,
                0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 384, 0, 131066
            )

            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
