/*
 * Builds the catch-up screen: a group list, a channel list filtered by the chosen group, and a
 * detail column with day chips and a grid of archived programmes for the selected channel.
 * Channels come from a background load under the "catchup" key, and the guide is fetched again
 * each time the selected channel id changes. The guide is then cut down to the chosen day by
 * comparing yyyyMMdd strings. A return id, taken from the view model once on entry, picks the day
 * chip, scrolls the grid and moves focus to the replayed tile; otherwise focus goes to the group
 * list. lengthText formats programme durations.
 */
package com.example.iptvplayer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay

@Composable
fun CatchUpScreen(vm: IptvViewModel) {
    @Suppress("UNUSED_VARIABLE") val lib = vm.library
    // The empty list passed here is the default value, used before catchupChannels supplies
    // channels.
    val channels = vm.inBackground("catchup", emptyList()) {
        vm.catchupChannels()
    }
    // Counts channels per group, e.g. groups News, News, Sport give News=2, Sport=1; recomputed
    // only when the channel list changes.
    val counts = remember(channels) { channels.groupingBy { it.group }.eachCount() }
    // Group order honours the A-Z preference for live groups.
    val catAz = vm.catAz
    // Keyed on catAz as well, so changing the preference re-sorts; distinct keeps first-appearance
    // order when A-Z is off, and lowercase makes the sort ignore case.
    val groups = remember(channels, catAz) {
        val names = channels.map { it.group }.distinct()
        if (vm.catAz[ContentType.LIVE] == true) names.sortedBy { it.lowercase() } else names
    }
    // A null group means no filter, so every channel is shown.
    var group by remember { mutableStateOf<String?>(null) }
    val shown = remember(channels, group) {
        group?.let { g -> channels.filter { it.group == g } } ?: channels
    }
    // Null when no channel is selected or the selected id is not in the loaded list, which shows
    // the "Choose a channel" prompt.
    val channel = remember(vm.catchupChannelId, channels) {
        channels.firstOrNull { it.id == vm.catchupChannelId }
    }

    var guide by remember { mutableStateOf<List<EpgEntry>>(emptyList()) }
    var guideLoading by remember { mutableStateOf(false) }
    // Re-fetch only when the channel changes.
    LaunchedEffect(channel?.id) {
        // Cleared first so the previous channel's programmes never show under the new channel
        // while its guide loads.
        guide = emptyList()
        if (channel != null) {
            guideLoading = true
            guide = vm.catchupGuide(channel)
            guideLoading = false
        }
    }

    // archive_days is clamped 0..14; the oldest day first, today last.
    val dates = remember(channel?.id) {
        // For example, archiveDays 3 gives dates 3, 2, 1 and 0 days ago (four chips); 0 or no
        // channel gives only today.
        val n = (channel?.archiveDays ?: 0).coerceIn(0, 14)
        (n downTo 0).map { ago -> Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -ago) }.time }
    }
    // Day key used to match programmes to days.
    val dayFmt = SimpleDateFormat("yyyyMMdd", Locale.US)
    // Returning from the player lands on the programme replayed: its day
    // chip, its row (scrolled into view), focus already on its tile.
    val returnId = remember { vm.takeReturnId() }
    // For example, "catchup:42:3600000" yields 3600000; any other prefix or a non-numeric last
    // part gives null.
    val returnStart = remember {
        returnId?.takeIf { it.startsWith("catchup:") }?.substringAfterLast(":")?.toLongOrNull()
    }
    val returnedTile = remember { FocusRequester() }
    // -1 = the archive-newest day (the chip order below puts it last).
    // The return keys on the channel so entering it again starts fresh.
    val gridState = vm.gridState("catchup")
    // Starts on the chip whose day matches the returned start, or -1 when there is none; reset
    // whenever the channel changes.
    val dayIndex = remember(channel?.id) {
        mutableStateOf(
            if (returnStart == null) -1
            else dates.indexOfFirst { dayFmt.format(it) == dayFmt.format(Date(returnStart)) }
        )
    }
    // An index of -1 or one out of range falls back to the last chip, e.g. with four dates, -1
    // selects dates[3], which is today.
    val day = if (dates.isEmpty()) null else dates[dayIndex.value.takeIf { it in dates.indices } ?: dates.lastIndex]
    val programmes = remember(guide, day) {
        if (day == null) emptyList()
        else guide.filter { dayFmt.format(Date(it.start)) == dayFmt.format(day) }
    }
    // A pick is dropped whenever the channel or the day changes.
    val picked = remember(channel?.id, day) { mutableStateOf<EpgEntry?>(null) }
    val now = System.currentTimeMillis()
    // Falls back from the explicit pick to the programme airing now, then to the last one already
    // ended; null if all are future or the day is empty, which hides the detail block.
    val focusPick = picked.value
        ?: programmes.firstOrNull { it.start <= now && now < it.end }
        ?: programmes.lastOrNull { it.end <= now }
    val startFocus = remember { FocusRequester() }
    // Runs once; the delay gives the group list time to compose, and runCatching swallows the
    // failure if the requester is not attached yet.
    LaunchedEffect(Unit) {
        if (returnId == null) {
            delay(150); runCatching { startFocus.requestFocus() }
        }
    }
    // The programme being replayed: matched by start, or the one airing
    // now when the return came from the live channel.
    val playedHere = remember(programmes) {
        when {
            returnStart != null -> programmes.firstOrNull { it.start == returnStart }
            // A return id equal to the channel id means playback came from the live channel rather
            // than an archived programme.
            returnId != null && returnId == channel?.id -> programmes.firstOrNull {
                it.start <= System.currentTimeMillis() && System.currentTimeMillis() < it.end
            }
            else -> null
        }
    }
    LaunchedEffect(playedHere) {
        val play = playedHere ?: return@LaunchedEffect
        // indexOf is -1 if the programme has left the list, and then the scroll below is skipped.
        val index = programmes.indexOf(play)
        // Scroll the tile into view unless it is already on screen.
        if (index >= 0 && gridState.layoutInfo.visibleItemsInfo.none { it.index == index }) {
            runCatching { gridState.scrollToItem(index) }
        }
        delay(200)
        // Give the tile time to compose; fall back to the entry focus if it
        // cannot take focus.
        if (runCatching { returnedTile.requestFocus() }.isFailure) runCatching { startFocus.requestFocus() }
    }

    Frame(vm, RailTarget.CATCHUP, "Catch Up") {
        // Every message branch returns early, so the three-pane layout below is composed only for
        // an Xtream playlist that has catch-up channels.
        if (vm.active?.kind != PlaylistKind.XTREAM) {
            Text(
                "Catch-up needs an Xtream Codes login. Add your playlist with Xtream Codes to use it.",
                modifier = Modifier.padding(24.dp), color = muted
            )
            return@Frame
        }
        // The loading check keeps this message hidden while channels are still being fetched.
        if (channels.isEmpty() && !vm.loading) {
            Text(
                "Your provider has no channels with catch-up (TV archive).",
                modifier = Modifier.padding(24.dp), color = muted
            )
            return@Frame
        }
        Row(
            Modifier.fillMaxSize().padding(start = 12.dp, top = 0.dp, end = 16.dp, bottom = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The three weights 0.22, 0.28 and 0.50 add up to the full row width.
            Panel(Modifier.weight(0.22f)) {
                groupList(channels, groups, counts, startFocus, selectedGroup = { group }, onSelectGroup = { group = it })
            }
            Panel(Modifier.weight(0.28f)) {
                channelList(shown, vm)
            }
            Column(Modifier.weight(0.50f).fillMaxHeight()) {
                if (channel == null) {
                    Text(
                        "Choose a channel to see its recorded programmes.",
                        modifier = Modifier.padding(16.dp), color = muted
                    )
                    return@Column
                }
                Text(channel.name, color = muted, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                // Shows title, time range, length and an optional two-line description for the
                // picked, current or latest-ended programme.
                focusPick?.let { p ->
                    Text(
                        p.title, color = paper, fontSize = 19.sp,
                        fontWeight = FontWeight.Bold, overflow = TextOverflow.Ellipsis, maxLines = 1
                    )
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            "${formatTime(p.start)} – ${formatTime(p.end)}",
                            color = seriesTeal, fontSize = 12.sp
                        )
                        Spacer(Modifier.width(10.dp))
                        Icon(Icons.Outlined.Schedule, null, modifier = Modifier.size(13.dp), tint = muted)
                        Spacer(Modifier.width(3.dp))
                        Text(lengthText(p), color = muted, fontSize = 12.sp)
                    }
                    if (p.description.isNotBlank()) {
                        Text(
                            p.description, color = muted, fontSize = 11.sp,
                            overflow = TextOverflow.Ellipsis, maxLines = 2
                        )
                    }
                }
                Spacer(Modifier.height(8.dp))
                LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // CatchUpDayLabel returns a function that is called with the chip index; it
                    // receives dayIndex, the state that decides which day is shown.
                    itemsIndexed(dates) { i, _ ->
                        CatchUpDayLabel(dates, day, dayIndex)(i)
                    }
                }
                Spacer(Modifier.height(8.dp))
                // The grid below is composed in every case, so it stays attached to the shared
                // grid state even while loading or empty.
                if (guideLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
                else if (programmes.isEmpty()) {
                    Text("No programme information for this day.", color = muted, fontSize = 12.sp)
                }
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(150.dp),
                    modifier = Modifier.fillMaxSize(),
                    state = gridState,
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Index-based items; each tile gets the same shared state (picked, playedHere,
                    // returnedTile) so one tile can hold the return focus and update the pick.
                    items(programmes.size) { i ->
                        CatchUpItemContent(programmes, now, vm, channel, playedHere, returnedTile, picked, shown, focusPick)(this, i)
                    }
                }
            }
        }
    }
}

/** "1h 45m" / "45m" — the programme's length, for the side panel and the guide tiles. */
internal fun lengthText(e: EpgEntry): String {
    // Integer division drops partial minutes, e.g. 6,330,000 ms gives 105, then "1h 45m";
    // 3,600,000 ms gives "1h"; anything under a minute gives "0m".
    val m = ((e.end - e.start) / 60_000).toInt()
    return if (m >= 60) {
        val h = m / 60; val rem = m % 60
        "${h}h${if (rem > 0) " ${rem}m" else ""}"
    } else "${m}m"
}
