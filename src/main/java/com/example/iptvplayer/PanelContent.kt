/*
 * Renders the channel panel into a column, binding its search box to the view model's query and
 * numbering the given channels in order. It reads preview and favorite state from the view model,
 * and it writes back only the query and the previewed channel id.
 */
package com.example.iptvplayer

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp

/**
 * Channel panel content: search field, empty-state hint and the lazy channel list.
 */
internal class PanelContent(
    private val vm: IptvViewModel,
    private val channels: List<Channel>,
    private val channelList: LazyListState,
    private val playingFocus: FocusRequester
) {
    @Composable
    operator fun invoke(panel: ColumnScope) {
        // Edits write straight back to vm.query, so the field always shows what the view model
        // holds.
        PanelSearch(vm.query, "Search channels") { vm.query = it }

        Spacer(Modifier.height(8.dp))

        if (channels.isEmpty()) {
            val group = vm.selectedGroup
            // Favorites and recent each get their own advice, and any other group gets a generic
            // no-match message.
            val emptyText = if (group == SpecialGroup.FAVORITES) "No favorite channels yet. Preview a channel and press the heart." else if (group == SpecialGroup.RECENT) "Channels you watch appear here." else "No channels match."
            Text(emptyText, Modifier.padding(16.dp), muted)
        }

        LazyColumn(Modifier.fillMaxSize(), channelList) {
            items(channels.size) { index ->
                val channel = channels[index]
                // Numbers follow list position and start at 1, so the first row shown is always 1,
                // whatever its id.
                val number = index + 1
                val selected = channel.id == vm.previewChannelId
                val isFavorite = vm.isFavorite(channel.id)
                var modifier: Modifier = Modifier
                // Only the previewed channel's row gets playingFocus. If that channel is not in
                // the list, no row holds the requester.
                if (channel.id == vm.previewChannelId) {
                    modifier = Modifier.focusRequester(playingFocus)
                }
                ChannelRow(number, channel, selected, isFavorite, modifier) {
                    vm.previewChannelId = channel.id
                }
            }
        }
    }
}
