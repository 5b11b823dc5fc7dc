/*
 * Builds the live TV screen as three side-by-side panels: categories, the channel list for the
 * chosen category, and a preview with programme guide and actions. Group names, counts, the
 * channel list and id lookups come from vm.inBackground under string keys, so each value starts as
 * the given empty default until its computation delivers. A first select on a channel sets
 * vm.previewChannelId, which drives the preview, the EPG load and the on-air row; a second select
 * opens the full-screen player with the current list as queue. Two effects move D-pad focus, once
 * on screen entry and again on return from the player, while hiddenUnderPlayer lets the screen
 * stay composed but inert under the player. Locked categories go through a PIN dialog before they
 * are selected.
 */
package com.example.iptvplayer

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import coil.compose.AsyncImage
import kotlinx.coroutines.delay

@Composable
fun LiveScreen(vm: IptvViewModel) {
    val data = vm.library
    // Text of the category filter box, kept local to this screen and applied only to category
    // names, never to channels.
    var catQuery by remember { mutableStateOf("") }
    // Name of the locked category waiting for its PIN; a non-null value shows the PIN dialog at
    // the end of this function.
    var askPinFor by remember { mutableStateOf<String?>(null) }
    // Derived values are computed in the background and cached per section + inputs.
    val groupCount = vm.inBackground("counts:LIVE", emptyMap()) { vm.groupCounts(ContentType.LIVE) }
    // The key embeds the live category sort setting, so changing vm.catAz yields a different key
    // and a freshly sorted list.
    val allGroups = vm.inBackground("groups:LIVE:${vm.catAz[ContentType.LIVE]}", emptyList()) { vm.groupsFor(ContentType.LIVE) }
    // Case-insensitive substring match, so "spo" keeps both "Sports" and "ESPORTS"; a blank or
    // whitespace-only filter keeps every group.
    val shownGroups = remember(allGroups, catQuery) {
        if (catQuery.isBlank()) allGroups else allGroups.filter { it.contains(catQuery, ignoreCase = true) }
    }

    // Channel list for the selected category (uses the shared, cached filter/sort).
    val channels = vm.inBackground("ch:LIVE:${vm.query}:${vm.selectedGroup}:${vm.sortAz}:${if (vm.selectedGroup == SpecialGroup.FAVORITES) vm.favorites.hashCode() else 0}:${if (vm.selectedGroup == SpecialGroup.RECENT) vm.recent.hashCode() else 0}", emptyList()) { vm.channelsFor(ContentType.LIVE) }
    // Lookups over the whole live library (independent of search/sort/selection).
    val liveIdSet = vm.inBackground("ids:LIVE", emptySet()) { data.live.mapTo(HashSet()) { it.id } }
    val liveById = vm.inBackground("byId:LIVE", emptyMap()) { data.live.associateBy { it.id } }
    // Counts only recent ids present in the live library, so entries from other sections or
    // removed channels drop out: recent {a, b, x} with live ids {a, b} gives 2.
    val recentCount = remember(vm.recent, liveIdSet) { vm.recent.count { it in liveIdSet } }
    val favCount = remember(vm.favorites, liveIdSet) { vm.favorites.count { it in liveIdSet } }

    // Preview the selected channel; null if nothing picked yet.
    val preview = vm.previewChannelId?.let { liveById[it] }
    // Programme guide (EPG) for the previewed channel, loaded in the background.
    var epg by remember { mutableStateOf(emptyList<EpgEntry>()) }
    // Keyed on the id, so picking another channel cancels any unfinished load and restarts it;
    // clearing first keeps the old channel's programmes off screen while the new guide loads.
    LaunchedEffect(preview?.id) {
        epg = emptyList()
        preview?.let { epg = vm.epgFor(it) }
    }

    // Attached to the Favourites row; it is the fallback focus target on entry and after the
    // player closes.
    val firstItem = remember { FocusRequester() }
    val listState = rememberLazyListState()
    // Attached only to the row of the previewed channel, so requestFocus fails while that row is
    // not composed, which is why every call is wrapped in runCatching.
    val playingItem = remember { FocusRequester() }
    // Land focus once per screen entry: on the previewed channel when there is one,
    // else on the start focus target.
    var initialFocusDone by remember { mutableStateOf(false) }
    // Restarts each time the channel list changes, including its first real emission after the
    // empty default, until one attempt lands focus.
    LaunchedEffect(channels) {
        if (initialFocusDone || vm.screen is Screen.Play) return@LaunchedEffect
        delay(150) // let the list lay out before we try to focus into it
        val idx = channels.indexOfFirst { it.id == vm.previewChannelId }
        if (idx >= 0) {
            // Leaves three rows above the target so it is not pinned to the top edge: index 10
            // scrolls to 7, and index 1 clamps to 0.
            listState.scrollToItem(maxOf(idx - 3, 0))
            delay(120) // let the target row compose before focusing it
            if (runCatching { playingItem.requestFocus() }.isSuccess) { initialFocusDone = true; return@LaunchedEffect }
        }
        // Fall back to the start focus target, unless the previewed channel's list is still empty.
        if (channels.isNotEmpty() || vm.previewChannelId == null) {
            runCatching { firstItem.requestFocus() }
            initialFocusDone = true
        }
    }
    // Returning from the full-screen player: put focus back on the previewed channel,
    // scrolling it into view when needed.
    val focusManager = LocalFocusManager.current
    // Becomes false the moment the player closes, and that change restarts the effect below.
    val inPlayer = vm.screen is Screen.Play
    // Tells the first composition, where inPlayer is already false, apart from a real return from
    // the player, so only the return moves focus.
    var wasInPlayer by remember { mutableStateOf(false) }
    LaunchedEffect(inPlayer) {
        if (inPlayer) {
            wasInPlayer = true
            // Clear focus while the player covers this screen.
            focusManager.clearFocus(force = true)
        } else if (wasInPlayer) {
            wasInPlayer = false
            // Wait one frame so the screen is laid out again before moving focus.
            withFrameNanos { }
            val idx = channels.indexOfFirst { it.id == vm.previewChannelId }
            if (idx >= 0) {
                // Only scroll when the row is offscreen.
                if (listState.layoutInfo.visibleItemsInfo.none { it.index == idx }) {
                    listState.scrollToItem(maxOf(idx - 3, 0))
                }
                withFrameNanos { }
                // Waits another frame after the scroll so the target row exists and playingItem
                // has a node to focus.
                if (runCatching { playingItem.requestFocus() }.isSuccess) { initialFocusDone = true; return@LaunchedEffect }
            }
            // Reached when the previewed channel is not in the list or could not take focus.
            runCatching { firstItem.requestFocus() }
            initialFocusDone = true
        }
    }

    Frame(vm, RailTarget.LIVE, "Live TV") {
        // The three panel weights, 0.27, 0.36 and 0.37, add up to 1, so the panels split the width
        // left after spacing.
        Row(
            modifier = Modifier.fillMaxSize().padding(start = 12.dp, end = 16.dp, bottom = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Categories
            Panel(modifier = Modifier.weight(0.27f)) {
                RailTextField(catQuery, { catQuery = it }, "Filter categories…")
                Spacer(Modifier.height(8.dp))
                // Shown as selected only while no channel search is active, because a search
                // overrides the chosen group; clicking clears the search as well.
                CategoryRow(
                    accent = onAir,
                    label = "Favourites",
                    count = favCount,
                    selected = vm.selectedGroup == SpecialGroup.FAVORITES && vm.query.isBlank(),
                    modifier = Modifier.focusRequester(firstItem),
                    onClick = { vm.query = ""; vm.selectedGroup = SpecialGroup.FAVORITES }
                )
                Spacer(Modifier.height(4.dp))
                CategoryRow(
                    accent = onAir,
                    label = "Recently watched",
                    count = recentCount,
                    selected = vm.selectedGroup == SpecialGroup.RECENT && vm.query.isBlank(),
                    modifier = Modifier,
                    onClick = { vm.query = ""; vm.selectedGroup = SpecialGroup.RECENT }
                )
                Spacer(Modifier.height(8.dp))
                    LazyColumn(Modifier.fillMaxSize()) {
                        // Each category row is keyed by its name, so rows keep their identity as
                        // the filter removes others.
                        itemsIndexed(shownGroups, key = { _, it -> it }) { _, group ->
                            CategoryRow(group, groupCount[group] ?: 0,
                                selected = vm.selectedGroup == group && vm.query.isBlank(),
                                accent = onAir, locked = vm.isLocked(group),
                                modifier = Modifier,
                                onClick = {
                                    vm.query = ""
                                    if (vm.isLocked(group)) askPinFor = group
                                    else vm.selectedGroup = group
                                })
                        }
                        // The All entry counts the whole live library and is highlighted while
                        // chosen or while a search is active.
                        item {
                            // Placed after every group row and uses the full live library size,
                            // not the filtered channel count.
                            CategoryRow("All", data.live.size,
                                selected = vm.selectedGroup == null || vm.query.isNotBlank(), accent = onAir,
                                onClick = { vm.query = ""; vm.selectedGroup = null })
                        }
                    }
            }

            // Channel list
            Panel(modifier = Modifier.weight(0.36f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Header for the current selection: null means all channels, the two special
                    // values get fixed titles, and any other value is the group name itself.
                    Text(
                        when (val g = vm.selectedGroup) { null -> "All Live TV"; SpecialGroup.FAVORITES -> "Favourites"; SpecialGroup.RECENT -> "Recently watched"; else -> g },
                        color = paper, fontWeight = FontWeight.Bold, fontSize = 14.sp,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f)
                    )
                    // Shows the size of the list as filtered and sorted for the current selection
                    // and search.
                    Text(
                        "${channels.size} ch",
                        color = muted, fontSize = 12.sp
                    )
                }
                // Consumes both key-down and key-up of DPAD-down, so the focus system never moves
                // as well; with no previewed row the request fails silently and focus stays in the
                // box.
                RailTextField(vm.query, { vm.query = it }, "Search channels",
                    modifier = Modifier.onPreviewKeyEvent { e ->
                        // DPAD-down leaves the search box for the previewed channel in the list.
                        if (e.key != Key.DirectionDown) return@onPreviewKeyEvent false
                        if (e.type == KeyEventType.KeyDown)
                            runCatching { playingItem.requestFocus() }
                        true
                    })
                Spacer(Modifier.height(8.dp))
                    LazyColumn(
                        state = listState,
                        modifier = Modifier.fillMaxSize()
                    ) {
                        // The number is the position in the current list plus one, so it changes
                        // with sort, search and category rather than being a fixed channel number.
                        itemsIndexed(channels, key = { _, it -> it.id }) { index, ch ->
                            ChannelRow(
                                number = index + 1,
                                channel = ch,
                                isPlaying = vm.previewChannelId == ch.id,
                                isFavorite = vm.isFavorite(ch.id),
                                modifier = if (ch.id == vm.previewChannelId) Modifier.focusRequester(playingItem) else Modifier,
                                onClick = { select(vm, channels, ch) }
                            )
                        }
                        // Shown in place of rows when the selection or search matches nothing, or
                        // before the background list arrives.
                        if (channels.isEmpty()) {
                            item { Text("No channels", modifier = Modifier.padding(12.dp), color = muted) }
                        }
                    }
            }

            // Preview + actions + EPG
            Column(modifier = Modifier.weight(0.37f).fillMaxHeight()) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(16f / 9f)
                        .clip(RoundedCornerShape(14.dp))
                        .background(Color.Black),
                    contentAlignment = Alignment.Center
                ) {
                    if (preview != null) {
                        // Lets the preview surface open this channel with the current list as queue.
                        DisposableEffect(preview, channels) {
                            vm.onPreviewTap = { vm.play(preview, list = channels) }
                            onDispose { vm.onPreviewTap = null }
                        }
                        // Restarts shared playback whenever the previewed channel's URL changes.
                        PreviewPlayer(
                            url = preview.url,
                            modifier = Modifier.fillMaxSize(),
                            vm = vm
                        )
                        // Focusable overlay over the preview: selecting it opens the channel full screen.
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .onFocusChanged { vm.previewFocused = it.isFocused }
                                .tvFocusable(RoundedCornerShape(14.dp), focusScale = 1f)
                                .clickable { vm.play(preview, list = channels) }
                        )
                    } else {
                        Text(
                            "Select a channel to preview it here.\nSelect it again for full screen.",
                            modifier = Modifier.padding(16.dp),
                            color = muted,
                            textAlign = TextAlign.Center
                        )
                    }
                }

                // The name, guide, and buttons appear only once the preview id resolves in
                // liveById, which starts as an empty map.
                if (preview != null) {
                    // Channel name, one line with an ellipsis.
                    Row(
                        Modifier.fillMaxWidth().padding(top = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        Text(
                            preview.name,
                            modifier = Modifier.weight(1f),
                            color = paper,
                            fontWeight = FontWeight.Bold,
                            fontSize = 16.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }

                    // EPG: current + upcoming programmes.
                    val now = System.currentTimeMillis()
                    // Drops programmes that have ended and keeps the first five left in list
                    // order; the list is recomputed on recomposition, not on a timer.
                    val upcoming = epg.filter { it.end > now }.take(5)
                    Column(modifier = Modifier.weight(1f).padding(top = 6.dp)) {
                        if (upcoming.isEmpty()) {
                            Text("No programme information", fontSize = 12.sp, color = muted)
                        }
                        // A programme counts as now when start <= now < end, so one ending exactly
                        // at now is already filtered out above.
                        upcoming.forEach { p ->
                            val isNow = p.start <= now && now < p.end
                            Row(Modifier.padding(vertical = 3.dp), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
                                // The time column is 96dp wide when vm.use24h is set and 130dp
                                // otherwise.
                                Text(
                                    "${formatTime(p.start)} – ${formatTime(p.end)}",
                                    color = if (isNow) marquee else paper,
                                    fontSize = 12.sp,
                                    modifier = Modifier.width(if (vm.use24h) 96.dp else 130.dp)
                                )
                                Text(
                                    p.title,
                                    color = if (isNow) marquee else paper,
                                    fontSize = 12.sp,
                                    fontWeight = if (isNow) FontWeight.Bold else FontWeight.Normal,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis
                                )
                            }
                        }
                    }

                    // Play and favourite actions.
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                        // Plays with the current filtered list as queue, the same as selecting the
                        // previewed row a second time.
                        Button(
                            onClick = { vm.play(preview, list = channels) },
                            modifier = Modifier.tvFocusable(RoundedCornerShape(50), focusScale = 1.06f)
                        ) { Icon(Icons.Filled.PlayArrow, null); Spacer(Modifier.width(6.dp)); Text("Play") }

                        // Read during composition, so the star and label follow vm.toggleFavorite
                        // once this composable recomposes.
                        val isFav = vm.isFavorite(preview.id)
                        OutlinedButton(
                            onClick = { vm.toggleFavorite(preview.id) },
                            modifier = Modifier.tvFocusable(RoundedCornerShape(50), focusScale = 1.06f)
                        ) { Icon(if (isFav) Icons.Filled.Star else Icons.Outlined.StarBorder, null); Spacer(Modifier.width(6.dp)); Text(if (isFav) "Favourited" else "Favourite") }
                    }
                }
            }
        }
    }

    // Copied to a local so the null check smart-casts and the lambdas below capture a fixed group
    // name.
    val locked = askPinFor
    if (locked != null) {
        // onCheck returns true after a correct PIN, selecting the group and clearing askPinFor,
        // and false otherwise, leaving the selection untouched.
        PinDialog(title = "Enter PIN to open $locked",
            onDismiss = { askPinFor = null },
            onCheck = { entered ->
                if (vm.checkPin(entered)) { vm.selectedGroup = locked; askPinFor = null; true } else false
            })
    }
}

// Click once to preview, click the same one again to go full screen.
private fun select(vm: IptvViewModel, channels: List<Channel>, channel: Channel) {
    // The choice rests on the current preview: if vm.previewChannelId is C, selecting C plays it,
    // and selecting D only moves the preview to D.
    if (vm.previewChannelId == channel.id) {
        vm.play(channel, list = channels)
    } else {
        vm.previewChannelId = channel.id
    }
}

/** Keeps a screen composed under the full-screen player while making it invisible,
 *  ignoring touches and refusing focus. */
@OptIn(ExperimentalComposeUiApi::class)
fun Modifier.hiddenUnderPlayer(): Modifier =
    graphicsLayer { alpha = 0f }
        .pointerInput(Unit) {
            // Swallow every pointer event so nothing underneath reacts.
            awaitPointerEventScope {
                // The loop ends only when the pointer input coroutine is cancelled, which happens
                // when the modifier leaves composition.
                while (true) {
                    // Consuming in the Initial pass marks each change consumed before child
                    // content sees it in later passes.
                    awaitPointerEvent(PointerEventPass.Initial).changes.forEach { it.consume() }
                }
            }
        }
        .focusProperties { enter = { FocusRequester.Cancel } }
        .focusGroup()

// ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
// Panels
// ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~

@Composable
fun Panel(modifier: Modifier, content: @Composable ColumnScope.() -> Unit) {
    // The panel always fills its height; the background sits under the 10dp inner padding, so the
    // tint reaches the rounded edges.
    Column(
        modifier = modifier.fillMaxHeight()
            .background(Color(0x55000000), RoundedCornerShape(16.dp))
            .padding(10.dp)
    ) {
        // Content runs in ColumnScope, so callers can give children weights, as the channel
        // LazyColumn does with fillMaxSize.
        content()
    }
}

/**
 * The row is numbered, clickable, and tinted while previewed, with optional favourite and on-air
 * icons.
 */
@Composable
internal fun ChannelRow(
    number: Int,
    channel: Channel,
    isPlaying: Boolean,
    isFavorite: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // The focus highlight is applied before the preview tint, and the inner padding comes after
    // the background, so the tint covers the padded area.
    Row(
        modifier = modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 1.dp)
            .tvFocusable(RoundedCornerShape(10.dp), focusScale = 1.02f, focusColor = onAir.copy(alpha = 0.4f))
            .clickable { onClick() }
            .background(
                if (isPlaying) onAir.copy(alpha = 0.22f) else Color.Transparent,
                RoundedCornerShape(10.dp)
            )
            .padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A fixed 38dp number column keeps logos and names aligned whatever the digit count.
        Text(
            "$number",
            modifier = Modifier.width(38.dp),
            color = muted,
            fontSize = 12.sp
        )
        // The logo is fitted inside a 34 by 24 dp box without cropping; it has no content
        // description, since the name follows it.
        AsyncImage(
            model = channel.logo,
            contentDescription = null,
            modifier = Modifier.size(34.dp, 24.dp),
            contentScale = ContentScale.Fit
        )
        Spacer(Modifier.width(10.dp))
        Text(
            channel.name,
            modifier = Modifier.weight(1f),
            color = paper,
            fontSize = 13.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        // The favourite star comes before the on-air marker, so a favourite previewed channel
        // shows both icons in that order.
        if (isFavorite) Icon(Icons.Filled.Star, "Favorite", tint = marquee, modifier = Modifier.size(16.dp))
        if (isPlaying) {
            // On-air marker for the previewed channel.
            Icon(Icons.Filled.GraphicEq, "Playing",
                tint = onAir, modifier = Modifier.padding(start = 6.dp).size(18.dp))
        }
    }
}

/** Preview player backed by the shared [SharedPlayer]. Reports its bounds to [vm] so the
 *  full-screen player can take over from it, and follows the lifecycle (stop on ON_STOP,
 *  restart on ON_START) unless the player screen is showing. */
@Composable
fun PreviewPlayer(url: String, modifier: Modifier, vm: IptvViewModel? = null) {
    // The Android context from composition, passed to SharedPlayer for every start.
    val ctx = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Makes sure the shared player exists for this context.
    val player = remember { SharedPlayer.get(ctx) }
    // Restarts live playback for each new URL; the coroutine is cancelled and relaunched when url
    // changes.
    LaunchedEffect(url) { SharedPlayer.play(ctx, url, live = true) }
    // Lets the observer, created once per lifecycle owner, read the newest URL on ON_START without
    // being re-registered.
    val urlState = rememberUpdatedState(url)
    // Keyed on the lifecycle owner, so the observer is swapped only when that owner changes.
    DisposableEffect(lifecycleOwner) {
        val obs = LifecycleEventObserver { _, e ->
            // The full-screen player owns playback while it is showing.
            if (vm != null && vm.screen is Screen.Play) return@LifecycleEventObserver
            when (e) {
                // Stops playback when the host stops, and ON_START restarts it with the latest
                // URL.
                Lifecycle.Event.ON_STOP -> SharedPlayer.stop()
                Lifecycle.Event.ON_START -> SharedPlayer.play(ctx, urlState.value, live = true)
                else -> {}
            }
        }
        lifecycleOwner.lifecycle.addObserver(obs)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(obs)
            // Skips the stop while the player screen is showing, so the full-screen player keeps
            // the running stream when the preview leaves composition.
            if (vm?.screen !is Screen.Play) SharedPlayer.stop()
        }
    }
    // Track the preview's exact position so the full-screen player can continue from it.
    Box(modifier.onGloballyPositioned { vm?.previewRect = it.boundsInRoot() }) { if (vm != null && vm.screen !is Screen.Play) VideoSurface(vm, Modifier.fillMaxSize()) }
}
