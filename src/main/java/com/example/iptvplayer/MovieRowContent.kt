/*
 * Renders one movie poster per row index. A poster is highlighted when its item equals the
 * currently featured value, and its favorite mark comes from the view model. Selecting and opening
 * are handed to action objects that receive the featured state, and the open action also gets the
 * view model and the movies list state.
 */
package com.example.iptvplayer

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester

internal fun MovieRowContent(
    items: List<Channel>,
    vm: IptvViewModel,
    mod: Modifier,
    featuredState: MutableState<Any?>,
    latestMoviesState: State<List<Channel>>,
    returnId: String?,
    returnFocus: FocusRequester
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val item = items[index]
    val title = item.name
    val logo = item.logo
    val rating = item.rating
    val selected = (featuredState.value == item)
    val favorite = vm.isFavorite(item.id)
    // Only the first poster of the row gets the caller's modifier.
    val modifier = (if (index == 0) mod else Modifier).then(homeScreenMark(returnId, returnFocus, item))
    PosterCard(
        title,
        logo,
        rating,
        selected,
        favorite,
        modifier,
        onSelect = SelectChannelAction(item, featuredState),
        onOpen = PlayOrSelectChannelAction(item, vm, featuredState, latestMoviesState)
    )
}
