/*
 * Shows a series' episodes beside its poster, name, group and plot, with a header item per season
 * followed by that season's episode rows in one lazy list. Episodes start as those already on the
 * show. If there are none, a one-time effect keyed on the show id fetches them through the view
 * model, showing a progress bar and then an error text if the fetch fails or returns nothing. An
 * id taken from the view model marks the episode to return to. Once episodes exist, the screen
 * scrolls to that episode's row and focuses it.
 */
package com.example.iptvplayer

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlinx.coroutines.delay

@Composable
fun EpisodesScreen(vm: IptvViewModel, show: SeriesShow) {
    // Episodes may arrive after a background fetch — show
    // whatever we have now and fill in when they land.
    var episodes by remember(show.id) { mutableStateOf(show.episodes) }
    // Loading starts true only when the show has no episodes; the fetch effect clears it in its
    // finally block, so it ends false on success, on an empty result and on failure.
    var loading by remember(show.id) { mutableStateOf(show.episodes.isEmpty()) }
    var loadError by remember(show.id) { mutableStateOf<String?>(null) }
    // Coming back from playback, re-focus and re-scroll to the episode you
    // were watching.
    val returnId = remember(show.id) { vm.takeReturnId() }
    val returnFocus = remember { FocusRequester() }
    // The list state comes from the view model under a per-show key, so show id 42 uses "eps:42".
    val state = vm.listState("eps:${show.id}")

    // Keyed on the episode list, so it runs again when the fetch replaces the list; with no return
    // id or no episodes it does nothing.
    LaunchedEffect(episodes) {
        if (returnId != null && episodes.isNotEmpty()) {
            // Same index walk as the render: a LazyColumn item per season
            // header and per episode, in order.
            val grouped = episodes.groupBy { it.season }
            // Worked example: season 1 with two episodes and season 2 with one gives header 0,
            // episodes 1 and 2, header 3, episode 4. The increment before each season's loop skips
            // its header, target stays -1 when nothing matches, and a repeated id keeps its last
            // index.
            var idx = 0; var target = -1
            grouped.forEach { (_, eps) ->
                idx++
                eps.forEach { ep -> if (ep.channel.id == returnId) target = idx; idx++ }
            }
            // Only jump if the item isn't already on screen.
            if (target >= 0 && state.layoutInfo.visibleItemsInfo.none { it.index == target }) {
                // A thrown exception from the scroll is absorbed here, so the focus request below
                // still runs.
                runCatching { state.scrollToItem(target) }
            }
            // The pause gives the list time to compose the target row and attach its focus
            // requester; runCatching absorbs the failure if it is still not attached.
            delay(200)
            runCatching { returnFocus.requestFocus() }
        }
    }
    LaunchedEffect(show.id) {
        // When the show already carried episodes there is no fetch, and loading was already false.
        if (episodes.isNotEmpty()) return@LaunchedEffect
        try {
            episodes = vm.episodesFor(show)
            if (episodes.isEmpty()) loadError = "No episodes were found for this show."
        } catch (e: Exception) {
            // When the exception has no message, its class's simple name is shown instead.
            loadError = "Could not load episodes: ${e.message ?: e.javaClass.simpleName}"
        } finally {
            loading = false
        }
    }
    Row(
        Modifier
            .fillMaxSize()
            .background(ink)
            .safeDrawingPadding()
            .padding(12.dp),
    ) {
        Column(Modifier.width(150.dp)) {
            ScreenTitle("", { vm.back() })
            AsyncImage(
                model = show.logo,
                contentDescription = null,
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(2f / 3f)
                    .clip(RoundedCornerShape(14.dp))
                    .background(inkRaised),
                contentScale = ContentScale.Crop,
            )
        }
        Spacer(Modifier.width(24.dp))
        Column(Modifier.weight(1f)) {
            Text(show.name, color = paper, fontSize = 19.sp, fontWeight = FontWeight.Bold)
            Text(show.group, color = muted)
            show.plot?.let {
                Text(
                    it,
                    color = muted,
                    modifier = Modifier.padding(top = 8.dp),
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Spacer(Modifier.height(8.dp))
            if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
            loadError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // Recomputed only when the episode list changes. groupBy keeps seasons in
            // first-appearance order and episodes in list order, which is the same order the index
            // walk above counts.
            val grouped = remember(episodes) { episodes.groupBy { it.season } }
            LazyColumn(Modifier.fillMaxSize(), state = state) {
                grouped.forEach { (season, eps) ->
                    item {
                        // Season 0 is labelled "Episodes" rather than "Season 0".
                        Text(
                            if (season == 0) "Episodes" else "Season $season",
                            color = seriesTeal,
                            fontWeight = FontWeight.SemiBold,
                            fontSize = 14.sp,
                            modifier = Modifier.padding(top = 14.dp, bottom = 6.dp),
                        )
                    }
                    items(eps.size) { i ->
                        val ep = eps[i]
                        // The saved position is read once per episode URL and converted to Long;
                        // the resume label appears only when it is above zero.
                        val saved = remember(ep.channel.url) { vm.storage.position(ep.channel.url).toLong() }
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .then(if (ep.channel.id == returnId) Modifier.focusRequester(returnFocus) else Modifier)
                                .tvFocusable(RoundedCornerShape(10.dp), focusScale = 1f, focusColor = focusRing.copy(alpha = 0.28f))
                                .clip(RoundedCornerShape(10.dp))
                                .clickable { vm.play(ep.channel, show.id, eps.map { it.channel }) }
                                .padding(horizontal = 10.dp, vertical = 12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                if (ep.episode > 0) "Episode ${ep.episode}" else "Play",
                                color = paper,
                                fontWeight = FontWeight.Medium,
                                modifier = Modifier.width(90.dp),
                            )
                            Text(
                                ep.title,
                                color = muted,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                modifier = Modifier.weight(1f),
                            )
                            if (saved > 0) {
                                Text("Resume at ${formatDuration(saved)}", color = seriesTeal, fontSize = 11.sp)
                            }
                        }
                    }
                }
            }
        }
    }
}
