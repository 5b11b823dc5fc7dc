/*
 * Draws the PIN tile. A click passes withPin the "pin" key, the shared pinFor state and an action
 * that sets showNewPin to true.
 */
package com.example.iptvplayer

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Password
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * "Change PIN" tile — PIN-gated; once the current PIN is accepted, the new-PIN entry is shown.
 */
internal class PinTileItem(
    private val vm: IptvViewModel,
    private val showNewPin: MutableState<Boolean>,
    private val pinFor: MutableState<String?>,
) : GridContent() {
    @Composable
    override fun invoke(scope: LazyGridItemScope) {
        val icon = Icons.Outlined.Password
        // The subtitle is a fixed literal and does not read the stored PIN.
        Tile(icon, "Change PIN", "Default 0000") {
            // The action only flips showNewPin; withPin decides when it runs.
            val pin: () -> Unit = { showNewPin.value = true }
            withPin(vm, pinFor, "pin", pin)
        }
    }
}
