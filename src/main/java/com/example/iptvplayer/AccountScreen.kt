/*
 * Renders a scrollable account summary for the view model's active playlist and its subscription
 * details. It reads the active playlist and account from the view model, then writes one labelled
 * InfoRow per fact. Optional account fields add rows only when present, while a missing status,
 * expiry or connection count falls back to placeholder text. Content counts, the favorites size
 * and the last load duration come from the same view model. InfoRow draws each label in a
 * fixed-width muted column, followed by a divider.
 */
package com.example.iptvplayer

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
fun AccountScreen(vm: IptvViewModel) {
    val playlist = vm.active
    val account = vm.account
    Column(Modifier.fillMaxSize().background(ink).safeDrawingPadding().padding(12.dp)) {
        ScreenTitle("Account", onBack = vm::back)
        // widthIn caps the content at 700 dp, and only this inner column scrolls, so the title
        // above it stays in place.
        Column(
            Modifier.widthIn(max = 700.dp).verticalScroll(rememberScrollState()).padding(start = 12.dp)
        ) {
            if (playlist == null) {
                Text("No playlist added yet.", color = muted)
            } else {
                InfoRow("Playlist", playlist.name)
                InfoRow("Type", playlist.kind.label)
                // The URL label depends on the kind: XTREAM shows Server, M3U_FILE shows File, and
                // every other kind falls back to Link.
                InfoRow(
                    when (playlist.kind) {
                        PlaylistKind.XTREAM -> "Server"
                        PlaylistKind.M3U_FILE -> "File"
                        else -> "Link"
                    },
                    playlist.url
                )
                if (playlist.kind == PlaylistKind.XTREAM) InfoRow("Username", playlist.username)
                if (account != null) {
                    InfoRow("Status", account.status ?: "Unknown")
                    // A missing expiry still gets a row with fallback text, unlike Created and
                    // Trial, which appear only when non-null.
                    InfoRow("Expires", account.expiresAt?.let { formatDate(it) } ?: "No expiry date")
                    account.createdAt?.let { InfoRow("Created", formatDate(it)) }
                    account.isTrial?.let { InfoRow("Trial", if (it) "Yes" else "No") }
                    // Each count falls back to a question mark on its own, e.g. active null and
                    // max "2" gives "? in use of 2 allowed".
                    InfoRow(
                        "Connections",
                        "${account.activeConnections ?: "?"} in use of ${account.maxConnections ?: "?"} allowed"
                    )
                } else {
                    // Shown whenever account is null, whatever the playlist kind.
                    Text(
                        "Subscription status and expiry date are only available for Xtream Codes logins.",
                        color = muted,
                        modifier = Modifier.padding(vertical = 12.dp)
                    )
                }
                InfoRow("Live TV", ContentType.LIVE.countText(vm.countFor(ContentType.LIVE)))
                InfoRow("Movies", ContentType.MOVIE.countText(vm.countFor(ContentType.MOVIE)))
                InfoRow("TV Series", ContentType.SERIES.countText(vm.countFor(ContentType.SERIES)))
                InfoRow("Favorites", vm.favorites.size.toString())
                // The whole row is skipped when no load time is recorded.
                vm.lastLoadSeconds?.let { seconds ->
                    val duration = if (seconds >= 60) "${seconds / 60} min ${seconds % 60} s" else "$seconds seconds"
                    InfoRow("Last full update", duration)
                }
            }
        }
    }
}

@Composable
private fun InfoRow(name: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 10.dp)) {
        // The fixed 160 dp label width lines all values up in one column; a value wraps to at most
        // two lines and then ends in an ellipsis.
        Text(name, modifier = Modifier.width(160.dp), color = muted)
        Text(value, color = paper, maxLines = 2, overflow = TextOverflow.Ellipsis, fontWeight = FontWeight.Medium)
    }
    // The divider follows every row, including the last one.
    HorizontalDivider(color = inkLine)
}
