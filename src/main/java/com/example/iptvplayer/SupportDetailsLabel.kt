/*
 * Renders a toggle heading for the user's support details. The arrow points down when expanded and
 * right when collapsed. When collapsed and either detail is filled in, the name and WhatsApp
 * number follow, both shown even if one is blank.
 */
package com.example.iptvplayer

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class SupportDetailsLabel(
    private val showMine: MutableState<Boolean>,
    private val supportName: MutableState<String>,
    private val supportWa: MutableState<String>,
) {
    @Composable
    fun RowScope.SupportDetailsLabel() {
        Text(
            (if (showMine.value) "▾ " else "▸ ") + "Your support details" +
                if (!showMine.value && (supportName.value.isNotBlank() || supportWa.value.isNotBlank()))
                    ": ${supportName.value} · ${supportWa.value}" else "",
        )
    }
}
