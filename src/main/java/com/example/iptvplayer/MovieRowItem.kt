/*
 * Renders one movie poster card in the movie search row from the item at the given index, showing
 * its name, logo, rating and favorite status. Clicking the card plays that movie with movies as
 * the playlist.
 */
package com.example.iptvplayer

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusRequester

internal class MovieRowItem(
    private val items: List<Channel>,
    private val vm: IptvViewModel,
    private val movies: List<Channel>,
    private val firstRow: Int,
    private val firstResult: FocusRequester,
    private val returnId: String,
    private val returnFocus: FocusRequester
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val m = items[index]
        PosterCard(
            m.name,
            m.logo,
            m.rating,
            false,
            vm.isFavorite(m.id),
            searchScreenFirst(firstRow, firstResult, 1, index)
                .then(searchScreenMark(returnId, returnFocus, m.id))
        ) { vm.play(m, list = movies) }
    }
}
