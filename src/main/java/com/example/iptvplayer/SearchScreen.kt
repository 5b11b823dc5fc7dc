package com.example.iptvplayer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Cross-category search (channels, movies, series).
 *
 * The query used to filter is debounced by 250 ms so a fast burst of
 * keystrokes runs one filter instead of one per character.
 */
@Composable
fun SearchScreen(vm: IptvViewModel) {
    // Focus target for the first row of the first populated section.
    val firstResult = remember { FocusRequester() }

    // Local query mirrors vm.searchText so typing is instant; the filter reads
    // the debounced copy (term) below.
    var query by remember { mutableStateOf(vm.searchText) }
    // Also runs on first composition, writing back the same value it was seeded from.
    LaunchedEffect(query) { vm.searchText = query }
    // Seeded from the stored text, trimmed, so coming back to this screen filters at once instead
    // of waiting for the debounce.
    var term by remember { mutableStateOf(vm.searchText.trim()) }
    // Which result last opened a player, so returning lands the cursor there.
    // remember(): one-shot read at composition (see takeReturnId).
    val returnId = remember { vm.takeReturnId() }
    val returnFocus = remember { FocusRequester() }
    // After a short delay, focus the row that opened the player; requestFocus()
    // throws while the node isn't attached yet, so fall back to the first result.
    LaunchedEffect(Unit) {
        // With no return id there is nothing to restore, so the screen never grabs focus on its
        // own.
        if (returnId == null) return@LaunchedEffect
        kotlinx.coroutines.delay(300)
        // If the marked row is absent, for example because the results no longer contain it, focus
        // falls back to the first result.
        if (runCatching { returnFocus.requestFocus() }.isFailure)
            runCatching { firstResult.requestFocus() }
    }
    // Debounce: the filter term follows the typed query 250 ms later.
    LaunchedEffect(query) { kotlinx.coroutines.delay(250); term = query.trim() }

    // One combined search over the three lists, run off the main thread and
    // keyed by the debounced term.
    val empty = Triple(emptyList<Channel>(), emptyList<Channel>(), emptyList<SeriesShow>())
    // The triple stays empty until the search for the current term completes. Each new debounced
    // term gives a new key, e.g. "search:news".
    val (channels, movies, series) = vm.inBackground("search:$term", empty) { vm.searchAll(term) }

    // One-shot focus grab armed by Enter in the search box; delayed so the rows
    // are attached, and requestFocus() failures are swallowed.
    var wantFocus by remember { mutableStateOf(false) }
    // Resetting wantFocus to false relaunches this effect, which returns at once. A second Enter
    // while a grab is pending leaves the key unchanged and starts no new grab.
    LaunchedEffect(wantFocus) {
        if (!wantFocus) return@LaunchedEffect
        kotlinx.coroutines.delay(250)
        runCatching { firstResult.requestFocus() }
        wantFocus = false
    }

    // Index of the first non-empty section (0 channels, 1 movies, 2 series), -1 if none.
    val firstRow: Int = when { channels.isNotEmpty() -> 0; movies.isNotEmpty() -> 1; series.isNotEmpty() -> 2; else -> -1 }

    // The first-result requester goes on row 0 of the first populated section.
    fun first(section: Int, index: Int): Modifier = searchScreenFirst(firstRow, firstResult, section, index)

    // Marks the row that last opened a player, so returning moves the cursor back onto it.
    fun mark(id: String): Modifier = searchScreenMark(returnId, returnFocus, id)

    Frame(vm, RailTarget.SEARCH, "Search") {
        Column(
            Modifier.fillMaxSize().padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Box(Modifier.fillMaxWidth(0.6f), contentAlignment = Alignment.TopStart) {
                PanelSearch(query, "Channel, movie or series name", vm.searchText.isEmpty(),
                    {
                        // Enter: search now and, if anything was found, move focus
                        // into the results.
                        term = query.trim()
                        // This runs searchAll synchronously on the caller's thread, only to decide
                        // whether Enter found anything. The rows on screen still come from the
                        // background result keyed by term.
                        val (nowCh, nowMo, nowSe) = vm.searchAll(term)
                        val has = nowCh.isNotEmpty() || nowMo.isNotEmpty() || nowSe.isNotEmpty()
                        // Arm the one-shot focus grab; the keyed effect above
                        // moves focus once the rows are composed and attached.
                        if (has) wantFocus = true
                        // Returns true only when at least one of the three lists is non-empty.
                        has
                    }
                ) { query = it }
            }

            // The length check uses the trimmed term, so "  a " counts as one letter.
            if (term.length < 2) Text("Type at least 2 letters.", Modifier.padding(top = 12.dp), color = muted)
            else if (channels.isEmpty() && movies.isEmpty() && series.isEmpty())
                // Shown only when the term has at least 2 letters and all three lists are empty.
                Text("Nothing found for “$term”.", Modifier.padding(top = 12.dp), color = muted)

            // The list state comes from the view model under a fixed key, so the scroll position
            // outlives this composition.
            LazyColumn(
                Modifier.fillMaxSize(),
                state = vm.listState("search:all"),
                contentPadding = PaddingValues(vertical = 10.dp)
            ) {
                // Empty sections are left out entirely, so firstRow moves to the next populated
                // one. The "c:", "m:" and "s:" prefixes keep ids from different lists apart. The
                // same string passed to the player is what mark() later matches.
                if (channels.isNotEmpty()) {
                    item { Section("Channels  (${channels.size})") }
                    item {
                        TvRow(
                            channels.size,
                            modifierAt = { i -> first(0, i).then(mark("c:${channels[i].id}")) },
                            onActivate = { i, _ -> vm.playFromSearch(channels[i], "c:${channels[i].id}") }
                        ) { i, _ ->
                            val item = channels[i]
                            // The fixed 180 dp width keeps every card in a row the same size. Long
                            // names are cut to two lines.
                            Column(Modifier.padding(10.dp).width(180.dp)) {
                                Text(item.name, color = paper, fontSize = 11.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                                // Without a category, the row kind is shown instead.
                                Text(item.group.ifBlank { "Channel" }, color = muted, fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            }
                        }
                    }
                }
                if (movies.isNotEmpty()) {
                    item { Section("Movies  (${movies.size})") }
                    item {
                        TvRow(
                            movies.size,
                            modifierAt = { i -> first(1, i).then(mark("m:${movies[i].id}")) },
                            onActivate = { i, _ -> vm.playFromSearch(movies[i], "m:${movies[i].id}") }
                        ) { i, _ ->
                            val item = movies[i]
                            Column(Modifier.padding(10.dp).width(180.dp)) {
                                Text(item.name, color = paper, fontSize = 11.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                                Text(item.group.ifBlank { "Movie" }, color = muted, fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            }
                        }
                    }
                }
                if (series.isNotEmpty()) {
                    item { Section("Series  (${series.size})") }
                    item {
                        TvRow(
                            series.size,
                            modifierAt = { i -> first(2, i).then(mark("s:${series[i].id}")) },
                            onActivate = { i, _ -> vm.open(series[i], "s:${series[i].id}") }
                        ) { i, _ ->
                            val item = series[i]
                            Column(Modifier.padding(10.dp).width(180.dp)) {
                                Text(item.name, color = paper, fontSize = 11.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                                Text(item.group.ifBlank { "Series" }, color = muted, fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            }
                        }
                    }
                }
            }
        }
    }
}

internal fun searchScreenFirst(firstRow: Int, firstResult: FocusRequester, section: Int, index: Int): Modifier =
    if (section == firstRow && index == 0) Modifier.focusRequester(firstResult) else Modifier

internal fun searchScreenMark(returnId: String?, returnFocus: FocusRequester, id: String): Modifier =
    if (id == returnId) Modifier.focusRequester(returnFocus) else Modifier

@Composable
internal fun Section(title: String) {
    Text(title, Modifier.padding(top = 10.dp, bottom = 6.dp), color = paper, fontSize = 15.sp, fontWeight = FontWeight.Bold)
}
