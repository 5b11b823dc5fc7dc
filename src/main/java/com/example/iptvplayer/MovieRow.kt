/*
 * Produces the home screen's horizontal row of latest movies as an item lambda for an enclosing
 * lazy list. MovieRowContent builds each poster from the same list snapshot, and the scroll
 * position is taken from the view model under the movies key.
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

internal fun MovieRow(
    vm: IptvViewModel,
    latestMoviesState: State<List<Channel>>,
    featuredState: MutableState<Any?>,
    mod: Modifier,
    returnId: String?,
    returnFocus: FocusRequester
): @Composable LazyItemScope.() -> Unit = {
    LazyRow(
        state = vm.listState("home:movies"),
        contentPadding = PaddingValues(horizontal = 20.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // The list is read once per content pass, so the item count and the content factory index
        // the same list and indices stay in range.
        val list = latestMoviesState.value
        items(
            list.size,
            null,
            { index ->
                list[index]
                null
            },
            MovieRowContent(list, vm, mod, featuredState, latestMoviesState, returnId, returnFocus)
        )
    }
}
