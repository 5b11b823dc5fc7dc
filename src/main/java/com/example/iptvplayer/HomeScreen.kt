/*
 * Builds the TV home page: a backdrop and synopsis for one featured item, above scrolling rails of
 * resume items, new movies, new shows and favorite channels. Each rail list is computed on
 * Dispatchers.Default through produceState and is recomputed when the library or the view-model
 * state it is keyed on changes. The rows receive the State objects, and the first three also
 * receive featuredState. A delayed shown value follows featured and drives the backdrop, the
 * synopsis and the movie-details fetch. Initial focus goes to the poster matching a remembered
 * return id, or else to the first rail that renders.
 */
package com.example.iptvplayer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

@Composable
fun HomeScreen(vm: IptvViewModel) {
    // The library is a key for every list below, and remember(library) resets featured and shown
    // whenever a different library instance arrives.
    val library = vm.library
    // Rail data is computed off the main thread.
    val latestMoviesState = produceState(emptyList<Channel>(),
        library, vm.unlocked, vm.lockedGroups, vm.hiddenGroups) { value = withContext(Dispatchers.Default) { vm.latestMovies() } }
    // Each State object is kept beside its delegated value because the rows are given the State
    // itself, not a snapshot of the list.
    val latestMovies by latestMoviesState
    val latestShowsState = produceState(emptyList<SeriesShow>(),
        library, vm.unlocked, vm.lockedGroups, vm.hiddenGroups) { value = withContext(Dispatchers.Default) { vm.latestShows() } }
    val latestShows by latestShowsState
    val recent = vm.recent
    // This list is recomputed only when the library or recent changes, and its elements are typed
    // Any.
    val resumeState = produceState(emptyList<Any>(), library, recent) { value = withContext(Dispatchers.Default) { vm.continueWatching() } }
    val resume by resumeState
    val favorites = vm.favorites
    val favAz = vm.favAz
    val favChannelsState = produceState(emptyList<Channel>(), library, favorites, favAz) { value = withContext(Dispatchers.Default) { vm.favoriteChannels() } }
    val favChannels by favChannelsState

    // The featured item defaults to the newest movie, else the newest show.
    val featuredState = remember(library) { mutableStateOf<Any?>(null) }
    var featured by featuredState
    // The effect reruns on every list change but only fills featured while it is null, so a later
    // refresh never replaces an existing choice. For example, both lists start empty and featured
    // stays null; when the movies arrive, it becomes the first movie.
    LaunchedEffect(latestMovies, latestShows) {
        if (featured == null) featured = latestMovies.firstOrNull() ?: latestShows.firstOrNull()
    }
    var shown by remember(library) { mutableStateOf<Any?>(null) }   // follows featured after a short delay
    // On the first assignment shown is null, so it is set at once. Later changes wait 180 ms, and
    // because a new featured value cancels the running effect, quick focus moves update shown only
    // once they pause.
    LaunchedEffect(featured) {
        if (shown != null) kotlinx.coroutines.delay(180)
        shown = featured
    }
    var details by remember { mutableStateOf<VodDetails?>(null) }
    var detailsFor by remember { mutableStateOf<Any?>(null) }
    // Clearing details and detailsFor first, then setting detailsFor only after the fetch, lets
    // the backdrop code trust details only when detailsFor is the current item. A change of shown
    // cancels a fetch still in progress.
    LaunchedEffect(shown) {
        details = null; detailsFor = null
        val c = shown
        // Only movie channels fetch details; other items get detailsFor set with details left
        // null.
        if (c is Channel && c.type == ContentType.MOVIE) details = vm.movieDetails(c)
        detailsFor = c
    }

    val requester = remember { FocusRequester() }
    // Because of remember, takeReturnId runs once when this screen enters composition, not on each
    // recomposition.
    val returnId = remember { vm.takeReturnId() }
    val returnRequester = remember { FocusRequester() }

    // The keys are emptiness flags, so focus is requested again only when a rail appears or
    // disappears, not when list contents change.
    LaunchedEffect(resume.isEmpty(), latestMovies.isEmpty(), latestShows.isEmpty(), favChannels.isEmpty()) {
        delay(150)
        if (returnId != null) {
            // Focus the remembered rail poster.
            delay(150)
            // requestFocus throws when its requester is attached to no composed node, which is why
            // each attempt is wrapped.
            try { returnRequester.requestFocus() } catch (_: Throwable) {
                try { requester.requestFocus() } catch (_: Throwable) {}   // poster not present -> first row
            }
        } else {
            try { requester.requestFocus() } catch (_: Throwable) {}
        }
    }

    Frame(vm, RailTarget.HOME) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            val cur = shown
            // A movie channel gets no backdrop until its own details arrive; it then uses their
            // backdrop, or the logo if there is none.
            val backdropUrl = when {
                cur is SeriesShow -> cur.backdrop ?: cur.logo
                cur is Channel && detailsFor === cur -> details?.backdrop ?: cur.logo
                else -> null
            }
            val ch = cur as? Channel
            Backdrop(backdropUrl, Modifier.fillMaxSize())
            Column(Modifier.fillMaxSize(), Arrangement.Top, Alignment.Start) {
                // The first match wins: channel, series, nothing while loading, then a hint
                // depending on whether the library is empty.
                val synopsis: (@Composable () -> Unit)? = when {
                    ch != null -> { { val d = details
                        DetailsHeader(ch.name, d?.year, d?.duration, d?.rating ?: ch.rating, d?.plot, d?.genre, d?.cast, d?.director) } }
                    cur is SeriesShow -> { { DetailsHeader(cur.name, cur.year, null, cur.rating, cur.plot, cur.genre, cur.cast, cur.director) } }
                    vm.loading -> null
                    else -> {
                        { Text(
                            if (library.isEmpty) "Your playlist is empty or still loading."
                            else "Choose Live TV, Movies or TV Series on the left.",
                            color = muted, fontSize = 18.sp) }
                    }
                }
                // Fixed-height synopsis slot.
                Box(Modifier.fillMaxWidth().height(180.dp).padding(horizontal = 20.dp, vertical = 6.dp),
                    contentAlignment = Alignment.TopStart) { synopsis?.invoke() }

                // Rail rows scroll as one column; requester is attached to whichever row renders first.
                LazyColumn(Modifier.fillMaxSize(), state = vm.listState("home:rows"), contentPadding = PaddingValues(bottom = 24.dp)) {
                    // taken is reset whenever the list content is rebuilt, and firstMod gives the
                    // requester only to the first non-empty rail. For example, with no resume
                    // items, the movie row gets it.
                    var taken = false
                    fun firstMod(): Modifier = if (!taken) { taken = true; Modifier.focusRequester(requester) } else Modifier
                    if (resume.isNotEmpty()) {
                        val m = firstMod()
                        item { RowTitle("Continue watching") }
                        item { ResumeRowItem(vm, resumeState, featuredState, m, returnId, returnRequester)(this) }
                    }
                    if (latestMovies.isNotEmpty()) {
                        val m = firstMod()
                        item { RowTitle("New movies") }
                        item { MovieRow(vm, latestMoviesState, featuredState, m, returnId, returnRequester)(this) }
                    }
                    if (latestShows.isNotEmpty()) {
                        val m = firstMod()
                        item { RowTitle("New releases") }
                        item { SeriesRow(vm, latestShowsState, featuredState, m, returnId, returnRequester)(this) }
                    }
                    if (favChannels.isNotEmpty()) {
                        val m = firstMod()
                        item { RowTitle("Your favorite channels") }
                        // Unlike the other rows, this one is not given featuredState.
                        item { FavoritesRow(vm, favChannelsState, m, returnId, returnRequester) }
                    }
                }
            }
        }
    }
}

// ---------------- Shared subviews ----------------

@Composable
private fun RowTitle(title: String) = Text(title, color = paper, fontSize = 16.sp, fontWeight = FontWeight.Bold,
    modifier = Modifier.padding(start = 20.dp, end = 0.dp, top = 10.dp, bottom = 6.dp))

// Focus modifier for the poster whose content id matches the remembered return id.
internal fun homeScreenMark(id: String?, requester: FocusRequester, value: Any?): Modifier {
    // Only Channel and SeriesShow carry ids, so any other value never matches.
    val itemId = when (value) { is Channel -> value.id; is SeriesShow -> value.id; else -> null }
    // A null return id never matches, because itemId must be non-null to attach the requester.
    return if (itemId != null && itemId == id) Modifier.focusRequester(requester) else Modifier
}
