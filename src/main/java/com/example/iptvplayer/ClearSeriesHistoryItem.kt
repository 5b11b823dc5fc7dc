/*
 * Grid tile that clears series history by calling the view model's clearHistory with
 * ContentType.SERIES, under a fixed subtitle.
 */
package com.example.iptvplayer

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.History
import androidx.compose.runtime.Composable

internal class ClearSeriesHistoryItem(private val vm: IptvViewModel) : GridContent() {
    @Composable
    override fun invoke(scope: LazyGridItemScope) {
      // The tile keeps no state of its own, so each click repeats the same clearHistory call.
      Tile(
          icon = Icons.Outlined.History,
          title = "Clear series history",
          desc = "And resume points",
          onClick = { vm.clearHistory(ContentType.SERIES) },
      )
    }
}
