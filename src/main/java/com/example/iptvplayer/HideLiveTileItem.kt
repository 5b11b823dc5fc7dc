/*
 * Draws the Live TV hiding tile. Its subtitle shows the count that hiddenCount gives for LIVE and
 * is rebuilt on each composition. A click passes withPin the "hide-LIVE" key, the shared pinFor
 * state and a deferred action.
 */
package com.example.iptvplayer

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** "Hide Live TV categories" — PIN-gated. */
internal class HideLiveTileItem(
    private val vm: IptvViewModel,
    private val hideFor: MutableState<ContentType?>,
    private val pinFor: MutableState<String?>,
) : GridContent() {
    @Composable
    override fun invoke(scope: LazyGridItemScope) {
        val icon = Icons.Outlined.VisibilityOff
        Tile(icon, "Hide Live TV categories", "${hiddenCount(vm, ContentType.LIVE)} hidden") {
            // The action only records LIVE in hideFor; when it runs is left to withPin.
            val pin: () -> Unit = { hideFor.value = ContentType.LIVE }
            withPin(vm, pinFor, "hide-LIVE", pin)
        }
    }
}
