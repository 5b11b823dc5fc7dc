/*
 * Records an EPG entry as picked when its element gains focus; losing focus leaves the pick
 * unchanged.
 */
package com.example.iptvplayer

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

internal class PickFocusListener(
    private val entry: EpgEntry,
    private val picked: MutableState<EpgEntry?>,
) : (FocusState) -> Unit {
    override fun invoke(focusState: FocusState) {
        if (focusState.isFocused) picked.value = entry
    }
}
