/*
 * Shows the movie or series library as a category sidebar beside a backdrop, a detail header with
 * sort and action buttons, and a poster grid. The lists are computed through vm.inBackground, and
 * each key string includes the inputs its result depends on, so changing any of them produces a
 * new key. Selection flows in three steps. The grid sets `focused`. `detailItem` follows it after
 * a short delay. Movie metadata is then fetched for `detailItem`. On entry, a return id from the
 * view model decides whether focus goes to a poster card, after scrolling to it, or to the
 * sidebar. A non-null `lockedGroup` opens a PIN dialog that guards the switch to that group.
 */
package com.example.iptvplayer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

@Composable
fun VodScreen(vm: IptvViewModel, type: ContentType) {
    // Any type other than MOVIE takes the series branches throughout: the shows list, the teal
    // accent, the "Open" label and episode navigation.
    val isMovie = type == ContentType.MOVIE
    val library = vm.library
    // Holds the name of a group waiting for PIN entry; a non-null value shows the PinDialog at the
    // end of this function, and null hides it.
    val lockedGroup = remember { mutableStateOf<String?>(null) }
    val sortOpen = remember { mutableStateOf(false) }
    val accent = if (isMovie) marquee else seriesTeal

    // Per-category counts for the sidebar, computed in the background.
    val groupCounts =
        vm.inBackground(
            key = "counts:$type",
            empty = emptyMap<String, Int>(),
        ) { vm.groupCounts(type) }

    // Including the current vm.catAz entry in the key means a change to it for this type produces
    // a new key and a new group list.
    val lastCats = vm.catAz[type]
    val groups =
        vm.inBackground(
            key = "groups:$type:$lastCats",
            empty = emptyList<String>(),
        ) { vm.groupsFor(type) }

    // IDs of all titles of this type, used to count recent and favourite entries.
    val titleIds =
        vm.inBackground(
            key = "ids:$type",
            empty = emptySet<String>(),
        ) { if (isMovie) library.movies.map { it.id }.toHashSet() else library.shows.map { it.id }.toHashSet() }
    // Counts recent ids that belong to this type; with 5 recent ids of which 3 are movies, the
    // movie screen shows 3. It stays 0 until titleIds is filled, because the empty set matches
    // nothing.
    val recentVODCount = remember(vm.recent, titleIds) { vm.recent.count { it in titleIds } }
    val favVODCount = remember(vm.favorites, titleIds) { vm.favorites.count { it in titleIds } }
    // The key includes the favourites and history hash codes, so editing either produces a new
    // key. The list holds Channel entries for movies and SeriesShow entries for shows, which is
    // why it is typed Any.
    val filteredAndSorted =
        vm.inBackground(
            key = "vod:$type:${vm.query}:${vm.selectedGroup}:${vm.vodSort}:${vm.favorites.hashCode()}:${vm.recent.hashCode()}",
            empty = emptyList<Any>(),
        ) {
            if (isMovie) {
                vm.moviesSorted()
            } else {
                vm.showsSorted()
            }
        }

    // Any other item yields null, so it can never match a return id.
    fun idOf(item: Any?): String? =
        when (item) {
            is Channel -> item.id
            is SeriesShow -> item.id
            else -> null
        }

    // Plays a movie with the listed movies as queue, or opens the episodes of a show.
    fun open(item: Any?) {
        // Items that are neither a show nor a Channel do nothing.
        when (item) {
            is SeriesShow -> {
                vm.open(Screen.Episodes(item))
            }

            is Channel -> {
                // The queue is every Channel in the current filtered and sorted list, so playback
                // can continue through what the grid shows.
                vm.play(item, list = filteredAndSorted.filterIsInstance<Channel>())
            }
        }
    }

    // Taken once per type, so recomposition does not consume the return id again; null means there
    // is no title to return to.
    val restoreVODId = remember(type) { vm.takeReturnId() }
    val contentFocus = remember { FocusRequester() }
    // The scroll state comes from the view model under a per-type key, not from local remember.
    val gridState = vm.gridState("vod:$type")

    // Currently selected title.
    val focused = remember(type) { mutableStateOf<Any?>(null) }
    // Runs on each new list. It first tries the return id when nothing is selected yet. If the
    // selection has left the list, for example after a filter change, it falls back to the first
    // item, or to null when the list is empty.
    LaunchedEffect(filteredAndSorted) {
        if (focused.value == null && restoreVODId != null) {
            focused.value = filteredAndSorted.firstOrNull { idOf(it) == restoreVODId }
        }
        if (focused.value == null || focused.value !in filteredAndSorted) {
            focused.value = filteredAndSorted.firstOrNull()
        }
    }

    // Scroll back to the top when the group, sort or query changes.
    val listKey = Triple(vm.selectedGroup, vm.vodSort, vm.query)
    // Starting lastKey at the current key means the first run does not scroll, so a restored
    // scroll position survives entry; only later changes jump to the top. A failed scroll is
    // swallowed.
    val lastKey = remember(type) { mutableStateOf(listKey) }
    LaunchedEffect(listKey) {
        if (listKey != lastKey.value) {
            lastKey.value = listKey
            runCatching { gridState.scrollToItem(0) }
        }
    }

    // Title shown by the backdrop and detail pane; follows the selection after 180 ms
    // once something has been shown.
    val detailItem = remember(type) { mutableStateOf<Any?>(null) }
    // The first selection shows at once because detailItem is still null. After that, each new
    // focus restarts this effect. When moving over four cards 100 ms apart, only the last card
    // reaches the detail pane, 180 ms after the final move.
    LaunchedEffect(focused.value) {
        if (detailItem.value != null) delay(180L)
        detailItem.value = focused.value
    }

    // Fetch VOD metadata lazily when the held detail item changes.
    val vodDetails = remember { mutableStateOf<VodDetails?>(null) }
    val detailsFor = remember { mutableStateOf<Any?>(null) }
    // Details are cleared first and detailsFor is set only after the fetch returns. A newer
    // detail item restarts this effect and cancels the pending fetch, so a slow older result
    // cannot overwrite it.
    LaunchedEffect(detailItem.value) {
        vodDetails.value = null
        detailsFor.value = null
        val item = detailItem.value
        // Only movies fetch metadata here; a SeriesShow already carries its own year, plot and
        // cast.
        if (item is Channel) vodDetails.value = vm.movieDetails(item)
        // Set for series and null too, so the identity check in the backdrop works for every kind
        // of item.
        detailsFor.value = item
    }

    val sidebarFocus = remember { FocusRequester() }
    val playFocus = remember { FocusRequester() }
    val orderFocus = remember { FocusRequester() }

    // On entry, focus the card of the returning title if it is listed (scrolling to it first);
    // otherwise the sidebar. The list is read as it stands after the wait, not as first composed.
    val listNow = rememberUpdatedState(filteredAndSorted)
    LaunchedEffect(Unit) {
        // The first wait gives the list and grid time to compose before the return id is looked
        // up.
        kotlinx.coroutines.delay(150)
        val restore = restoreVODId
        if (restore == null || listNow.value.none { idOf(it) == restore }) {
            runCatching { sidebarFocus.requestFocus() }
            return@LaunchedEffect
        }
        val index = listNow.value.indexOfFirst { idOf(it) == restore }
        // Scrolls only when the card is not laid out yet, so an already visible card keeps its
        // position.
        if (gridState.layoutInfo.visibleItemsInfo.none { it.index == index }) {
            runCatching { gridState.scrollToItem(index) }
        }
        // The second wait lets the card composed by the scroll attach before focus is requested.
        // requestFocus fails when no composed node holds the requester, and that failure falls
        // back to the sidebar.
        kotlinx.coroutines.delay(150)
        if (runCatching { contentFocus.requestFocus() }.isFailure) {
            runCatching { sidebarFocus.requestFocus() }
        }
    }

    Frame(vm, if (isMovie) RailTarget.MOVIES else RailTarget.SERIES, if (isMovie) "Movies" else "TV Series") {
        Row(
            Modifier.fillMaxSize().padding(start = 12.dp, end = 16.dp, bottom = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Left: category sidebar
            Panel(Modifier.weight(0.26f)) {
                // VodPanelContent returns a function, which is invoked here with the panel's
                // receiver scope.
                VodPanelContent(vm, isMovie, recentVODCount, accent, titleIds, favVODCount, groups, groupCounts, sidebarFocus, lockedGroup)(this)
            }

            // Right: backdrop + detail pane (top) + poster grid (bottom)
            Box(Modifier.weight(0.74f).fillMaxHeight(), contentAlignment = Alignment.TopStart) {
                // The header and backdrop read the delayed detailItem, while the action buttons
                // below read focused. During the 180 ms lag, Play acts on the current card even if
                // the header still shows the previous one.
                val selected = detailItem.value
                val selectedIsSeries = selected is SeriesShow
                val backdrop =
                    when {
                        // A show without its own backdrop falls back to its logo.
                        selected is SeriesShow -> selected.backdrop ?: selected.logo
                        // Channel details count only once detailsFor is this same object
                        // (identity), so a backdrop fetched for the previous title is never shown
                        // under a new one.
                        selected is Channel && detailsFor.value === selected -> vodDetails.value?.backdrop ?: selected.logo
                        else -> null
                    }
                // Drawn first inside the Box, so the Column composed after it lies on top.
                Backdrop(backdrop, Modifier.fillMaxSize())

                Column(Modifier.fillMaxSize().padding(horizontal = 12.dp)) {
                    // Top: details of the shown title, sort button and actions
                    Row(Modifier.fillMaxWidth().height(170.dp)) {
                        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                            when {
                                // Detail fields are null while the fetch is pending; the rating
                                // falls back to the channel's own value.
                                selected is Channel -> {
                                    DetailsHeader(
                                        title = selected.name,
                                        year = vodDetails.value?.year,
                                        duration = vodDetails.value?.duration,
                                        rating = vodDetails.value?.rating ?: selected.rating,
                                        plot = vodDetails.value?.plot,
                                        genre = vodDetails.value?.genre,
                                        cast = vodDetails.value?.cast,
                                        director = vodDetails.value?.director,
                                    )
                                }

                                // The episode count appears only when the list is not empty, for
                                // example "12 episodes".
                                selectedIsSeries -> {
                                    val show = selected
                                    DetailsHeader(
                                        title = show.name,
                                        year = show.year,
                                        duration = null,
                                        rating = show.rating,
                                        plot = show.plot,
                                        genre = show.genre,
                                        cast = show.cast,
                                        director = show.director,
                                        meta = show.episodes.takeIf { it.isNotEmpty() }?.let { "${it.size} episodes" },
                                    )
                                }

                                else -> {
                                    // Reached when nothing is shown yet, such as with an empty
                                    // list; the message depends on the selected group.
                                    Text(
                                        when (vm.selectedGroup) {
                                            SpecialGroup.FAVORITES -> "No favorites yet."
                                            SpecialGroup.RECENT -> "Nothing watched yet."
                                            else -> "Nothing matches."
                                        },
                                        color = muted,
                                        fontSize = 18.sp,
                                    )
                                }
                            }
                        }

                        // Sort button and actions for the selected item
                        Column(
                            Modifier.padding(top = 8.dp, end = 10.dp),
                            horizontalAlignment = Alignment.End,
                        ) {
                            Box {
                                OutlinedButton(
                                    onClick = { sortOpen.value = true },
                                    modifier = Modifier.focusRequester(orderFocus).tvFocusable(RoundedCornerShape(50), 1.05f),
                                ) { Text(vm.vodSort.label) }
                                DropdownMenu(
                                    expanded = sortOpen.value,
                                    onDismissRequest = { sortOpen.value = false },
                                ) {
                                    // Choosing an entry changes vm.vodSort, which changes both the
                                    // list key and listKey, so the grid reloads and scrolls to the
                                    // top.
                                    VodSort.entries.forEach { sort ->
                                        DropdownMenuItem(
                                            text = { Text(sort.label) },
                                            onClick = {
                                                vm.vodSort = sort
                                                sortOpen.value = false
                                            },
                                        )
                                    }
                                }
                            }
                            Spacer(Modifier.height(10.dp))
                            val sel = focused.value
                            // The Play and favourite buttons exist only while something is
                            // selected, which is why the grid's upward exit checks the same
                            // condition.
                            if (sel != null) {
                                val itemId = if (sel is Channel) sel.id else (sel as SeriesShow).id
                                Row {
                                    Button(
                                        onClick = { open(sel) },
                                        modifier = Modifier.focusRequester(playFocus).tvFocusable(RoundedCornerShape(50), 1.06f),
                                    ) { Text(if (isMovie) "Play" else "Open") }
                                    Spacer(Modifier.width(8.dp))
                                    // Read during composition, so the heart changes once
                                    // toggleFavorite updates the state behind isFavorite.
                                    val isFav = vm.isFavorite(itemId)
                                    IconButton(
                                        onClick = { vm.toggleFavorite(itemId) },
                                        modifier = Modifier.tvFocusable(RoundedCornerShape(50), 1.1f),
                                    ) {
                                        Text(if (isFav) "♥" else "♡")
                                    }
                                }
                            }
                            Spacer(Modifier.height(6.dp))
                            // Counts the filtered list, not the whole library.
                            Text("${formatCount(filteredAndSorted.size)} titles", color = muted, fontSize = 11.sp)
                        }
                    }

                    // Bottom: poster grid; leaving it upwards goes to the play button, or to
                    // the sort button when nothing is selected.
                    LazyVerticalGrid(
                        columns = GridCells.Adaptive(100.dp),
                        modifier =
                            Modifier
                                .fillMaxSize()
                                .focusProperties {
                                    // Moving up from the grid goes to the Play button when a title
                                    // is selected. Otherwise it goes to the sort button, because
                                    // the Play button is not composed then. Every other direction
                                    // keeps default focus search.
                                    exit = { direction ->
                                        if (direction == FocusDirection.Up) {
                                            if (focused.value == null) orderFocus else playFocus
                                        } else {
                                            FocusRequester.Default
                                        }
                                    }
                                },
                        state = gridState,
                        contentPadding = PaddingValues(top = 6.dp, bottom = 12.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // Filtered once for the whole grid and passed to every cell, instead of
                        // being recomputed per cell.
                        val movies = filteredAndSorted.filterIsInstance<Channel>()
                        // Cells are created by index without keys, so each cell reads its item
                        // from filteredAndSorted.
                        items(filteredAndSorted.size) { index ->
                            VodGridItemContent(filteredAndSorted, index, vm, restoreVODId, contentFocus, focused, movies)
                        }
                    }
                }
            }
        }
    }

    // Dismissing clears the group. The lambda returns the checkPin result; a correct PIN selects
    // the group and closes the dialog, and a wrong one leaves the dialog open.
    lockedGroup.value?.let { group ->
        PinDialog("Enter PIN to open $group", { lockedGroup.value = null }) { pin ->
            vm.checkPin(pin).also {
                if (it) {
                    vm.selectedGroup = group
                    lockedGroup.value = null
                }
            }
        }
    }
}
