/*
 * Shows a sample time in the clock style that vm.use24h selects, and flips that setting through
 * vm.toggle24h on each click.
 */
package com.example.iptvplayer

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.runtime.Composable

/** "Time format" toggle — 24-hour vs 12-hour clock, without a PIN gate. */
internal class TimeFormatTileItem(private val vm: IptvViewModel) : GridContent() {
    @Composable
    override fun invoke(scope: LazyGridItemScope) {
        val icon = Icons.Outlined.Schedule
        Tile(icon, "Time format", if (vm.use24h) "24-hour (20:03)" else "12-hour (8:03 PM)") { vm.toggle24h() }
    }
}
