/*
 * Renders one channel card in a box, tagged via homeScreenMark with the return id and focus, whose
 * click plays the channel with the favorites list.
 */
package com.example.iptvplayer

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester

@Composable
internal fun ChannelItem(
    items: List<Channel>,
    mod: Modifier,
    returnId: String?,
    returnFocus: FocusRequester,
    vm: IptvViewModel,
    favChannels: State<List<Channel>>,
    index: Int
) {
    val ch = items[index]
    // Only the first item gets the caller's modifier; the others start from a plain Modifier.
    Box(
        modifier = (if (index == 0) mod else Modifier)
            .then(homeScreenMark(returnId, returnFocus, ch)),
        contentAlignment = Alignment.TopStart
    ) {
        ChannelCard(ch, onClick = PlayChannelOnClick(vm, ch, favChannels))
    }
}
