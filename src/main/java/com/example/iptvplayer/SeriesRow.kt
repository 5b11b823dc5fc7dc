/*
 * The series counterpart of the movie row is a horizontal lazy row of the latest shows, with its
 * scroll state taken from the view model under the series key. The items have no keys, so they are
 * identified by position, and all of them share a null content type.
 */
package com.example.iptvplayer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp

internal fun SeriesRow(
    vm: IptvViewModel,
    latestShowsState: State<List<SeriesShow>>,
    featuredState: MutableState<Any?>,
    mod: Modifier,
    returnId: String?,
    returnFocus: FocusRequester
): @Composable LazyItemScope.() -> Unit = {
    LazyRow(
        state = vm.listState("home:series"),
        contentPadding = PaddingValues(horizontal = 20.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // One snapshot feeds both the item count and the content, which keeps every index in
        // range.
        val list = latestShowsState.value
        items(
            list.size,
            null,
            SeriesRowContentType(list),
            SeriesRowContent(list, vm, mod, featuredState, returnId, returnFocus)
        )
    }
}
