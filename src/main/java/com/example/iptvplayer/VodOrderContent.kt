/*
 * Draws a sort icon, a 6 dp gap and the current VOD sort label inside the caller's row, with both
 * icon and text tinted in paper.
 */
package com.example.iptvplayer

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Sort
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class VodOrderContent(
    private val vm: IptvViewModel
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // A null contentDescription leaves the icon undescribed, so the label text alone carries
        // the meaning.
        Icon(Icons.AutoMirrored.Filled.Sort, contentDescription = null, tint = paper)
        Spacer(Modifier.width(6.dp))
        Text("Order: ${vm.vodSort.label}", color = paper)
    }
}
