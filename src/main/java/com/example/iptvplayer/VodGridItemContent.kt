/*
 * Maps a grid index to a PosterCard for a Channel or SeriesShow. Selecting a card writes it into
 * the shared selected state, and opening it goes through the view model. The card whose id equals
 * returnId also carries returnFocus, so the caller can move focus back to it.
 */
package com.example.iptvplayer

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

/** Renders one poster cell in the VOD grid for a channel or series; other items render nothing. */
@Composable
internal fun LazyGridItemScope.VodGridItemContent(
    items: List<Any>,
    index: Int,
    vm: IptvViewModel,
    returnId: String?,
    returnFocus: FocusRequester,
    selected: MutableState<Any?>,
    titles: List<Channel>,
) {
    // The item is read by index on each composition, so index must lie within items or the lookup
    // throws.
    when (val item = items[index]) {
        is Channel -> PosterCard(
            item.name, item.logo, item.rating,
            selected.value == item, vm.isFavorite(item.id),
            // The item focus should return to gets the focus requester
            if (item.id == returnId) Modifier.focusRequester(returnFocus) else Modifier,
            onSelect = remember(selected, item) { { selected.value = item } },
            onOpen = remember(selected, item, vm, titles) {
                {
                    // Opening marks the item selected first, so selection matches the opened card
                    // even without a prior onSelect.
                    selected.value = item
                    // Playback gets titles as its list rather than the mixed items list.
                    vm.play(item, list = titles)
                }
            },
        )
        is SeriesShow -> PosterCard(
            item.name, item.logo, item.rating,
            selected.value == item, vm.isFavorite(item.id),
            if (item.id == returnId) Modifier.focusRequester(returnFocus) else Modifier,
            onSelect = remember(selected, item) { { selected.value = item } },
            onOpen = remember(selected, item, vm, titles) {
                {
                    selected.value = item
                    // A series opens its episodes screen instead of playing directly.
                    vm.open(Screen.Episodes(item))
                }
            },
        )
    }
}
