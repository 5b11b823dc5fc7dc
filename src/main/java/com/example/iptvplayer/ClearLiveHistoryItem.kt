/*
 * Grid tile that, on click, asks the view model to clear history for live content only, and shows
 * no subtitle.
 */
package com.example.iptvplayer

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.History
import androidx.compose.runtime.Composable

internal class ClearLiveHistoryItem(private val vm: IptvViewModel) : GridContent() {
    @Composable
    override fun invoke(scope: LazyGridItemScope) {
      // The movie and series tiles call the same clearHistory, each with its own ContentType.
      Tile(
          icon = Icons.Outlined.History,
          title = "Clear channel history",
          desc = null,
          onClick = { vm.clearHistory(ContentType.LIVE) },
      )
    }
}
