/*
 * Draws the series hiding tile. Its subtitle shows the hiddenCount result for SERIES, and a click
 * gives withPin the "hide-SERIES" key, the shared pinFor state and an action to run.
 */
package com.example.iptvplayer

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** "Hide series categories" — PIN-gated. */
internal class HideSeriesTileItem(
    private val vm: IptvViewModel,
    private val hideFor: MutableState<ContentType?>,
    private val pinFor: MutableState<String?>,
) : GridContent() {
    @Composable
    override fun invoke(scope: LazyGridItemScope) {
        val icon = Icons.Outlined.VisibilityOff
        Tile(icon, "Hide series categories", "${hiddenCount(vm, ContentType.SERIES)} hidden") {
            // Running this only stores SERIES in hideFor, so the same hideFor state serves all
            // three hiding tiles.
            val pin: () -> Unit = { hideFor.value = ContentType.SERIES }
            withPin(vm, pinFor, "hide-SERIES", pin)
        }
    }
}
