package com.example.iptvplayer

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.History
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

/**
 * selectedGroup() null means no group filter; startFocus is attached only to the "All" row.
 */
@Composable
fun ColumnScope.groupList(
    channels: List<Channel>,
    groups: List<String>,
    counts: Map<String, Int>,
    startFocus: FocusRequester,
    selectedGroup: () -> String?,
    onSelectGroup: (String?) -> Unit,
) {
    LazyColumn(modifier = Modifier.fillMaxSize()) {
        // "All" row: selected when no group filter is set, clicking clears the filter
        item {
            CategoryRow(
                "All",
                channels.size,
                selectedGroup() == null,
                seriesTeal,
                modifier = Modifier.focusRequester(startFocus),
            ) { onSelectGroup(null) }
        }
        // counts[grp] is null for a group missing from counts and is passed on unchanged; the row
        // is selected when selectedGroup() holds this group.
        items(groups) { grp ->
            CategoryRow(grp, counts[grp], selectedGroup() == grp, seriesTeal) { onSelectGroup(grp) }
        }
    }
}

@Composable
fun channelList(shown: List<Channel>, vm: IptvViewModel) = LazyColumn(modifier = Modifier.fillMaxSize()) {
    itemsIndexed(shown) { i, ch ->
        // Highlight the channel whose archive is currently selected
        val isSelected = ch.id == vm.catchupChannelId
        // Modifier order matters here. The outer 1dp padding spaces the rows, and the highlight is
        // drawn inside it. The inner padding insets the content from the highlight. A click makes
        // it the catch-up channel, whose guide then shows.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 0.dp, vertical = 1.dp)
                .tvFocusable(RoundedCornerShape(10.dp), 1.02f, focusColor = seriesTeal.copy(alpha = .4f))
                .clickable(onClick = catchupChannelClick(vm, ch))
                .background(if (isSelected) seriesTeal.copy(alpha = .25f) else Color.Transparent, RoundedCornerShape(10.dp))
                .padding(horizontal = 8.dp, vertical = 5.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // This is the 1-based position in the shown list, not a channel number. The fixed
            // width keeps the logos aligned.
            Text((i + 1).toString(), Modifier.width(34.dp), color = muted, fontSize = 11.sp)
            // Fit keeps the logo's aspect ratio inside the 32x24 box.
            AsyncImage(model = ch.logo, contentDescription = null, modifier = Modifier.size(32.dp, 24.dp), contentScale = ContentScale.Fit)
            Spacer(Modifier.width(6.dp))
            Icon(Icons.Outlined.History, null, Modifier.size(14.dp), tint = muted)
            Spacer(Modifier.width(6.dp))
            // The weight gives the name all the remaining width, pushing the archive length to the
            // right edge.
            Text(ch.name, color = paper, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
            // Archive length in days, e.g. 7 shows as "7d".
            Text("${ch.archiveDays}d", color = muted, fontSize = 10.sp)
        }
    }
}
