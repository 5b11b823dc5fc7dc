/*
 * Writes its fixed index into the shared day state when invoked, like a click handler.
 */
package com.example.iptvplayer

import androidx.compose.runtime.MutableState

internal class DaySelectAction(
    private val index: Int,
    private val dayIndex: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        dayIndex.value = index
    }
}
