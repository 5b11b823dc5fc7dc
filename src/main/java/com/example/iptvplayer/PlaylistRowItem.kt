/*
 * Draws one row of a playlist list: a wide card showing the playlist's name and kind, then round
 * edit and delete buttons. The lazy list calls invoke once per index, and every row shares the
 * same list, view model, focus requester and delete state. A card click either returns to Home or
 * selects the playlist, depending on whether it is the active one. Edit opens an edit screen.
 * Delete only writes the playlist into toDelete and leaves the removal to whatever code reads that
 * state.
 */
package com.example.iptvplayer

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * firstRow is attached only to the row at index 0, and toDelete is owned by the caller, which sees
 * every delete click through it.
 */
internal class PlaylistRowItem(
    private val items: List<Playlist>,
    private val vm: IptvViewModel,
    private val firstRow: FocusRequester,
    private val toDelete: MutableState<Playlist?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // i must be a valid index into items, or this lookup throws.
        val pl = items[i]
        // Active is decided by comparing ids, so a different Playlist instance with the same id
        // still counts as active.
        val active = pl.id == vm.active?.id
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The remember keys include active, so a row that gains or loses active status gets a
            // new lambda and does not keep the old choice between Home and selecting.
            Surface(
                onClick = remember(active, vm, pl) { rowClick(active, vm, pl) },
                enabled = !vm.loading,
                // The first row receives initial focus
                modifier = Modifier.weight(1f)
                    .then(if (i == 0) Modifier.focusRequester(firstRow) else Modifier)
                    .tvFocusable(RoundedCornerShape(14.dp), 1.02f),
                shape = RoundedCornerShape(14.dp),
                color = inkRaised,
                border = BorderStroke(
                    if (active) 2.dp else 1.dp,
                    if (active) seriesTeal else inkLine
                )
            ) {
                rowContent(active, pl)
            }
            Spacer(Modifier.width(10.dp))
            IconButton(
                onClick = remember(vm, pl) { editClick(vm, pl) },
                modifier = Modifier.size(48.dp)
                    .tvFocusable(CircleShape, 1.15f)
                    .background(inkRaised, CircleShape)
            ) { editIcon(pl) }
            Spacer(Modifier.width(8.dp))
            // DELETE
            IconButton(
                onClick = remember(pl) { deleteClick(pl, toDelete) },
                modifier = Modifier.size(48.dp)
                    .tvFocusable(CircleShape, 1.15f)
                    .background(inkRaised, CircleShape)
            ) { deleteIcon(pl) }
        }
    }
}

// The active playlist just returns home; another one is opened.
private fun rowClick(active: Boolean, vm: IptvViewModel, pl: Playlist): () -> Unit =
    { if (active) vm.openTop(Screen.Home) else vm.selectPlaylist(pl) }

@Composable
private fun rowContent(active: Boolean, pl: Playlist) {
    Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(pl.name, color = paper, fontSize = 15.sp)
            Text(pl.kind.label, color = muted, fontSize = 12.sp)
        }
        // The badge sits after the weighted column, so it stays pinned to the right edge however
        // long the name is.
        if (active) Text("Active", color = seriesTeal, fontSize = 12.sp)
    }
}

private fun editClick(vm: IptvViewModel, pl: Playlist): () -> Unit = { vm.open(Screen.EditPlaylist(pl)) }

@Composable
private fun editIcon(pl: Playlist) = Icon(Icons.Filled.Edit, "Edit ${pl.name}", tint = paper)

/**
 * This only records the playlist. Nothing is removed here.
 */
private fun deleteClick(pl: Playlist, toDelete: MutableState<Playlist?>): () -> Unit = { toDelete.value = pl }

@Composable
private fun deleteIcon(pl: Playlist) = Icon(Icons.Filled.Delete, "Delete ${pl.name}", tint = onAir)
