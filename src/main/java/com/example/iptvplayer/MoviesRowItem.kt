/*
 * Shows movie search results as a horizontal row of poster cards, each playing its movie when
 * clicked. The row's scroll state comes from the view model under a fixed key.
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
internal fun LazyItemScope.MoviesRowItem(
    vm: IptvViewModel,
    movies: List<Channel>,
    first: (row: Int, index: Int) -> Modifier,
    mark: (id: String) -> Modifier,
) {
    // The key is a constant, so every composition asks the view model for the state of the same
    // row.
    val state = vm.listState("search:movies")
    val contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp)
    val horizontalArrangement = Arrangement.spacedBy(10.dp)
    LazyRow(
        state = state,
        contentPadding = contentPadding,
        horizontalArrangement = horizontalArrangement,
    ) {
        itemsIndexed(movies) { index, movie ->
            MoviesItemContent(vm, movie, index, first, mark)
        }
    }
}

@Composable
private fun MoviesItemContent(
    vm: IptvViewModel,
    movie: Channel,
    index: Int,
    first: (row: Int, index: Int) -> Modifier,
    mark: (id: String) -> Modifier,
) {
    // Movies are row 1 of the search screen's focus grid. first(1, index) is chained before the id
    // marker, and the fourth argument is always false here.
    PosterCard(movie.name, movie.logo, movie.rating, false, vm.isFavorite(movie.id), first(1, index).then(mark(movie.id))) {
        vm.play(movie)
    }
}
