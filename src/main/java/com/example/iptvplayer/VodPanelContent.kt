/*
 * Renders the movie or series browsing panel: a search field bound to vm.query, then a scrolling
 * list of category rows. Three fixed rows come first (Continue watching, All and Favorites),
 * followed by one row per name in groups. Tapping a row writes vm.selectedGroup, where null means
 * All and SpecialGroup values mark the special rows. A locked group instead puts its name into
 * askPinFor and leaves the selection as it was.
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class VodPanelContent(
    private val vm: IptvViewModel,
    private val isMovie: Boolean,
    private val recentCount: Int,
    private val accent: Color,
    private val ids: Set<String>,
    private val favCount: Int,
    private val groups: List<String>,
    private val counts: Map<String, Int>,
    private val startFocus: FocusRequester,
    private val askPinFor: MutableState<String?>
) {
    @Composable
    operator fun invoke(panel: ColumnScope) {
        // Typed text goes straight into vm.query; only the placeholder differs between movies and
        // series.
        PanelSearch(
            value = vm.query,
            placeholder = if (isMovie) "Search movies" else "Search series"
        ) { vm.query = it }
        Spacer(Modifier.height(8.dp))
        LazyColumn(Modifier.fillMaxSize()) {
            item {
                CategoryRow(
                    label = "Continue watching",
                    count = recentCount,
                    selected = vm.selectedGroup == SpecialGroup.RECENT,
                    accent = accent
                ) { vm.selectedGroup = SpecialGroup.RECENT }
            }
            // All is the row that startFocus attaches to, so requesting that focus lands here; its
            // count is the size of ids.
            item {
                CategoryRow(
                    label = "All",
                    count = ids.size,
                    selected = vm.selectedGroup == null,
                    accent = accent,
                    modifier = Modifier.focusRequester(startFocus)
                ) { vm.selectedGroup = null }
            }
            item {
                CategoryRow(
                    label = "Favorites",
                    count = favCount,
                    selected = vm.selectedGroup == SpecialGroup.FAVORITES,
                    accent = accent
                ) { vm.selectedGroup = SpecialGroup.FAVORITES }
            }
            // Rows are built by position in groups, so the order of that list is the order shown.
            items(groups.size) { g ->
                val name = groups[g]
                val locked = vm.isLocked(name)
                // total is null when counts has no entry for this name, and CategoryRow receives
                // that null as it is.
                val total = counts[name]
                CategoryRow(
                    label = name,
                    count = total,
                    selected = vm.selectedGroup == name,
                    accent = accent,
                    locked = locked
                ) {
                    // Locked groups ask for the PIN before opening
                    if (locked) askPinFor.value = name else vm.selectedGroup = name
                }
            }
        }
    }
}
