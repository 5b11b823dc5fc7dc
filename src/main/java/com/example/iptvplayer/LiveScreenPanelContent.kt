/*
 * Renders the live-TV category panel: a search field above a scrolling list of three fixed rows
 * (recent, all, favorites) followed by one row per entry in shownGroups. Tapping a row writes
 * vm.selectedGroup, where null means all channels and SpecialGroup constants mark the recent and
 * favorites views. Typing only stores text in catQueryState; shownGroups is not filtered here.
 * Locked groups set askPinForState instead, leaving the prompt to the caller.
 */
package com.example.iptvplayer

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.LiveScreenPanelContent(
    vm: IptvViewModel,
    lib: Library,
    favCount: Int,
    recentCount: Int,
    shownGroups: List<String>,
    counts: Map<String, Int>,
    startFocus: FocusRequester,
    catQueryState: MutableState<String>,
    askPinForState: MutableState<String?>,
) {
    val catQuery = catQueryState.value
    // Live category search box
    PanelSearch(
        value = catQuery,
        placeholder = "Search categories",
        // Folder search narrows categories instantly — no Search key needed.
        onValueChange = { catQueryState.value = it },
    )
    Spacer(Modifier.height(8.dp))
    LazyColumn(Modifier.fillMaxSize()) {
        item {
            CategoryRow("Recently watched", recentCount,
                vm.selectedGroup == SpecialGroup.RECENT, onAir) {
                vm.selectedGroup = SpecialGroup.RECENT
            }
        }
        item {
            // The count is the full live list size, and startFocus is attached here so the caller
            // can place initial focus on this row.
            CategoryRow("All", lib.live.size, vm.selectedGroup == null, onAir,
                modifier = Modifier.focusRequester(startFocus)) {
                vm.selectedGroup = null
            }
        }
        item {
            CategoryRow("Favorites", favCount,
                vm.selectedGroup == SpecialGroup.FAVORITES, onAir) {
                vm.selectedGroup = SpecialGroup.FAVORITES
            }
        }
        items(shownGroups.size) { i ->
            val g = shownGroups[i]
            // The lock state is read once, so the row's display and its click use the same value.
            val locked = vm.isLocked(g)
            // counts[g] is null when the map has no entry for g, and that null is passed on as is.
            CategoryRow(g, counts[g], vm.selectedGroup == g, onAir, locked) {
                // Locked categories ask for the PIN first.
                if (locked) askPinForState.value = g
                else vm.selectedGroup = g
            }
        }
    }
}
