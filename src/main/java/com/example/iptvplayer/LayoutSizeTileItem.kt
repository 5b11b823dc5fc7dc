/*
 * Shows the current layout size as one of three words chosen by vm.uiScale, and each click
 * advances it through vm.cycleUiScale.
 */
package com.example.iptvplayer

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Dashboard
import androidx.compose.runtime.Composable
import kotlin.ranges.coerceIn

/** "Layout size" — cycles Compact / Normal / Large. */
internal class LayoutSizeTileItem(private val vm: IptvViewModel) : GridContent() {
    @Composable
    override fun invoke(scope: LazyGridItemScope) {
        val icon = Icons.Outlined.Dashboard
        // coerceIn keeps the index inside the three labels, so a uiScale of 5 shows "Large" and -1
        // shows "Compact".
        val label = listOf("Compact", "Normal", "Large")[vm.uiScale.coerceIn(0, 2)]
        Tile(icon, "Layout size", label) { vm.cycleUiScale() }
    }
}
