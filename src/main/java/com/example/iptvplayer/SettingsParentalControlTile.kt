/*
 * Renders the parental control tile with vm.lockedGroups.size as its subtitle, for example "3
 * locked".
 */
package com.example.iptvplayer

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class SettingsParentalControlTile(
private val vm: IptvViewModel,
private val showLocks: MutableState<Boolean>,
private val pinFor: MutableState<String?>) {
@Composable
@JvmName("SettingsParentalControlTile")
fun LazyGridItemScope.Content() {
    Tile(Icons.Outlined.Lock, "Parental control", "${vm.lockedGroups.size} locked",
        onClick = {
            val action = { showLocks.value = true }
            withPin(vm, pinFor, "lock", action)
        })
}
}
