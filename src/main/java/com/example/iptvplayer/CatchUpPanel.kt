package com.example.iptvplayer

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

/**
 * groupState null means no group filter; startFocus is attached only to the "All" row.
 */
@Composable
fun ColumnScope.CatchUpPanel(
    channels: List<Channel>,
    groups: List<String>,
    counts: Map<String, Int>,
    startFocus: FocusRequester,
    groupState: MutableState<String?>,
) {
    LazyColumn(modifier = Modifier.fillMaxSize()) {
        // "All" row: selected when no group filter is set, clicking clears the filter
        item {
            CategoryRow(
                "All",
                channels.size,
                groupState.value == null,
                SeriesTeal,
                modifier = Modifier.focusRequester(startFocus),
            ) { groupState.value = null }
        }
        // counts[grp] is null for a group missing from counts and is passed on unchanged; the row
        // is selected when groupState holds this group.
        items(groups) { grp ->
            CategoryRow(grp, counts[grp], groupState.value == grp, SeriesTeal) { groupState.value = grp }
        }
    }
}
