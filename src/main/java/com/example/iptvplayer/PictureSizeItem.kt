/*
 * Grid tile that cycles the video fit mode through Fit, Zoom and Stretch via changeVideoFit.
 */
package com.example.iptvplayer

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AspectRatio
import androidx.compose.runtime.Composable

internal class PictureSizeItem(private val vm: IptvViewModel) : GridContent() {
    @Composable
    override fun invoke(scope: LazyGridItemScope) {
      // The label clamps videoFit to 0–2, so 5 shows Stretch, but the click stores (5 + 1) % 3 =
      // 0, which is Fit; from 2 it also wraps to 0.
      Tile(
          icon = Icons.Outlined.AspectRatio, title = "Picture size", desc = listOf("Fit", "Zoom", "Stretch")[vm.videoFit.coerceIn(0, 2)], onClick = {
        vm.changeVideoFit((vm.videoFit + 1) % 3)
      })
    }
}
