/*
 * Shows series search results as a horizontal row of poster cards, each opening the show's episode
 * screen when clicked rather than playing. Cards are built like the movie row's, but they use row
 * index 2 for focus.
 */
package com.example.iptvplayer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// first(row, index) and mark(id) supply the focus modifiers of the search screen
@Composable
internal fun LazyItemScope.SeriesRowItem(
    vm: IptvViewModel,
    shows: List<SeriesShow>,
    first: (row: Int, index: Int) -> Modifier,
    mark: (id: String) -> Modifier,
) {
    // Uses a key distinct from the movie row's "search:movies".
    val state = vm.listState("search:series")
    val contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp)
    val horizontalArrangement = Arrangement.spacedBy(10.dp)
    LazyRow(
        state = state,
        contentPadding = contentPadding,
        horizontalArrangement = horizontalArrangement,
    ) {
        itemsIndexed(shows) { index, show ->
            val title = show.name
            val imageUrl = show.logo
            val subtitle = show.rating
            // The favorite flag is read from the view model for each item each time it composes.
            val favorite = vm.isFavorite(show.id)
            // series results are row 2 of the search screen
            val modifier = first(2, index).then(mark(show.id))
            PosterCard(
                title,
                imageUrl,
                subtitle,
                false,
                favorite,
                modifier,
            ) {
                // Clicking navigates instead of playing, and the whole show is handed to the
                // episodes screen.
                vm.open(Screen.Episodes(show))
            }
        }
    }
}
