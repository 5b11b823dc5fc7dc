/*
 * Shows the saved playlists under a header with a back action and an Add Playlist button, plus a
 * loading bar and any error from the view model. Each row comes from PlaylistRowItem, which
 * receives the shown list, the view model, a focus requester and the shared delete-confirmation
 * state. When that state holds a playlist, a dialog asks to confirm the deletion. Closing the
 * dialog clears the state and bumps a counter, whose effect moves focus back to the list.
 */
package com.example.iptvplayer

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.background
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun PlaylistsScreen(vm: IptvViewModel) {
    // Passed to every row builder; focus is requested on it after the delete dialog closes.
    val firstItemFocus = remember { FocusRequester() }
    // Starts at 0 so the focus effect below does nothing on first composition; each dialog
    // dismissal increments it, which relaunches that effect.
    var focusTrigger by remember { mutableIntStateOf(0) }
    // Kept as a state object, not only a delegate, so row builders can set the playlist that needs
    // confirming.
    val confirmDeleteState = remember { mutableStateOf<Playlist?>(null) }
    var confirmDelete by confirmDeleteState

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(ink)
            .safeDrawingPadding()
            .padding(12.dp)
    ) {
        ScreenTitle("Change playlist", onBack = { vm.back() }) {
            Spacer(Modifier.weight(1f))
            // "+ Add Playlist" button at the right of the header.
            Button(
                onClick = { vm.open(Screen.AddPlaylist) },
                modifier = Modifier.tvFocusable(RoundedCornerShape(50), 1.06f)
            ) { Text("+  Add Playlist") }
        }
        if (vm.loading) LinearProgressIndicator(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp))
        vm.error?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(8.dp)) }

        Spacer(Modifier.height(8.dp))
        // The 200 ms delay lets the dialog leave before focus returns to the list, and runCatching
        // absorbs the exception requestFocus throws if no row has attached the requester.
        LaunchedEffect(focusTrigger) {
            if (focusTrigger <= 0) return@LaunchedEffect
            kotlinx.coroutines.delay(200)
            runCatching { firstItemFocus.requestFocus() }
        }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Lowercasing makes the sort case-insensitive, and sortedBy keeps equal names in their
            // list order: "apple" and "Banana" stay in that order, while a plain sort would put
            // "Banana" first. Otherwise the view model's order is used unchanged.
            val shown = if (vm.sortByName) vm.playlists.sortedBy { it.name.lowercase() } else vm.playlists
            // Each row activates, edits or (after confirming) deletes its playlist.
            itemsIndexed(shown) { i, _ -> PlaylistRowItem(shown, vm, firstItemFocus, confirmDeleteState)(this, i) }
        }

    }

    // Confirm delete dialog
    confirmDelete?.let { p ->
        val cancelFocus = remember { FocusRequester() }
        // Keyed on the playlist, so Cancel gets focus again each time a different playlist is
        // being confirmed.
        LaunchedEffect(p) {
            kotlinx.coroutines.delay(150)
            runCatching { cancelFocus.requestFocus() }
        }
        // Shared by Cancel, the dialog's dismiss request and, after deletePlaylist, the Delete
        // button, so every exit clears the dialog and restores list focus.
        val dismiss: () -> Unit = { confirmDelete = null; focusTrigger++ }
        AlertDialog(
            onDismissRequest = dismiss,
            title = { Text("Delete ${p.name}?") },
            text = { Text("Stored credentials will be removed. The saved favicons for this playlist will also be cleared.") },
            confirmButton = {
                TextButton(
                    onClick = { vm.deletePlaylist(p); dismiss() },
                    modifier = Modifier.tvFocusable(RoundedCornerShape(50), 1.05f)
                ) { Text("Delete", color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = {
                TextButton(
                    onClick = dismiss,
                    modifier = Modifier.focusRequester(cancelFocus).tvFocusable(RoundedCornerShape(50), 1.05f)
                ) { Text("Cancel") }
            }
        )
    }
}
