/*
 * Shows the favorite channels as a horizontal lazy row, with one ChannelItem per favorite and a
 * shared content type. The view model keeps the row's scroll state under a fixed key.
 */
package com.example.iptvplayer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.FavoritesRow(
    vm: IptvViewModel,
    favChannels: State<List<Channel>>,
    mod: Modifier,
    returnId: String?,
    returnFocus: FocusRequester
) {
    LazyRow(
        state = vm.listState("home:fav"),
        contentPadding = PaddingValues(horizontal = 20.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // The count, the content type and each item all index into this one list, so every index
        // stays within its bounds.
        val list = favChannels.value
        items(
            count = list.size,
            contentType = ChannelContentType(list)
        ) { index ->
            ChannelItem(list, mod, returnId, returnFocus, vm, favChannels, index)
        }
    }
}
