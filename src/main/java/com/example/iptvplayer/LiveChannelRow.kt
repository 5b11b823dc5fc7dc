/*
 * Draws the live-channel search results as one horizontally scrolling row of channel cards, called
 * from a lazy list item. Each card gets focus modifiers for the first search result and for
 * returning focus by channel id. Clicking a card plays that channel with the whole row as its
 * playlist.
 */
package com.example.iptvplayer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp

internal class LiveChannelRow(
    private val vm: IptvViewModel,
    private val channels: List<Channel>,
    private val firstRow: Int,
    private val firstResult: FocusRequester,
    private val returnId: String,
    private val returnFocus: FocusRequester
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The row's scroll state comes from the view model under the fixed key search:live.
        val listState = vm.listState("search:live")
        val contentPadding = PaddingValues(12.dp, 8.dp)
        val horizontalArrangement = Arrangement.spacedBy(10.dp)
        LazyRow(
            content = {
                val items = channels
                items(
                    count = items.size,
                    key = null,
                    contentType = { items[it]; null }
                ) { index: Int ->
                    val ch = channels[index]
                    ChannelCard(
                        channel = ch,
                        modifier = searchScreenFirst(firstRow, firstResult, 0, index)
                            .then(searchScreenMark(returnId, returnFocus, ch.id)),
                        onClick = { vm.play(ch, list = channels) }
                    )
                }
            },
            state = listState,
            contentPadding = contentPadding,
            horizontalArrangement = horizontalArrangement
        )
    }
}
